/*
 * Lets a signed-in user change their display name, email address and password. onCreate exits at
 * once when there is no current user. Otherwise it fills the form from the "user_data" preferences
 * and the account email, then wires the row and button clicks. A name change goes straight to a
 * profile update, and the name is saved to preferences only after that succeeds. Email and
 * password changes first ask for the current password and reauthenticate with it, then open a
 * second dialog whose valid input is sent to the account; the action string chosen at the click
 * decides which second dialog opens.
 */
package com.norrotec.rplayer.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.norrotec.rplayer.R;

public class EditProfileActivity extends AppCompatActivity {

    private static String TAG = "EditProfileActivity";
    private FirebaseAuth mAuth;
    /**
     * Read once in onCreate and used by every later handler, so all of them rely on the non-null
     * check made there.
     */
    private FirebaseUser currentUser;
    /**
     * Local preference store holding the shown username under the key "username"; the username
     * completion handler writes it back after a successful update.
     */
    private SharedPreferences userData;

    private EditText edittext_username;
    private TextView textview_current_email;
    private MaterialButton button_save_changes;
    private LinearLayout linear_update_email;
    private LinearLayout linear_change_password;
    private ImageView imageview_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editaccount);
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        // Guests have no account to edit.
        if (currentUser == null) {
            Toast.makeText(this, getString(R.string.edit_profile_no_user), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Preferences must be open before loadUserData reads them, and views must be bound before
        // values are set or listeners attached, hence this order.
        userData = getSharedPreferences("user_data", MODE_PRIVATE);
        initializeViews();
        loadUserData();
        setupClickListeners();
    }
    private void initializeViews() {
        edittext_username = findViewById(R.id.edittext_username);
        textview_current_email = findViewById(R.id.textview_current_email);
        button_save_changes = findViewById(R.id.button_save_changes);
        linear_update_email = findViewById(R.id.linear_update_email);
        linear_change_password = findViewById(R.id.linear_change_password);
        imageview_back = findViewById(R.id.imageview_back);
    }

    private void loadUserData() {
        // Falls back to a fixed default name when none is stored; updateUsername compares against
        // the same default, so saving that default untouched counts as no change.
        String username = userData.getString("username", "Lumen User");
        String email = currentUser.getEmail();


        edittext_username.setText(username);
        textview_current_email.setText(email);
    }

    private void setupClickListeners() {
        imageview_back.setOnClickListener(v -> handleBackClick(v));

        button_save_changes.setOnClickListener(v -> handleSaveClick(v));

        linear_update_email.setOnClickListener(v -> handleUpdateEmailClick(v));

        linear_change_password.setOnClickListener(v -> handleChangePasswordClick(v));
    }

    private void handleBackClick(View view) {
        finish();
    }

    private void handleSaveClick(View view) {
        updateUsername();
    }

    private void updateUsername() {
        // Surrounding spaces are dropped, so " Ana " becomes "Ana" and a field holding only spaces
        // counts as empty.
        String newUsername = edittext_username.getText().toString().trim();
        if (newUsername.isEmpty()) {
            edittext_username.setError(getString(R.string.error_username_empty));
            return;
        }
        // Skips the network call when the trimmed name equals the stored one, e.g. stored "Ana"
        // and typed " Ana ".
        if (newUsername.equals(userData.getString("username", "Lumen User"))) {
            Toast.makeText(this, getString(R.string.edit_profile_username_unchanged), Toast.LENGTH_SHORT).show();
            return;
        }
        UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                .setDisplayName(newUsername)
                .build();
        // The name reaches preferences only in the completion handler on success, so a failed
        // update leaves the stored name as it was.
        currentUser.updateProfile(request).addOnCompleteListener(task -> handleUsernameUpdated(newUsername, task));
    }

    private void handleUpdateEmailClick(View view) {
        // The action keys passed here must match the strings tested in reauthenticateAndProceed;
        // any other key would reauthenticate and then open nothing.
        promptForPassword("update_email");
    }

    private void handleChangePasswordClick(View view) {
        promptForPassword("change_password");
    }

    private void promptForPassword(String action) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_auth_title));
        builder.setMessage(getString(R.string.dialog_auth_message));

        // The field is built in code, and being a final local lets the button callback read its
        // text when pressed.
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(getString(R.string.hint_current_password));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(48, 0, 48, 0);
        passwordInput.setLayoutParams(lp);

        builder.setView(passwordInput);

        // Buttons set this way close the dialog when pressed, so after an empty entry only a toast
        // remains and the user has to tap the row again.
        builder.setPositiveButton(getString(R.string.dialog_button_confirm), (dialog, which) -> {
            handlePasswordEntered(passwordInput, action, dialog, which);
        });


        builder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> cancelDialog(dialog, which));

        builder.show();
    }

    private void handlePasswordEntered(EditText passwordInput, String action, DialogInterface dialog, int which) {
        String password = passwordInput.getText().toString();
        // Only emptiness is checked here; whether the password is correct is decided by the
        // reauthentication call.
        if (password.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_password_empty), Toast.LENGTH_SHORT).show();
        } else {
            reauthenticateAndProceed(password, action);
        }
    }

    private void reauthenticateAndProceed(String password, String action) {
        // The credential pairs the account's current email with the typed password, and the user
        // must pass this check before the email or password dialog opens.
        AuthCredential credential = EmailAuthProvider.getCredential(currentUser.getEmail(), password);

        currentUser.reauthenticate(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if ("update_email".equals(action)) {
                    promptForNewEmail();
                } else if ("change_password".equals(action)) {
                    promptForNewPassword();
                }
            } else {
                // Only the failure case reaches this call, where handleReauthentication shows the
                // auth-failed toast.
                handleReauthentication(action, task);
            }
        });
    }

    private void promptForNewEmail() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_new_email_title));

        final EditText emailInput = new EditText(this);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(getString(R.string.hint_new_email));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(48, 0, 48, 0);
        emailInput.setLayoutParams(lp);

        builder.setView(emailInput);

        builder.setPositiveButton(getString(R.string.dialog_button_update), (dialog, which) -> {
            handleNewEmailEntered(emailInput, dialog, which);
        });

        builder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> cancelDialog(dialog, which));

        builder.show();
    }

    private void promptForNewPassword() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.dialog_new_password_title));

        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(getString(R.string.hint_new_password));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(48, 0, 48, 0);
        passwordInput.setLayoutParams(lp);

        builder.setView(passwordInput);

        builder.setPositiveButton(getString(R.string.dialog_button_update), (dialog, which) -> {
            handleNewPasswordEntered(passwordInput, dialog, which);
        });

        builder.setNegativeButton(getString(R.string.dialog_button_cancel), (dialog, which) -> cancelDialog(dialog, which));

        builder.show();
    }

    private void updateEmail(String newEmail) {
        currentUser.updateEmail(newEmail).addOnCompleteListener(task -> {
            handleEmailUpdated(newEmail, task);
        });
    }

    private void updatePassword(String newPassword) {
        currentUser.updatePassword(newPassword).addOnCompleteListener(task -> handlePasswordUpdated(task));
    }

    /**
     * Routes a finished reauthentication task: success opens the dialog chosen by action, and any
     * other result shows a long auth-failed toast.
     */
    private void handleReauthentication(String action, Task task) {
        if (task.isSuccessful()) {
            if ("update_email".equals(action)) {
                promptForNewEmail();
            } else if ("change_password".equals(action)) {
                promptForNewPassword();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_auth_failed), Toast.LENGTH_LONG).show();
        }
    }

    private void handleNewEmailEntered(EditText emailInput, DialogInterface dialog, int which) {
        String newEmail = emailInput.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            Toast.makeText(EditProfileActivity.this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
        } else {
            updateEmail(newEmail);
        }
    }

    private void handleNewPasswordEntered(EditText passwordInput, DialogInterface dialog, int which) {
        String newPassword = passwordInput.getText().toString();
        // Input shorter than six characters is rejected before any call, e.g. "12345" (length 5)
        // shows the toast while "123456" is sent; spaces are not trimmed and count toward the
        // length.
        if (newPassword.length() < 6) {
            Toast.makeText(this, getString(R.string.error_password_short), Toast.LENGTH_SHORT).show();
        } else {
            updatePassword(newPassword);
        }
    }

    private void handleEmailUpdated(String newEmail, Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_email_success), Toast.LENGTH_LONG).show();
            // Only the on-screen text changes here, because the preferences hold no email.
            textview_current_email.setText(newEmail);
        } else {
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_email_fail), Toast.LENGTH_LONG).show();
        }
    }

    // Completion handler for the password update task
    private void handlePasswordUpdated(Task task) {
        if (task.isSuccessful()) {
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_password_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_password_fail), Toast.LENGTH_SHORT).show();
        }
    }

    // Completion handler for the username update task; stores the new name locally on success
    private void handleUsernameUpdated(String newUsername, Task task) {
        if (task.isSuccessful()) {
            userData.edit().putString("username", newUsername).apply();
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_username_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(EditProfileActivity.this, getString(R.string.edit_profile_username_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static because it uses only the dialog passed in; cancel closes the dialog without running
     * any action.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
