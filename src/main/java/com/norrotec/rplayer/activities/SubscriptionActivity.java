/*
 * Shows the signed-in Firebase user's id, with buttons to copy it and to open a Telegram channel,
 * and a back arrow that closes the screen. displayUserId writes the id or an error text into the
 * view, and copyUserId later reads the text back from that view, so the error text is what
 * prevents copying when no user is signed in.
 */
package com.norrotec.rplayer.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.R;

public class SubscriptionActivity extends AppCompatActivity {

    // --- UI Variables ---
    private ImageView img_back;
    private TextView textViewUserId;
    private Button buttonCopyId;
    private Button buttonContactTelegram;

    // --- Firebase ---
    private FirebaseAuth mAuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        // Fetched before displayUserId reads the current user.
        mAuth = FirebaseAuth.getInstance();

        img_back = findViewById(R.id.img_back);
        textViewUserId = findViewById(R.id.textview_user_id);
        buttonCopyId = findViewById(R.id.button_copy_id);
        buttonContactTelegram = findViewById(R.id.button_contact_telegram);

        img_back.setOnClickListener(v -> onBackClicked(v));
        setupClickListeners();
        // Runs after the listeners are set, and also enables or disables the copy button.
        displayUserId();
    }

    private void displayUserId() {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            String uid = currentUser.getUid();
            textViewUserId.setText(uid);
            buttonCopyId.setEnabled(true);
        } else {
            textViewUserId.setText("Error: User not logged in. Please restart the app.");
            buttonCopyId.setEnabled(false);
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void copyUserId(View v) {
        String userId = textViewUserId.getText().toString();
        // The copy button is already disabled in this case; this guard relies on the error text
        // starting with "Error:".
        if (userId.startsWith("Error:")) {
            Toast.makeText(this, "Cannot copy an error message.", Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If no clipboard service is returned, nothing is copied and no toast appears.
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("User ID", userId);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "User ID Copied!", Toast.LENGTH_SHORT).show();
        }
    }

    private void openTelegramChannel(View v) {
        try {
            // Any failure to start the view intent, such as no app able to handle the link, shows
            // a toast instead of crashing.
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
            startActivity(telegramIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupClickListeners() {
        buttonCopyId.setOnClickListener(v -> copyUserId(v));
        buttonContactTelegram.setOnClickListener(v -> openTelegramChannel(v));
    }
}
