/*
 * Entry screen offering login, sign-up, guest access and an app language picker. onCreate inflates
 * the layout, then finds the buttons and creates the LocaleManager before any listener is
 * attached, because both the language button and the selection callback use it. Skipping records a
 * flag in user_data, opens the main screen as a guest and finishes this screen.
 */
package com.norrotec.rplayer.features.landing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.auth.LoginActivity;
import com.norrotec.rplayer.features.auth.SignUpActivity;
import com.norrotec.rplayer.helpers.LanguageAdapter;
import com.norrotec.rplayer.helpers.LocaleManager;
import com.norrotec.rplayer.models.Language;

import java.util.ArrayList;
import java.util.List;

public class LandingActivity extends AppCompatActivity {

    private MaterialButton button_language;

    private MaterialButton buttonLogin;
    private MaterialButton buttonSignUp;
    private MaterialButton buttonSkip;
    private LocaleManager localeManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        initializeViews();
        setupListeners();
    }

    private void initializeViews() {
        buttonLogin = findViewById(R.id.button_login);
        button_language = findViewById(R.id.button_language);
        buttonSignUp = findViewById(R.id.button_sign_up);
        buttonSkip = findViewById(R.id.button_skip);
        localeManager = new LocaleManager(this);
        // The button shows the saved language code itself, for example en, rather than a display
        // name.
        button_language.setText(localeManager.getSavedLanguageCode());
    }

    private void setupListeners() {
        buttonLogin.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        button_language.setOnClickListener(v -> showAppLanguageDialog());
        buttonSignUp.setOnClickListener(v -> startActivity(new Intent(this, SignUpActivity.class)));

        buttonSkip.setOnClickListener(v -> {
            // 🔥 Save the skipped-login flag to SharedPreferences
            SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the flag when MainActivity starts.
            prefs.edit().putBoolean("skipped_login", true).apply();

            // 🔥 Pass the guest flag explicitly to MainActivity via Intent
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isGuest", true);
            startActivity(intent);
            // finish takes the landing screen off the back stack, so pressing back on the main
            // screen does not come back here.
            finish();
        });
    }
    // --- LANGUAGE SELECTION LOGIC ---

    // 1. Method to fetch the list of languages
    private List<Language> getAppLanguages() {
        // A new list is built each time the dialog opens. The second field is the code passed to
        // setLocale and the third is a regional tag; for Turkish and Indonesian the tag is the
        // same as the bare code.
        List<Language> languages = new ArrayList<>();

        languages.add(new Language("English", "en", "en-US"));

        languages.add(new Language("Francais (French)", "fr", "fr-FR"));

        languages.add(new Language("العربية (Arabic)", "ar", "ar-SA"));

        languages.add(new Language("Español (Spanish)", "es", "es-ES"));

        languages.add(new Language("فارسی (Farsi/Persian)", "fa", "fa-IR"));

        languages.add(new Language("Türkçe (Turkish)", "tr", "tr"));

        languages.add(new Language("Bahasa Indonesia", "id", "id"));

        languages.add(new Language("Português (Portuguese)", "pt", "pt-BR"));

        languages.add(new Language("हिन्दी (Hindi)", "hi", "hi-IN"));

        return languages;
    }

    // 2. Method to show the language selection dialog

    private void showAppLanguageDialog() {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setId(R.id.language_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The dialog is created before the adapter so the selection lambda can capture it and
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle(R.string.select_language)
                .setView(recyclerView)
                .create();
        recyclerView.setAdapter(new LanguageAdapter(getAppLanguages(), language -> onLanguageSelected(this, dialog, language)));
        dialog.show();
    }

    // 3. Applies the picked language and closes the dialog
    public static void onLanguageSelected(LandingActivity activity, AlertDialog dialog, Language language) {
        activity.localeManager.setLocale(language.code);
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also finishes the activities below this one in the task that share its
        // affinity, so back leaves the app instead of returning to an earlier screen.
        finishAffinity();
    }
}
