/*
 * Runs the "more" menu screen: it shows the signed-in user's name and email and the app version,
 * and its rows open settings, profile editing, a subscription screen or an external link.
 * onViewCreated reads the private "user_data" preferences, binds the views and wires the click
 * handlers once. onResume refreshes the account labels each time the screen comes back. Whether
 * Firebase has a current user decides both what the labels show and where the account actions
 * lead.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.BuildConfig;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.SubscriptionActivity;
import com.norrotec.rplayer.features.landing.LandingActivity;
import com.norrotec.rplayer.settings.EditProfileActivity;
import com.norrotec.rplayer.settings.PreferencesActivity;

public class FragmentMore extends Fragment {

    /**
     * Assigned in initializeDependencies; loadUserInfo reads it on resume, which is safe because
     * onViewCreated always runs before the first onResume.
     */
    private SharedPreferences userData;
    private TextView username, gmail,textview_version;
    private LinearLayout settings_linear, account_linear, telegram, contact_linear, donate_linear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: setupUI dereferences the view fields, so bindViews must run before it.
        initializeDependencies();
        bindViews(view);
        setupUI();
    }

    private void initializeDependencies() {
        userData = requireActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }
    private void bindViews(View v) {
        username = v.findViewById(R.id.username);
        gmail = v.findViewById(R.id.gmail);
        account_linear = v.findViewById(R.id.account_linear);
        telegram = v.findViewById(R.id.telegram);
        donate_linear = v.findViewById(R.id.donate_linear);
        settings_linear = v.findViewById(R.id.settings_linear);
        contact_linear = v.findViewById(R.id.contact_linear);
        textview_version = v.findViewById(R.id.textview_version);
    }
    private void setupUI() {
        setupClickListeners();
        setAppVersion();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, not once, so a sign-in or a name change made in another
        // activity shows when the user returns here.
        loadData();
    }
    private void loadData() {
        loadUserInfo();
    }

    private void loadUserInfo() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The display name comes from local preferences, with a default when none is stored, while
        // the email is read from the Firebase user; guests get two fixed string resources instead.
        if (auth.getCurrentUser() != null) {
            String name = userData.getString("username", "Reezn User");
            String email = auth.getCurrentUser().getEmail();
            username.setText(name);
            gmail.setText(email);
        } else {
            username.setText(R.string.guest_account);
            gmail.setText(R.string.login_button_text);
        }
    }

    private void setupClickListeners() {
        // Both the contact row and the telegram row end up in openTelegram; the account row goes
        // through checklogin.
        settings_linear.setOnClickListener(this::openSettings);
        contact_linear.setOnClickListener(this::openTelegram);
        account_linear.setOnClickListener(this::openAccount);
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTelegram(v);
            }
        });
        donate_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(requireContext(), SubscriptionActivity.class));
            }
        });
        // Tapping the name or email only navigates for guests, because openLanding does nothing
        // when a user is signed in.
        username.setOnClickListener(this::openLanding);
        gmail.setOnClickListener(this::openLanding);
    }
    private void openSettings(View v) {
        startActivity(new Intent(requireContext(), PreferencesActivity.class));
    }

    private void openTelegram(View v) {
        try {
            // ACTION_VIEW with an https URI lets any installed handler, app or browser, open it;
            // if none can, startActivity throws ActivityNotFoundException, caught below so a toast
            // appears instead of a crash.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Telegram not installed or an error occurred.", Toast.LENGTH_SHORT).show();
        }
    }


    private void openAccount(View v) {
        checklogin();
    }
    private void checklogin() {
        // Guests go to the landing screen to sign in; a signed-in user edits the profile.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Null is fine here because openLanding never reads its View argument.
            openLanding(null);
        } else {
            startActivity(new Intent(requireContext(), EditProfileActivity.class));
        }
    }
    private void setAppVersion() {
        // Fills the version format resource with the build's version name.
        textview_version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }

    private void openLanding(View v) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            // CLEAR_TOP closes activities above an existing landing instance in the task instead
            // of stacking another copy, and NEW_TASK lets it be launched as the root of a task.
            Intent intent = new Intent(getActivity(), LandingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
