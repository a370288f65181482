/*
 * Lets the user switch three subtitle sources on or off and store API keys for two of them, all in
 * the "user_data" preferences. onCreate binds the views, copies the stored state into the
 * switches, and only then attaches listeners. The SubDL and Wyzie switches can only stay on while
 * a non-empty key is stored. Turning one on with no key reverts it and opens the key dialog.
 * Saving a key from that dialog sets the switch and its enable flag to match whether the key is
 * empty. The two ignore flags stop these changes made from code from re-entering the toggle
 * handlers.
 */
package com.norrotec.rplayer.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.norrotec.rplayer.R;


public class SubtitleSourcesActivity extends AppCompatActivity {

    private ImageView iconBack;
    private SwitchCompat switchOpenSubtitles, switchSubdl, switchWyzie;
    private ImageView btnConfigSubdl, btnConfigWyzie;
    private SharedPreferences prefs;
    // Set while a switch is changed from code, so its listener skips that change
    private boolean ignoreSubdlChange = false;
    private boolean ignoreWyzieChange = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_manager);
        prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        bindViews();
        // This must run before setupListeners. If the listeners were already attached, these
        // setChecked calls would trigger them and write the flags back to preferences.
        loadCurrentStates();
        setupListeners();
    }

    private void bindViews() {
        iconBack = findViewById(R.id.icon_back);
        switchOpenSubtitles = findViewById(R.id.switch_opensubtitles);
        switchSubdl = findViewById(R.id.switch_subdl);
        switchWyzie = findViewById(R.id.switch_wyzie);
        btnConfigSubdl = findViewById(R.id.btn_config_subdl);
        btnConfigWyzie = findViewById(R.id.btn_config_wyzie);
    }

    private void loadCurrentStates() {
        switchOpenSubtitles.setChecked(prefs.getBoolean("enable_opensubtitles", true));
        // A keyed source shows as on only when its enable flag is true and its stored key is
        // non-empty. A true flag with a blank key shows off, but the stored flag is left as it is.
        switchSubdl.setChecked(prefs.getBoolean("enable_subdl", false) && !prefs.getString("subdl_api_key", "").isEmpty());
        switchWyzie.setChecked(prefs.getBoolean("enable_wyzie", false) && !prefs.getString("wyzie_api_key", "").isEmpty());
    }

    private void setupListeners() {
        iconBack.setOnClickListener(this::handleBackClick);
        switchOpenSubtitles.setOnCheckedChangeListener(this::saveOpenSubtitlesState);
        switchSubdl.setOnCheckedChangeListener(this::handleSubdlToggle);
        switchWyzie.setOnCheckedChangeListener(this::handleWyzieToggle);
        btnConfigSubdl.setOnClickListener(this::handleSubdlConfigClick);
        btnConfigWyzie.setOnClickListener(this::handleWyzieConfigClick);
    }

    private void handleBackClick(View v) {
        finish();
    }

    private void saveOpenSubtitlesState(CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("enable_opensubtitles", isChecked).apply();
    }

    private void handleSubdlToggle(CompoundButton buttonView, boolean isChecked) {
        // Skips changes made by this class's own setChecked calls, which set this flag around
        // them.
        if (ignoreSubdlChange)
            return;

        String apiKey = prefs.getString("subdl_api_key", "");
        // Turning the source on with no key reverts the switch, with the guard set so the revert
        // isn't handled as a user change, then prompts for a key. Any other change, either turning
        // it off or turning it on while a key exists, just stores the new state.
        if (isChecked && apiKey.isEmpty()) {
            ignoreSubdlChange = true;
            switchSubdl.setChecked(false);
            ignoreSubdlChange = false;
            
            Toast.makeText(this, R.string.add_key_first, Toast.LENGTH_SHORT).show();
            showConfigDialog("SubDL API Key", "subdl_api_key", "https://guides.example/subdl-guide");
        } else {
            prefs.edit().putBoolean("enable_subdl", isChecked).apply();
        }
    }

    private void handleWyzieToggle(CompoundButton buttonView, boolean isChecked) {
        if (ignoreWyzieChange)
            return;

        String apiKey = prefs.getString("wyzie_api_key", "");
        // Same flow as the SubDL toggle, using the Wyzie key and enable flag.
        if (isChecked && apiKey.isEmpty()) {
            ignoreWyzieChange = true;
            switchWyzie.setChecked(false);
            ignoreWyzieChange = false;
            
            Toast.makeText(this, R.string.add_key_first, Toast.LENGTH_SHORT).show();
            showConfigDialog("Wyzie API Key", "wyzie_api_key", "https://sub.wyzie.io/redeem");
        } else {
            prefs.edit().putBoolean("enable_wyzie", isChecked).apply();
        }
    }

    private void handleSubdlConfigClick(View v) {
        showConfigDialog("SubDL API Key", "subdl_api_key", "https://guides.example/subdl-guide");
    }

    private void handleWyzieConfigClick(View v) {
        showConfigDialog("Wyzie API Key", "wyzie_api_key", "https://sub.wyzie.io/redeem");
    }

    /**
     * Builds a single-line input prefilled with the stored key. The padding is 20dp converted to
     * pixels: at density 2.0 that is 40px on the sides and 20px on top. OK stores the key through
     * saveApiKey, the neutral button opens guideUrl, and Cancel dismisses the dialog.
     */
    private void showConfigDialog(String title, String prefKey, String guideUrl) {
        EditText etApiKey = new EditText(this);
        etApiKey.setHint(R.string.enter_api_key);
        etApiKey.setSingleLine(true);
        etApiKey.setText(prefs.getString(prefKey, ""));
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(this);
        container.setPadding(pad, pad / 2, pad, 0);
        container.addView(etApiKey);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onApiKeySaved(this, etApiKey, prefKey, dialog, which))
                .setNeutralButton(R.string.get_api_key, (dialog, which) -> openApiGuide(this, guideUrl, dialog, which))
                .setNegativeButton(android.R.string.cancel, SubtitleSourcesActivity::dismissConfigDialog)
                .show();
    }

    /**
     * Static forwarders that take the activity as their first argument, each calling the matching
     * private instance method.
     */
    public static void onSubdlToggled(SubtitleSourcesActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.handleSubdlToggle(buttonView, isChecked);
    }

    public static void onWyzieToggled(SubtitleSourcesActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.handleWyzieToggle(buttonView, isChecked);
    }

    public static void onOpenSubtitlesToggled(SubtitleSourcesActivity activity, CompoundButton buttonView, boolean isChecked) {
        activity.saveOpenSubtitlesState(buttonView, isChecked);
    }

    public static void onBackClicked(SubtitleSourcesActivity activity, View v) {
        activity.handleBackClick(v);
    }

    public static void onSubdlConfigClicked(SubtitleSourcesActivity activity, View v) {
        activity.handleSubdlConfigClick(v);
    }

    public static void onWyzieConfigClicked(SubtitleSourcesActivity activity, View v) {
        activity.handleWyzieConfigClick(v);
    }

    public static void onApiKeySaved(SubtitleSourcesActivity activity, EditText etApiKey, String prefKey, DialogInterface dialog, int which) {
        activity.saveApiKey(etApiKey, prefKey, dialog, which);
    }

    public static void openApiGuide(SubtitleSourcesActivity activity, String url, DialogInterface dialog, int which) {
        activity.launchApiGuide(url, dialog, which);
    }

    /**
     * Handler for the Cancel button. It just closes the dialog and leaves stored values unchanged.
     */
    public static void dismissConfigDialog(DialogInterface dialog, int which) {
        closeDialog(dialog, which);
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Stores the trimmed text even when it is empty, then makes the matching switch and enable
     * flag agree with it. A non-empty key turns the source on and an empty key turns it off. The
     * guard flag keeps the toggle handler from reacting to that switch change. A prefKey other
     * than the two known keys only saves the string. The confirmation toast is shown in every
     * case.
     */
    private void saveApiKey(EditText etApiKey, String prefKey, DialogInterface dialog, int which) {
        String key = etApiKey.getText().toString().trim();
        prefs.edit().putString(prefKey, key).apply();

        if (prefKey.equals("subdl_api_key")) {
            if (!key.isEmpty()) {
                ignoreSubdlChange = true;
                switchSubdl.setChecked(true);
                ignoreSubdlChange = false;
                prefs.edit().putBoolean("enable_subdl", true).apply();
            } else {
                ignoreSubdlChange = true;
                switchSubdl.setChecked(false);
                ignoreSubdlChange = false;
                prefs.edit().putBoolean("enable_subdl", false).apply();
            }
        } else if (prefKey.equals("wyzie_api_key")) {
            if (!key.isEmpty()) {
                ignoreWyzieChange = true;
                switchWyzie.setChecked(true);
                ignoreWyzieChange = false;
                prefs.edit().putBoolean("enable_wyzie", true).apply();
            } else {
                ignoreWyzieChange = true;
                switchWyzie.setChecked(false);
                ignoreWyzieChange = false;
                prefs.edit().putBoolean("enable_wyzie", false).apply();
            }
        }
        
        Toast.makeText(this, R.string.api_key_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the guide URL in whatever app handles ACTION_VIEW. If no app can, startActivity throws
     * and a short error toast is shown instead.
     */
    private void launchApiGuide(String url, DialogInterface dialog, int which) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }
}
