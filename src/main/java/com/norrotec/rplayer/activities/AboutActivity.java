/*
 * Shows an about screen with the app version and four tappable views. The back arrow closes the
 * activity, two rows open web links through ACTION_VIEW intents, and a share row sends a
 * plain-text message through a system chooser. onCreate must inflate the layout before the views
 * are looked up, and look them up before listeners and the version text are set, because both of
 * those steps use the fields the lookup fills.
 */
package com.norrotec.rplayer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.R;

public class AboutActivity extends AppCompatActivity {

    private TextView textview_version;
    private ImageView imageview_back;
    private LinearLayout website;
    private LinearLayout telegram;
    private LinearLayout linear_share_app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // The views must be found first, or setupClickListeners and setAppVersion would
        // dereference null fields and throw.
        initializeViews();
        setupClickListeners();
        setAppVersion();
    }

    private void initializeViews() {
        textview_version = findViewById(R.id.textview_version);
        imageview_back = findViewById(R.id.imageview_back);
        website = findViewById(R.id.website);
        telegram = findViewById(R.id.telegram);
        linear_share_app = findViewById(R.id.linear_share_app);
    }

    private void setupClickListeners() {
        imageview_back.setOnClickListener(this::closeScreen);
        website.setOnClickListener(this::openWebsite);
        // Unlike the other rows, this one uses an anonymous listener, but it also launches a view
        // intent for a fixed link.
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                AboutActivity.this.startActivity(intent);
            }
        });
        linear_share_app.setOnClickListener(this::shareAppOnClick);
    }

    private void setAppVersion() {
        // The version string resource acts as a format template, and VERSION_NAME fills its
        // argument, for example "2.0.14".
        textview_version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }

    private void openWebsite(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://media-app.example"));
        startActivity(intent);
    }

    private void closeScreen(View view) {
        finish();
    }

    private void shareAppOnClick(View view) {
        shareApp();
    }

    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareapp_txt));
        // Wrapping the send intent in a chooser makes the user pick the target app, and the
        // chooser's title comes from share_via.
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

}
