/*
 * Builds and runs the app's settings screen, keeping each choice in the private "user_data"
 * SharedPreferences. onCreate sets the layout, starts Firebase, opens the preferences, binds the
 * views, hides TV-only rows, attaches the listeners and starts observing premium status, and it
 * must run in that order because each step uses what the one before it set up. onResume reloads
 * every stored value into the views and asks PremiumManager to recheck the license, so changes
 * made on other screens show up on return. Most rows open a dialog whose callback writes one
 * preference key with apply() and then refreshes that row's label. Account rows branch on
 * FirebaseAuth's current user, and changing the app language restarts the app in a new task.
 */
package com.norrotec.rplayer.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.AboutActivity;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.activities.SubscriptionActivity;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.features.player.PlayerPreferencesViewModel;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.LanguageAdapter;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.helpers.LocaleManager;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Opened in initializeDependencies and null before then; nearly every row reads its value from
     * here and writes changes back with apply(), so the write happens in the background and the
     * same instance sees the new value right away.
     */
    private SharedPreferences userData;
    private LocaleManager localeManager;
    /**
     * Preference key for the API code of the chosen app language. It is written only in
     * onAppLanguageSelected, and because it is public and static it can be read without an
     * instance of this activity.
     */
    public static String KEY_CONTENT_LANGUAGE = "content_language_api_code";
    /**
     * Replaced with a new Dialog on every showLoadingOverlay call, so hideLoadingOverlay only
     * reaches the most recent overlay.
     */
    private Dialog loadingOverlay;
    /**
     * Holds the list dialog most recently built by showBottomSheetListDialog. The language
     * adapters' click lambdas read this field when the item is clicked, not when the adapter is
     * made, so by then it points at the dialog that is showing.
     */
    private AlertDialog listDialog;

    // UI elements
    private TextView textview_username, textview_email, textview_user_id, textview_device_type_choice;
    private TextView textview_subsize_choice,textview_downloadlimit_choice;
    private TextView textview_aspect_ratio_choice, textviewSubtitleChoice;
    private View go_pro_divider, view_color_preview;
    private TextView textview_account_status, logout_lin_text, textview_language_choice;
    private ImageView icon_back, imageview_copy_id;
    private SwitchCompat download_choice,switch_autoplay;
    private LinearLayout   account_line, linear_downloadlimit;
    private LinearLayout linear_languagesettings,linear_device_type, linear_subtitlesize, telegram;
    private LinearLayout linear_aspect_ratio, linear_clearcache, linear_subtitlesettings, linear_subtitlecolor;
    private LinearLayout logout_lin, linear_about,linear_subtitle_sources,linear_playlists_manager,linear_reezn_lab;
    private MaterialCardView card_upgrade_to_premium;
    private SwitchCompat switch_custom_font, switch_sports_notifications;

    private LinearLayout contact_us, linear_cleardata;

    /**
     * May be missing from the layout, which is why setupListeners and onLoadingOverlayDismissed
     * check it for null before use.
     */
    private TextView btn_refresh;

    // -------------------- État initial --------------------

    private void loadAndDisplayCurrentState() {
        // Runs on every resume. The switches already have listeners from onCreate, so a setChecked
        // that changes state fires its listener, and that listener only writes the same value
        // back.
        updateUserInfo();
        updateAppLanguageDisplay();
        updateDeviceTypeDisplay();
        updateAspectRatioDisplay();
        updateSubtitleChoiceDisplay();
        updateDownloadLimitDisplay();
        // All four switches default to on when their key has never been written.
        switch_custom_font.setChecked(userData.getBoolean("custom_subtitle_font", true));
        switch_sports_notifications.setChecked(userData.getBoolean("sports_notifications", true));
        switch_autoplay.setChecked(userData.getBoolean("autoplay", true));
        download_choice.setChecked(userData.getBoolean("download_wifi_only", true));
    }

    private void updateDownloadLimitDisplay() {
        // Defaults to 1. onDownloadLimitOptionClick only ever writes 1, 2 or 3 here.
        int value = userData.getInt("download_limit", 1);
        textview_downloadlimit_choice.setText(String.valueOf(value));
    }

    private void setupPremiumObserver() {
        // The observer is tied to this activity's lifecycle, so updates stop once it is destroyed.
        // A null status counts as not premium, because Boolean.TRUE.equals(null) is false.
        PremiumManager.getInstance().getPremiumStatus().observe(this, isPremium -> {
            updatePremiumUI(Boolean.TRUE.equals(isPremium));
        });
    }

    private void updatePremiumUI(boolean isPremium) {
        // Premium shows the accent colour and the divider. Free shows grey text and removes the
        // divider from layout with GONE.
        if (isPremium) {
            textview_account_status.setText(R.string.status_premium);
            textview_account_status.setTextColor(getResources().getColor(R.color.colorAccent));
            go_pro_divider.setVisibility(View.VISIBLE);
        } else {
            textview_account_status.setText(R.string.status_free_user);
            textview_account_status.setTextColor(getResources().getColor(android.R.color.darker_gray));
            go_pro_divider.setVisibility(View.GONE);
        }
    }

    // -------------------- Boîtes de dialogue --------------------

    private void showAppLanguageDialog() {
        // The lambda passes the listDialog field at click time. By then showBottomSheetListDialog
        // has stored the dialog it created, so the click dismisses the dialog that is showing.
        LanguageAdapter adapter = new LanguageAdapter(getAppLanguages(),
                language -> onBottomSheetItemClick(this::onAppLanguageSelected, listDialog, language));
        showBottomSheetListDialog(getString(R.string.select_language), adapter, new AlertDialog.Builder(this));
    }

    private void showAspectRatioDialog() {
        // ratios and labels are parallel arrays: the index that setItems reports picks the stored
        // value. For example, which = 2 stores ASPECT_RATIO_ZOOM while the user sees the zoom
        // label.
        String[] ratios = { PlayerPreferencesViewModel.ASPECT_RATIO_FIT, PlayerPreferencesViewModel.ASPECT_RATIO_FILL,
                PlayerPreferencesViewModel.ASPECT_RATIO_ZOOM };
        String[] labels = { getString(R.string.aspect_ratio_fit), getString(R.string.aspect_ratio_fill),
                getString(R.string.aspect_ratio_zoom) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_choose_aspect_ratio)
                .setItems(labels, (dialog, which) -> onAspectRatioSelected(ratios, dialog, which))
                .show();
    }

    private void showBottomSheetListDialog(String title, RecyclerView.Adapter<?> adapter, AlertDialog.Builder builder) {
        // The list is a plain RecyclerView placed inside an AlertDialog as its custom view.
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The dialog is saved to listDialog before it is shown, so an item click that arrives
        // later can dismiss it through onBottomSheetItemClick.
        listDialog = builder.setTitle(title).setView(recyclerView).create();
        listDialog.show();
        // Posting waits until the list has been laid out, so child 0 exists when focus is
        // requested and keyboard or D-pad focus starts on the first row.
        recyclerView.post(() -> focusFirstItem(recyclerView));
    }

    private void showClearCacheDialog() {
        View view = getLayoutInflater().inflate(R.layout.sheet_clearcache, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // The confirm button gets a DispatchClickListener built with code 1 together with this
        // activity and the dialog. The download limit options use code 0.
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(new DispatchClickListener(1, this, dialog));
        // Cancel only closes the dialog and leaves the cache as it is.
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showClearDataDialog() {
        // Confirming calls clearApplicationUserData through onClearDataConfirmed. Cancelling
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_data_title)
                .setMessage(R.string.clear_data_message)
                .setPositiveButton(R.string.clear_data_button, (dialog, which) -> onClearDataConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onClearDataCancelled(dialog, which))
                .show();
    }

    private void showColorSelectionDialog() {
        // Hex strings parallel to the labels. For example, picking the second label stores
        // "#FFFF00", which updateSubtitleColorDisplay later passes to Color.parseColor.
        String[] colors = { "#FFFFFF", "#FFFF00", "#00FFFF", "#FF0000" };
        String[] labels = { getString(R.string.color_white), getString(R.string.color_yellow),
                getString(R.string.color_cyan), getString(R.string.color_red) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_select_text_color)
                .setItems(labels, (dialog, which) -> onSubtitleColorSelected(colors, dialog, which))
                .show();
    }

    private void showDeviceTypeDialog() {
        // These strings must match the cases in updateDeviceTypeDisplay, which shows the auto
        // label for any other value.
        String[] types = { "auto", "phone", "tv" };
        String[] labels = { getString(R.string.auto_detect), getString(R.string.phone_tablet),
                getString(R.string.android_tv) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_type)
                .setItems(labels, (dialog, which) -> onDeviceTypeSelected(types, dialog, which))
                .show();
    }

    private void showDownloadLimitDialog() {
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_download_limit, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Each of the three options gets its own DispatchClickListener built with code 0.
        // onDownloadLimitOptionClick tells them apart by view id.
        for (int optionId : new int[] { R.id.option_1, R.id.option_2, R.id.option_3 }) {
            view.findViewById(optionId).setOnClickListener(new DispatchClickListener(0, this, dialog));
        }
        dialog.show();
    }

    private void showLoadingOverlay() {
        // Non-cancelable, so back presses and outside taps can't close it; only hideLoadingOverlay
        // does. Any dismissal re-enables btn_refresh through onLoadingOverlayDismissed.
        loadingOverlay = new Dialog(this);
        loadingOverlay.setContentView(new ProgressBar(this));
        loadingOverlay.setCancelable(false);
        loadingOverlay.setOnDismissListener(this::onLoadingOverlayDismissed);
        loadingOverlay.show();
    }

    private void hideLoadingOverlay() {
        // Skips the call when no overlay was ever shown or it is already gone, so calling it twice
        // does nothing.
        if (loadingOverlay != null && loadingOverlay.isShowing()) {
            loadingOverlay.dismiss();
        }
    }

    private void showLogoutDialog() {
        View view = getLayoutInflater().inflate(R.layout.sheet_logout, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(v -> {
            // The dialog is dismissed first because onLogoutConfirmed finishes this activity
            // straight after.
            dialog.dismiss();
            onLogoutConfirmed(v);
        });
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> onLogoutCancelled(dialog, v));
        dialog.show();
    }

    private void showSizeSelectionDialog() {
        // Sizes and labels are parallel arrays. Each size is stored as a float, and the chosen
        // label is stored too so the row can show it without mapping the float back. For example,
        // which = 2 stores 0.07f and the large label.
        float[] sizes = { 0.045f, 0.055f, 0.07f };
        CharSequence[] labels = { getString(R.string.subtitle_size_small), getString(R.string.subtitle_size_normal),
                getString(R.string.subtitle_size_large) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.subtitle_settings_text_size)
                .setItems(labels, (dialog, which) -> onSubtitleSizeSelected(sizes, labels, dialog, which))
                .show();
    }

    private void showSubtitleLanguageDialog() {
        // The list starts with a "no subtitle" entry that has a null code, followed by every
        // language from LanguagesUtil.
        LanguageAdapter adapter = new LanguageAdapter(getAvailableLanguages(this),
                language -> onBottomSheetItemClick(this::onSubtitleLanguageSelected, listDialog, language));
        showBottomSheetListDialog(getString(R.string.dialog_title_choose_subtitle_language), adapter, new AlertDialog.Builder(this));
    }

    // Actions déclenchées depuis les boîtes de dialogue

    private static void onBottomSheetItemClick(LanguageAdapter.OnLanguageClickListener listener,
            AlertDialog dialog, Language language) {
        // The listener is optional, but the dialog is always dismissed after a pick, so the
        // selection is applied before the list closes.
        if (listener != null) {
            listener.onLanguageClick(language);
        }
        dialog.dismiss();
    }

    private static void focusFirstItem(RecyclerView recyclerView) {
        // With an empty adapter there are no children, so nothing gets focus.
        if (recyclerView.getChildCount() > 0) {
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    public void onAspectRatioSelected(String[] ratios, DialogInterface dialog, int which) {
        // Dialogs built with setItems close on their own after a selection, so no explicit dismiss
        // is needed here. The label is refreshed straight from the value just saved.
        userData.edit().putString("default_aspect_ratio", ratios[which]).apply();
        updateAspectRatioDisplay();
    }

    public void onDeviceTypeSelected(String[] types, DialogInterface dialog, int which) {
        // The value is only saved and shown here. The toast tells the user a restart is needed for
        // it to take effect.
        userData.edit().putString("device_type_override", types[which]).apply();
        updateDeviceTypeDisplay();
        Toast.makeText(this, R.string.restart_app_apply, Toast.LENGTH_SHORT).show();
    }

    private void onSubtitleSizeSelected(float[] sizes, CharSequence[] labels, DialogInterface dialog, int which) {
        // Float and label are written in one editor and one apply(), so the stored size and the
        // displayed label don't drift apart.
        userData.edit().putFloat("subtitle_size", sizes[which]).putString("subtitle_size_label", labels[which].toString())
                .apply();
        updateSubtitleSizeDisplay();
    }

    public void onSubtitleColorSelected(String[] colors, DialogInterface dialog, int which) {
        // Stores the hex string as given. Parsing it and falling back to white happen in
        // updateSubtitleColorDisplay.
        userData.edit().putString("subtitle_color", colors[which]).apply();
        updateSubtitleColorDisplay();
    }

    void onDownloadLimitOptionClick(AlertDialog dialog, View view) {
        // Maps the clicked view's id to a limit. option_2 gives 2, option_3 gives 3, and option_1
        // or any other id gives 1. For example, tapping option_3 stores 3 and shows the
        // download-limit toast formatted with 3.
        int id = view.getId();
        int limit;
        if (id == R.id.option_2) {
            limit = 2;
        } else if (id == R.id.option_3) {
            limit = 3;
        } else {
            limit = 1;
        }
        userData.edit().putInt("download_limit", limit).apply();
        updateDownloadLimitDisplay();
        Toast.makeText(this, getString(R.string.toast_download_limit_set, limit), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    void onClearCacheConfirmed(AlertDialog dialog, View view) {
        // Deletes the cache directory recursively, including the directory itself. Any exception
        // on the way shows the failure toast instead of the success toast, and the dialog is
        // dismissed in both cases.
        try {
            deleteDirectory(getCacheDir());
            Toast.makeText(this, R.string.toast_cache_cleared, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.toast_cache_failed, Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    private void onClearDataConfirmed(DialogInterface dialog, int which) {
        try {
            // clearApplicationUserData wipes all of the app's stored data and the system then
            // kills the app's process, so nothing after a successful call can be counted on to
            // run. The failure toast appears only if the call throws.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                am.clearApplicationUserData();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.clear_data_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private static void onClearDataCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onLoadingOverlayDismissed(DialogInterface dialog) {
        // Fires on every dismissal of the overlay, so the refresh button comes back whichever path
        // closed it.
        if (btn_refresh != null) {
            btn_refresh.setEnabled(true);
        }
    }

    private void onLogoutConfirmed(View view) {
        // After sign-out, LandingActivity starts in a fresh task with the old task cleared, so
        // back cannot return to screens that need a logged-in user.
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(this, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private static void onLogoutCancelled(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    // -------------------- Listeners --------------------

    private void setupListeners() {
        // Must run after bindViews. Every field used here is taken as non-null except btn_refresh,
        // which is checked.
        icon_back.setOnClickListener(v -> onBackClick(v));
        linear_cleardata.setOnClickListener(v -> onClearDataClick(v));
        linear_subtitlesettings.setOnClickListener(v -> onSubtitleLanguageClick(v));
        linear_downloadlimit.setOnClickListener(v -> onDownloadLimitClick(v));
        switch_autoplay.setOnCheckedChangeListener((btn, checked) -> onAutoplayChanged(btn, checked));
        linear_languagesettings.setOnClickListener(v -> onAppLanguageClick(v));
        account_line.setOnClickListener(v -> onCheckLoginClick(v));
        if (btn_refresh != null) {
            btn_refresh.setOnClickListener(v -> onRefreshClick(v));
        }
        linear_playlists_manager.setOnClickListener(v -> onPlaylistsManagerClick(v));
        switch_sports_notifications.setOnCheckedChangeListener((btn, checked) -> onSportsNotificationsChanged(btn, checked));
        linear_subtitle_sources.setOnClickListener(v -> onSubtitleSourcesClick(v));
        switch_custom_font.setOnCheckedChangeListener((btn, checked) -> onCustomFontChanged(btn, checked));
        linear_aspect_ratio.setOnClickListener(v -> onAspectRatioClick(v));
        linear_device_type.setOnClickListener(v -> onDeviceTypeClick(v));
        linear_subtitlesize.setOnClickListener(v -> onSubtitleSizeClick(v));
        linear_subtitlecolor.setOnClickListener(v -> onSubtitleColorClick(v));
        linear_clearcache.setOnClickListener(v -> onClearCacheClick(v));
        linear_about.setOnClickListener(v -> onAboutClick(v));
        card_upgrade_to_premium.setOnClickListener(v -> onSubscribeClick(v));
        // The edit-profile row is found by id here and again in updateUserInfo rather than kept in
        // a field.
        findViewById(R.id.edit_profile).setOnClickListener(v -> onEditProfileClick(v));
        logout_lin.setOnClickListener(v -> onAccountClick(v));
        download_choice.setOnCheckedChangeListener((btn, checked) -> onDownloadWifiOnlyChanged(btn, checked));
        imageview_copy_id.setOnClickListener(v -> onCopyUserIdClick(v));
        // The contact row goes through onTelegramClick, which has its own error toast. The two
        // rows below open fixed links through openLink, which shows the link itself if the link
        // can't be opened.
        contact_us.setOnClickListener(v -> onTelegramClick(v));
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("https://t.me/example_channel");
            }
        });
        linear_reezn_lab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink("https://media-app.example");
            }
        });
    }

    // -------------------- Profil / Compte --------------------

    private void onTelegramClick(View v) {
        try {
            // If no app can handle the view intent, startActivity throws
            // ActivityNotFoundException, which the catch turns into a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_channel")));
        } catch (Exception e) {
            Toast.makeText(this, "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onEditProfileClick(View v) {
        // Editing the profile needs a signed-in user. Guests get a toast and stay on this screen.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else {
            Toast.makeText(this, "Please login to edit profile", Toast.LENGTH_SHORT).show();
        }
    }


    private void updateUserInfo() {
        // A signed-in user's email and uid come from Firebase, but the display name comes from the
        // stored "username" key with a default string as fallback. For guests, the rows that need
        // an account are hidden with GONE.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            textview_username.setText(userData.getString("username", getString(R.string.default_username)));
            textview_email.setText(user.getEmail());
            textview_user_id.setText(user.getUid());
            imageview_copy_id.setVisibility(View.VISIBLE);
        } else {
            textview_username.setText(R.string.guest_account);
            textview_email.setText(R.string.login_button_text);
            logout_lin.setVisibility(View.GONE);
            findViewById(R.id.edit_profile).setVisibility(View.GONE);
            findViewById(R.id.account_status_linear).setVisibility(View.GONE);
            findViewById(R.id.userid_linear).setVisibility(View.GONE);
        }
    }

    private void copyUserIdToClipboard() {
        // The clip text is whatever the user-id view shows, which updateUserInfo set to the
        // Firebase uid.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("User ID", textview_user_id.getText()));
        Toast.makeText(this, R.string.toast_userid_copied, Toast.LENGTH_SHORT).show();
    }

    private void checklogin() {
        // Acts only for a guest by sending them to LandingActivity in a new task. For a signed-in
        // user the click does nothing.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void openLink(String url) {
        // Used for fixed external links. On failure the toast shows the link text instead of an
        // error message.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, url, Toast.LENGTH_SHORT).show();
        }
    }

    // -------------------- Choix lang app --------------------

    private List<Language> getAppLanguages() {
        // Each entry has a display name and two codes. For Farsi, Portuguese and Hindi the last
        // code is "en", while the other languages repeat their own code; onAppLanguageSelected
        // stores that last value under KEY_CONTENT_LANGUAGE.
        List<Language> languages = new ArrayList<>();
        languages.add(new Language("English", "en", "en"));
        languages.add(new Language("العربية (Arabic)", "ar", "ar"));
        languages.add(new Language("Français (French)", "fr", "fr"));
        languages.add(new Language("Español (Spanish)", "es", "es"));
        languages.add(new Language("Türkçe (Turkish)", "tr", "tr"));
        languages.add(new Language("Bahasa Indonesia", "id", "id"));
        languages.add(new Language("فارسی (Farsi)", "fa", "en"));
        languages.add(new Language("Português", "pt", "en"));
        languages.add(new Language("हिन्दी (Hindi)", "hi", "en"));
        return languages;
    }

    private void updateAppLanguageDisplay() {
        // Maps the saved code to a fixed native name. Any code not listed, as well as "en", shows
        // English.
        String lang = localeManager.getSavedLanguageCode();
        String display;

        switch (lang) {
            case "ar":
                display = "العربية";
                break;
            case "fr":
                display = "Français";
                break;
            case "es":
                display = "Español";
                break;
            case "tr":
                display = "Türkçe";
                break;
            case "id":
                display = "Bahasa id";
                break;
            case "fa":
                display = "فارسی";
                break;
            case "pt":
                display = "Português";
                break;
            case "hi":
                display = "हिन्दी";
                break;
            case "en":
            default:
                display = "English";
                break;
        }

        textview_language_choice.setText(display);
    }


    public void onAppLanguageSelected(Language selectedLanguage) {
        // Does nothing if the user picks the current language again. Otherwise it applies the
        // locale, saves the content language code and restarts, so the new language takes effect
        // across the whole app.
        String newLangCode = selectedLanguage.code;
        String currentLangCode = localeManager.getSavedLanguageCode();
        if (!currentLangCode.equals(newLangCode)) {
            localeManager.setLocale(newLangCode);
            userData.edit().putString(KEY_CONTENT_LANGUAGE, selectedLanguage.apiCode).apply();
            restartApp();
        }
    }

    private void restartApp() {
        // MainActivity starts in a cleared task and finishAffinity closes this task's activities,
        // so every screen is rebuilt under the new locale.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    // -------------------- Device type --------------------

    private void updateDeviceTypeDisplay() {
        // Defaults to "auto". Unknown stored values also fall through to the auto label.
        String type = userData.getString("device_type_override", "auto");
        switch (type) {
            case "phone":
                textview_device_type_choice.setText(R.string.phone_tablet);
                break;
            case "tv":
                textview_device_type_choice.setText(R.string.android_tv);
                break;
            default:
                textview_device_type_choice.setText(R.string.auto_detect);
        }
    }

    // -------------------- Aspect ratio --------------------

    private void updateAspectRatioDisplay() {
        // Defaults to FIT, and any value that is neither FILL nor ZOOM also shows the fit label.
        String ratio = userData.getString("default_aspect_ratio", PlayerPreferencesViewModel.ASPECT_RATIO_FIT);
        if (PlayerPreferencesViewModel.ASPECT_RATIO_FILL.equals(ratio)) {
            textview_aspect_ratio_choice.setText(R.string.aspect_ratio_fill);
        } else if (PlayerPreferencesViewModel.ASPECT_RATIO_ZOOM.equals(ratio)) {
            textview_aspect_ratio_choice.setText(R.string.aspect_ratio_zoom);
        } else {
            textview_aspect_ratio_choice.setText(R.string.aspect_ratio_fit);
        }
    }

    // -------------------- Subtitles --------------------

    private List<Language> getAvailableLanguages(Context context) {
        // Map keys become language codes and map values become display names. The list order
        // follows the order in which LanguagesUtil's map iterates its entries.
        List<Language> languages = new ArrayList<>();
        languages.add(new Language(context.getString(R.string.no_subtitle), null));
        for (Map.Entry<String, String> entry : LanguagesUtil.getAllSupportedLanguages(context).entrySet()) {
            languages.add(new Language(entry.getValue(), entry.getKey()));
        }
        return languages;
    }

    public void onSubtitleLanguageSelected(Language language) {
        // Choosing the null-code entry removes the key instead of storing null, so
        // updateSubtitleChoiceDisplay reads null and shows the "no subtitle" label.
        if (language.code == null) {
            userData.edit().remove("default_subtitle_lang").apply();
        } else {
            userData.edit().putString("default_subtitle_lang", language.code).apply();
        }
        updateSubtitleChoiceDisplay();
        Toast.makeText(this, getString(R.string.toast_subtitle_set, language.name), Toast.LENGTH_SHORT).show();
    }

    private void updateSubtitleChoiceDisplay() {
        // A stored code whose name LanguagesUtil can't resolve shows the "none" text rather than
        // the raw code.
        String code = userData.getString("default_subtitle_lang", null);
        if (code != null) {
            String name = LanguagesUtil.getLanguageNameFromCode(getApplicationContext(), code);
            textviewSubtitleChoice.setText(name != null ? name : getString(R.string.text_none));
        } else {
            textviewSubtitleChoice.setText(getString(R.string.no_subtitle));
        }
    }



    private void updateSubtitleSizeDisplay() {
        // Shows the stored label, or the "normal" label if none has been saved yet. The view check
        // keeps this working when the row isn't in the layout.
        String label = userData.getString("subtitle_size_label", getString(R.string.subtitle_size_normal));
        if (textview_subsize_choice != null) textview_subsize_choice.setText(label);
    }

    private void updateSubtitleColorDisplay() {
        // Defaults to white. A stored string that Color.parseColor rejects falls back to white
        // instead of crashing.
        String color = userData.getString("subtitle_color", "#FFFFFF");
        if (view_color_preview != null) {
            try {
                view_color_preview.getBackground().setTint(Color.parseColor(color));
            } catch (Exception ignored) {
                view_color_preview.getBackground().setTint(Color.WHITE);
            }
        }
    }

    // -------------------- Cache / Data --------------------



    private void deleteDirectory(File dir) {
        // Children are deleted first because File.delete fails on a non-empty directory. Return
        // values are ignored, so a file that can't be removed is skipped silently.
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) deleteDirectory(child);
        }
        dir.delete();
    }

    // -------------------- Bindings / Init --------------------

    private void bindViews() {
        // Must run after setContentView; otherwise every lookup returns null. The order of the
        // lookups among themselves doesn't matter.
        logout_lin = findViewById(R.id.logout_lin);
        linear_subtitlesettings = findViewById(R.id.linear_subtitlesettings);
        linear_clearcache = findViewById(R.id.linear_clearcache);
        linear_about = findViewById(R.id.linear_about);
        contact_us = findViewById(R.id.contact_us);
        switch_autoplay = findViewById(R.id.switch_autoplay);
        telegram = findViewById(R.id.telegram);
        logout_lin_text = findViewById(R.id.logout_lin_text);
        linear_subtitle_sources = findViewById(R.id.linear_subtitle_sources);
        icon_back = findViewById(R.id.icon_back);
        textview_username = findViewById(R.id.textview_username);
        linear_playlists_manager = findViewById(R.id.linear_playlists_manager);
        linear_aspect_ratio = findViewById(R.id.linear_aspect_ratio);
        linear_device_type = findViewById(R.id.linear_device_type);
        textview_device_type_choice = findViewById(R.id.textview_device_type_choice);
        textview_aspect_ratio_choice = findViewById(R.id.textview_aspect_ratio_choice);
        textview_email = findViewById(R.id.textview_email);
        switch_sports_notifications = findViewById(R.id.switch_sports_notifications);
        download_choice = findViewById(R.id.download_choice);
        btn_refresh = findViewById(R.id.btn_refresh);
        linear_reezn_lab = findViewById(R.id.linear_reezn_lab);
        account_line = findViewById(R.id.account_line);
        linear_cleardata = findViewById(R.id.linear_cleardata);
        textview_user_id = findViewById(R.id.textview_user_id);
        imageview_copy_id = findViewById(R.id.imageview_copy_id);
        textview_account_status = findViewById(R.id.textview_account_status);
        go_pro_divider = findViewById(R.id.go_pro_divider);
        linear_languagesettings = findViewById(R.id.linear_languagesettings);
        textview_language_choice = findViewById(R.id.textview_language_choice);
        textviewSubtitleChoice = findViewById(R.id.textview_subtitle_choice);
        linear_downloadlimit = findViewById(R.id.linear_downloadlimit);
        card_upgrade_to_premium = findViewById(R.id.card_upgrade_to_premium);
        textview_downloadlimit_choice = findViewById(R.id.textview_downloadlimit_choice);
        linear_subtitlesize = findViewById(R.id.linear_subtitlesize);
        linear_subtitlecolor = findViewById(R.id.linear_subtitlecolor);
        textview_subsize_choice = findViewById(R.id.textview_subsize_choice);
        view_color_preview = findViewById(R.id.view_color_preview);
        switch_custom_font = findViewById(R.id.switch_custom_font);
    }

    private void initializeDependencies() {
        // Firebase is initialised before any FirebaseAuth call on this screen.
        FirebaseApp.initializeApp(this);
        // The file is private to the app. Other screens that read these keys must open the same
        // "user_data" name.
        userData = getSharedPreferences("user_data", MODE_PRIVATE);
        localeManager = new LocaleManager(this);
    }

    private void hideTvUnsupportedOptions() {
        // Acts only when the device runs in television UI mode. On phones every row stays visible.
        UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            int[] freeTierOnlyOptions = {
                    R.id.linear_downloadlimit,
                    R.id.download_choice_linear,
                    R.id.autoplay_linear,
                    R.id.switch_sports_notifications_linear
            };

            for (int viewId : freeTierOnlyOptions) {
                // Each listed row is hidden, and so is the sibling just before it if that sibling
                // has no id. For example, if the autoplay row is child 5 of its parent and child 4
                // has NO_ID, child 4 is hidden too; a row at index 0 has no such sibling.
                View view = findViewById(viewId);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    if (view.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        int index = parent.indexOfChild(view);
                        if (index > 0) {
                            View topDivider = parent.getChildAt(index - 1);
                            if (topDivider != null && topDivider.getId() == View.NO_ID) {
                                topDivider.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    // -------------------- Lifecycle --------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before bindViews, the preferences before any
        // listener writes, and the views before hideTvUnsupportedOptions and setupListeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        initializeDependencies();
        bindViews();
        hideTvUnsupportedOptions();
        setupListeners();
        setupPremiumObserver();
        // Size and colour are shown only here and after a new choice, because
        // loadAndDisplayCurrentState doesn't refresh them on resume.
        updateSubtitleSizeDisplay();
        updateSubtitleColorDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows on every return to this screen, for example after editing the profile
        // elsewhere.
        loadAndDisplayCurrentState();

        // Rechecks the license on each resume. Any change arrives through the observer set up in
        // onCreate.
        PremiumManager.getInstance().checkLicense(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onClearDataClick(View view) {
        showClearDataDialog();
    }

    private void onDownloadLimitClick(View view) {
        showDownloadLimitDialog();
    }

    private void onAutoplayChanged(CompoundButton buttonView, boolean isChecked) {
        userData.edit().putBoolean("autoplay", isChecked).apply();
    }

    private void onAspectRatioClick(View view) {
        showAspectRatioDialog();
    }

    private void onDeviceTypeClick(View view) {
        showDeviceTypeDialog();
    }

    private void onSubtitleSizeClick(View view) {
        showSizeSelectionDialog();
    }

    private void onSubtitleColorClick(View view) {
        showColorSelectionDialog();
    }

    private void onClearCacheClick(View view) {
        showClearCacheDialog();
    }

    private void onAboutClick(View view) {
        startActivity(new Intent(PreferencesActivity.this, AboutActivity.class));
    }

    private void onSubscribeClick(View view) {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    private void onSubtitleLanguageClick(View view) {
        showSubtitleLanguageDialog();
    }

    private void onAccountClick(View view) {
        // Navigation basée sur l'état de connexion
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // A signed-in user gets a confirmation dialog before sign-out. A guest is sent
            // straight to LandingActivity in a cleared task.
            showLogoutDialog();
        } else {
            Intent intent = new Intent(this, LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void onDownloadWifiOnlyChanged(CompoundButton buttonView, boolean isChecked) {
        // Written the moment the switch changes; there is no separate save step on this screen.
        userData.edit().putBoolean("download_wifi_only", isChecked).apply();
    }

    private void onCopyUserIdClick(View view) {
        copyUserIdToClipboard();
    }

    private void onSportsNotificationsChanged(CompoundButton buttonView, boolean isChecked) {
        userData.edit().putBoolean("sports_notifications", isChecked).apply();
    }

    private void onAppLanguageClick(View view) {
        showAppLanguageDialog();
    }

    private void onCheckLoginClick(View view) {
        checklogin();
    }

    private void onRefreshClick(View view) {
        // The button is disabled before the overlay appears so a second tap can't start another
        // refresh. It is enabled again on success, on error, or whenever the overlay is dismissed.
        btn_refresh.setEnabled(false);
        showLoadingOverlay();

        String hostUrl = DomainHelper.getApiBaseUrlNative() + "channels/";

        if (hostUrl == null) {
            hideLoadingOverlay();
            btn_refresh.setEnabled(true);
            Toast.makeText(this, "Refresh failed", Toast.LENGTH_SHORT).show();
        } else {
            // On force l'actualisation réelle via le Manager
            PlaylistManager.getInstance().forceRefreshData(this, new PlaylistManager.LoadCallback() {
                @Override
                public void onUpdateStarted() {
                }

                @Override
                public void onSuccess() {
                    // Both outcomes close the overlay and re-enable the button. onError shows the
                    // error string from PlaylistManager directly as the toast text.
                    hideLoadingOverlay();
                    btn_refresh.setEnabled(true);
                    Toast.makeText(PreferencesActivity.this, R.string.channels_refreshed, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    hideLoadingOverlay();
                    btn_refresh.setEnabled(true);
                    Toast.makeText(PreferencesActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void onPlaylistsManagerClick(View view) {
        startActivity(new Intent(this, PlaylistsManagerActivity.class));
    }

    private void onSubtitleSourcesClick(View view) {
        startActivity(new Intent(this, SubtitleSourcesActivity.class));
    }

    private void onCustomFontChanged(CompoundButton buttonView, boolean isChecked) {
        // Like the other switches, this writes immediately. loadAndDisplayCurrentState reads the
        // same key back with a default of true.
        userData.edit().putBoolean("custom_subtitle_font", isChecked).apply();
    }

}
