/*
 * Shows the home screen: a tab pager under a toolbar that slides up and back as content scrolls,
 * plus an optional one-time invitation dialog. onViewCreated binds the views first, then gets the
 * activity-scoped AppConfigViewModel, sets up the search button and the pager with its tabs, and
 * posts a read of the app bar height. Child content reports scroll through onHomeContentScrolled.
 * That method moves the toolbar, the tab strip and the scrim through a small ToolbarState machine,
 * and any page change resets them to fully visible. The back key is passed on through
 * HomeBackCallback, and a SharedPreferences flag decides whether the dialog appears.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.AppConfigViewModel;
import com.norrotec.rplayer.features.home.HomeTabsAdapter;
import com.norrotec.rplayer.features.search.SearchActivity;

/**
 * Home screen with a tab pager under a toolbar that slides up and back.
 */
public class FragmentHome extends Fragment {

    /**
     * Duration in milliseconds used by every toolbar, tab-strip and scrim animation.
     */
    private static final long TOOLBAR_ANIMATION_DURATION = 250L;
    /**
     * Scroll steps of 15 or less in either direction, in the units of diffY, leave the toolbar
     * state unchanged.
     */
    private static final int SCROLL_THRESHOLD = 15;

    private AppBarLayout app_bar_home;
    private Toolbar toolbar_home;
    private TabLayout tab_layout_home;
    private ViewPager2 view_pager_home;
    private View staticScrimView;
    private AppConfigViewModel appConfigViewModel;

    private ImageView imageview_logo;
    private ImageView imageview_search;

    private ObjectAnimator offersAnimator;

    /**
     * Starts VISIBLE to match the untranslated views, and is checked before each animation so the
     * same transition is not restarted on every scroll event.
     */
    private ToolbarState currentToolbarState = ToolbarState.VISIBLE;
    /**
     * Stays 0 until the posted captureAppBarHeight runs after layout.
     */
    private int appBarHeight = 0;

    /**
     * Must run before the other setup methods, which all dereference these fields.
     */
    private void bindViews(View view) {
        app_bar_home = view.findViewById(R.id.app_bar_home);
        toolbar_home = view.findViewById(R.id.toolbar_home);
        tab_layout_home = view.findViewById(R.id.tab_layout_home);
        view_pager_home = view.findViewById(R.id.view_pager_home);
        staticScrimView = view.findViewById(R.id.static_scrim);
        imageview_logo = view.findViewById(R.id.imageview_logo);
        imageview_search = view.findViewById(R.id.imageview_search);
    }

    /**
     * The static invoke and apply methods only forward to the private instance methods. This one
     * is what setupUI posts.
     */
    public static void invokeSetupUiCallback(FragmentHome home) {
        home.captureAppBarHeight();
    }

    public static void invokeTelegramDismissCallback(FragmentHome home, CheckBox checkbox, Dialog dialog, View view) {
        home.onTelegramDismiss(checkbox, dialog, view);
    }

    public static void invokeTelegramJoinCallback(FragmentHome home, CheckBox checkbox, Dialog dialog, View view) {
        home.onTelegramJoin(checkbox, dialog, view);
    }

    public static void applyTabTitle(String[] titles, TabLayout.Tab tab, int index) {
        setTabTitle(titles, tab, index);
    }

    public static void invokeSearchClick(FragmentHome home, View view) {
        home.openSearch(view);
    }

    private void openSearch(View view) {
        Intent intent = new Intent(requireContext(), SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the toolbar height on each call, so a toolbar 56 px high moves both views to -56 and
     * keeps them aligned. Before layout the height is 0 and nothing moves.
     */
    private void hideToolbar() {
        currentToolbarState = ToolbarState.HIDDEN;
        int toolbarHeight = toolbar_home.getHeight();
        // Each animate() call starts a new translation toward the target, so repeated calls do not
        // add up.
        toolbar_home.animate().translationY(-toolbarHeight).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(-toolbarHeight).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(0.f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    /**
     * Resets the translations to 0 and makes the scrim opaque again, undoing hideToolbar from any
     * offset.
     */
    private void showFullToolbar() {
        currentToolbarState = ToolbarState.VISIBLE;
        toolbar_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(1.f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    /**
     * Runs from a post() so the height is read after the layout pass; read directly in
     * onViewCreated it would be 0.
     */
    private void captureAppBarHeight() {
        appBarHeight = app_bar_home.getHeight();
    }

    private static void setTabTitle(String[] titles, TabLayout.Tab tab, int index) {
        // Tabs beyond the title array keep no text. For example, with 3 titles and 4 tabs, tab
        // index 3 stays blank.
        if (index < titles.length) {
            tab.setText(titles[index]);
        }
    }

    private void setupToolbar() {

        imageview_search.setOnClickListener(v -> openSearch(v));
    }

    private void setupUI() {
        // Queued on the app bar so it runs after the view has been measured.
        app_bar_home.post(() -> invokeSetupUiCallback(this));
    }

    private void setupViewModel() {
        // Scoped to the activity, so this instance is shared with other fragments of the same
        // activity.
        appConfigViewModel = new ViewModelProvider(requireActivity()).get(AppConfigViewModel.class);
    }

    private void setupViewPager() {
        HomeTabsAdapter adapter = new HomeTabsAdapter(this);

        view_pager_home.setAdapter(adapter);
        // Keeps up to 4 pages on each side of the current one alive instead of recreating them.
        view_pager_home.setOffscreenPageLimit(4);

        // Swiping is disabled, so pages change only when a tab is tapped.
        view_pager_home.setUserInputEnabled(false);

        String[] titles = getResources().getStringArray(R.array.home_tab_titles);

        // The mediator creates one tab per adapter item and calls the lambda with each position to
        // set its title.
        new TabLayoutMediator(
                tab_layout_home,
                view_pager_home,
                (tab, position) -> applyTabTitle(titles, tab, position)
        ).attach();

        // Each page change brings the full toolbar back, so a newly selected page never opens with
        // the bar hidden.
        view_pager_home.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                showFullToolbar();
            }
        });
    }

    /**
     * Uses the same transforms as showFullToolbar but records PARTIALLY_VISIBLE. Because of that,
     * reaching the top later still calls showFullToolbar, and a further downward scroll can hide
     * the bar again.
     */
    private void showPartialToolbar() {
        currentToolbarState = ToolbarState.PARTIALLY_VISIBLE;
        toolbar_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(1.f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    /**
     * Returns 0 if called before the posted measurement has run.
     */
    public int getMeasuredAppBarHeight() {
        return appBarHeight;
    }

    public AppBarLayout getAppBar() {
        return app_bar_home;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (offersAnimator != null) {
            offersAnimator.cancel();
            offersAnimator = null;
        }
    }

    /**
     * Example: scrollY 0 with state HIDDEN shows the full bar. diffY 20 while VISIBLE or
     * PARTIALLY_VISIBLE hides it. diffY -20 while HIDDEN shows it partially. diffY 10 or -10 does
     * nothing.
     */
    public void onHomeContentScrolled(int scrollY, int diffY) {
        if (scrollY <= 0) {
            if (currentToolbarState != ToolbarState.VISIBLE) showFullToolbar();
        } else if (diffY > SCROLL_THRESHOLD && currentToolbarState != ToolbarState.HIDDEN) {
            hideToolbar();
        } else if (diffY < -SCROLL_THRESHOLD && currentToolbarState == ToolbarState.HIDDEN) {
            showPartialToolbar();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupViewModel();
        setupToolbar();
        setupViewPager();
        setupUI();
        // Tied to the view lifecycle, so the callback is removed when this view is destroyed and
        // re-added when it is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new HomeBackCallback(this, true));
        // Runs on every view creation, so the dialog reappears each time until the opt-out flag is
        // stored.
        showTelegramDialogIfNeeded();
    }

    /**
     * Tracks which transition was last started, not the views' current animated position.
     */
    public enum ToolbarState {
        VISIBLE, PARTIALLY_VISIBLE, HIDDEN
    }

    private void showTelegramDialog() {

        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_share_app);
        // Makes the window background transparent and stretches the dialog to full width with
        // wrapped height.
        if (dialog.getWindow() != null) {

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // These lookups work only because setContentView has already run.
        CheckBox checkBox =
                dialog.findViewById(R.id.checkbox_dont_show_again);

        TextView btnJoin =
                dialog.findViewById(R.id.btn_join_telegram);

        TextView btnDismiss =
                dialog.findViewById(R.id.btn_maybe_later);

        btnJoin.setOnClickListener(v -> onTelegramJoin(checkBox, dialog, v));
        btnDismiss.setOnClickListener(v -> onTelegramDismiss(checkBox, dialog, v));
        dialog.show();
    }

    /**
     * The opt-out is saved before the link is opened, with asynchronous apply(), so it is kept
     * whichever link opens.
     */
    private void onTelegramJoin(CheckBox checkBox, Dialog dialog, View v) {
        if (checkBox.isChecked()) {
            requireContext()
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("dont_show_telegram", true)
                    .apply();
        }

        // The tg: deep link works only if some installed app handles that scheme. If startActivity
        // throws, for example because no activity is found, the https link is opened instead.
        try {
            Intent telegramIntent =
                    new Intent(Intent.ACTION_VIEW);

            telegramIntent.setData(
                    Uri.parse("tg://resolve?domain=samplechannel")
            );
            startActivity(telegramIntent);

        } catch (Exception e) {
            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW);

            browserIntent.setData(
                    Uri.parse("https://t.me/sample_group")
            );
            startActivity(browserIntent);
        }
        dialog.dismiss();
    }

    /**
     * Leaving the box unchecked stores nothing, so the dialog shows again on the next view
     * creation.
     */
    private void onTelegramDismiss(CheckBox checkBox, Dialog dialog, View v) {
        if (checkBox.isChecked()) {
            requireContext()
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("dont_show_telegram", true)
                    .apply();
        }
        dialog.dismiss();
    }

    private void showTelegramDialogIfNeeded() {
        // Defaults to false, so the dialog shows whenever the key has never been written.
        boolean dontShow = requireContext()
                .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("dont_show_telegram", false);
        if (!dontShow) {
            showTelegramDialog();
        }
    }
}
