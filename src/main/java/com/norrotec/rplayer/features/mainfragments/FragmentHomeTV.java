/*
 * Hosts the TV home screen: a focus-driven side menu and a content area that holds child
 * fragments. Menu buttons either swap a content fragment into tv_content_container through the
 * child fragment manager, start the search or settings activity, or hand a channels URL to
 * LiveTvLauncher. A global focus listener, added in setupFocusListener and removed in
 * onDestroyView, widens the menu from 80 dp to 240 dp when focus enters it and narrows it when
 * focus leaves. The logo image is swapped at the same time. On first creation HomeFragment is
 * loaded and the Home button takes focus. Back shows an exit confirmation on TV devices and is
 * passed on elsewhere.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.animation.ValueAnimator;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.DramaFragment;
import com.norrotec.rplayer.features.home.HomeFragment;
import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.search.SearchActivity;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.settings.PreferencesActivity;
import com.norrotec.rplayer.sports.SportsFragment;

public class FragmentHomeTV extends Fragment {

    /**
     * Menu widths in dp, converted to pixels through dpToPx before animating.
     */
    private static final int MENU_WIDTH_COLLAPSED_DP = 80;
    private static final int MENU_WIDTH_EXPANDED_DP = 240;

    private ViewGroup rootLayout;
    private LinearLayout sideMenuContainer;
    private ImageView menuLogo;

    private Button btnSearch, btnHome, btnMovies, btnTvshows;
    private Button btnLiveTv, btnSports, btnDrama, btnMyList;
    private Button btn_menu_settings;

    private ScrollView sideMenuScroll;
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    /**
     * Starts true, so the first focus change outside the menu collapses it, while focus inside
     * leaves it as is.
     */
    private boolean isMenuExpanded = true;

    /**
     * The static invoke methods only forward to the matching private handlers.
     */
    public static void invokeExitConfirmClick(FragmentHomeTV tv, AlertDialog dialog, View view) {
        tv.confirmExit(dialog, view);
    }

    public static void invokeExitCancelClick(AlertDialog dialog, View view) {
        dismissExitDialog(dialog, view);
    }

    /**
     * Closes the exit dialog without finishing the activity.
     */
    private static void dismissExitDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public static void invokeSettingsClick(FragmentHomeTV tv, View view) {
        tv.openSettings(view);
    }

    public static void invokeHomeClick(FragmentHomeTV tv, View view) {
        tv.openHome(view);
    }

    private void openSettings(View v) {
        Intent i = new Intent(requireContext(), PreferencesActivity.class);
        startActivity(i);
    }

    // =========================
    // MENU FOCUS HANDLING
    // =========================

    private void setupFocusListener(View view) {
        // The method reference is stored so the same listener object can be removed later; a
        // second this::onGlobalFocusChanged would be a different object and would not be found.
        focusListener = this::onGlobalFocusChanged;
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    public void onDestroyView() {
        // Once attached, the listener lives on the window's observer, which the decor view shares.
        if (focusListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalFocusChangeListener(focusListener);
        }
        focusListener = null;
        super.onDestroyView();
    }

    private void onGlobalFocusChanged(View oldFocus, View newFocus) {

        // Skips events after the fragment is detached, and skips events where focus was cleared
        // rather than moved.
        if (!isAdded() || newFocus == null) return;

        boolean focusInsideMenu =
                isViewDescendantOf(newFocus, sideMenuContainer);

        // Acts only when focus crosses the menu boundary. Moves within the menu or within the
        // content area change nothing.
        if (focusInsideMenu && !isMenuExpanded) {
            expandMenu();
        } else if (!focusInsideMenu && isMenuExpanded) {
            collapseMenu();
        }

    }

    /**
     * Walks up the parent chain one level per call. It returns false once a parent is not a View,
     * which happens at the view hierarchy's root. For example, a button inside a ScrollView inside
     * sideMenuContainer matches on the third call.
     */
    private boolean isViewDescendantOf(View view, View parent) {

        if (view == parent) return true;

        if (view.getParent() instanceof View)
            return isViewDescendantOf((View) view.getParent(), parent);

        return false;
    }

    // =========================
    // MENU ANIMATION
    // =========================

    private void expandMenu() {

        // Makes a second expand a no-op even if called outside the focus listener.
        if (isMenuExpanded) return;

        isMenuExpanded = true;

        // The expanded state shows the wide logo at 120x50 dp, and collapseMenu swaps in a 40x40
        // dp image.
        menuLogo.setImageResource(R.drawable.app_logo);

        ViewGroup.LayoutParams params = menuLogo.getLayoutParams();
        params.width = dpToPx(120);
        params.height = dpToPx(50);
        menuLogo.setLayoutParams(params);

        // Always animates from the collapsed width to the expanded width, not from the container's
        // current width.
        animateMenuWidth(dpToPx(MENU_WIDTH_COLLAPSED_DP),
                dpToPx(MENU_WIDTH_EXPANDED_DP));
    }

    private void collapseMenu() {

        if (!isMenuExpanded) return;

        isMenuExpanded = false;

        menuLogo.setImageResource(R.drawable.splash_logo);

        ViewGroup.LayoutParams params = menuLogo.getLayoutParams();
        params.width = dpToPx(40);
        params.height = dpToPx(40);
        menuLogo.setLayoutParams(params);

        animateMenuWidth(dpToPx(MENU_WIDTH_EXPANDED_DP),
                dpToPx(MENU_WIDTH_COLLAPSED_DP));
    }

    /**
     * Each frame writes the animated width into the layout params and sets them again, which
     * triggers a relayout; the animation lasts 250 ms.
     */
    private void animateMenuWidth(int from, int to) {

        ValueAnimator animator = ValueAnimator.ofInt(from, to);

        animator.addUpdateListener(animation -> {
            int width = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = sideMenuContainer.getLayoutParams();
            params.width = width;
            sideMenuContainer.setLayoutParams(params);
        });

        animator.setDuration(250);
        animator.start();
    }

    private void updateMenuWidth(ValueAnimator animation) {
        ViewGroup.LayoutParams params = sideMenuContainer.getLayoutParams();
        params.width = (Integer) animation.getAnimatedValue();
        sideMenuContainer.setLayoutParams(params);
    }

    /**
     * Rounds dp times the screen density. For example, at density 1.5, 80 dp gives 120 px and 240
     * dp gives 360 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // =========================
    // CLICK LISTENERS
    // =========================

    public static void invokeSearchClick(FragmentHomeTV tv, View view) {
        tv.openSearch(view);
    }

    public static void invokeLiveTvClick(FragmentHomeTV tv, View view) {
        tv.openLiveTv(view);
    }

    public static void invokeExitDialogFocus(View view, DialogInterface di) {
        focusExitNo(view, di);
    }

    private static void focusExitNo(View dialogView, DialogInterface dialog) {
        dialogView.findViewById(R.id.btn_exit_no).requestFocus();
    }

    public static void invokeMoviesClick(FragmentHomeTV tv, View view) {
        tv.openMovies(view);
    }

    public static void invokeTvShowsClick(FragmentHomeTV tv, View view) {
        tv.openTvShows(view);
    }

    public static void invokeDramaClick(FragmentHomeTV tv, View view) {
        tv.openDrama(view);
    }

    public static void invokeSportsClick(FragmentHomeTV tv, View view) {
        tv.openSports(view);
    }

    public static void invokeMyListClick(FragmentHomeTV tv, View view) {
        tv.openMyList(view);
    }

    public static void invokeMenuWidthUpdate(FragmentHomeTV tv, ValueAnimator animation) {
        tv.updateMenuWidth(animation);
    }

    private void openLiveTv(View v) {
        // Appends "channels/" directly to the base URL from DomainHelper.
        String url =
                DomainHelper.getApiBaseUrlNative()
                        + "channels/";
        LiveTvLauncher.launch(
                getContext(),
                url
        );
    }

    private void openSports(View v) {
        Fragment fragment = new SportsFragment();
        switchFragment(fragment);
    }

    private void openHome(View v) {
        Fragment fragment = new HomeFragment();
        switchFragment(fragment);
    }

    private void openMovies(View v) {
        Fragment fragment = new MoviesFragment();
        switchFragment(fragment);
    }

    private void openTvShows(View v) {
        Fragment fragment = new TvShowsFragment();
        switchFragment(fragment);
    }

    private void openDrama(View v) {
        Fragment fragment = new DramaFragment();
        switchFragment(fragment);
    }

    private void openMyList(View v) {
        Fragment fragment = new FragmentMylist();
        switchFragment(fragment);
    }

    /**
     * Dismisses the dialog, then finishes the hosting activity.
     */
    private void confirmExit(AlertDialog dialog, View view) {
        dialog.dismiss();
        requireActivity().finish();
    }

    // =========================
    // FRAGMENT SWITCHING
    // =========================

    private void switchFragment(Fragment fragment) {
        // Uses the child manager, so the content fragments belong to this fragment and are removed
        // along with it.
        FragmentManager fragmentManager =
                getChildFragmentManager();

        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        // replace removes whatever is in the container. No back-stack entry is added, so back does
        // not return to the previous section.
        fragmentTransaction.replace(
                R.id.tv_content_container,
                fragment,
                null
        );

        fragmentTransaction.commit();
    }

    // =========================
    // NAVIGATION ACTIONS
    // =========================

    private void openSearch(View v) {
        Intent i = new Intent(requireContext(), SearchActivity.class);
        startActivity(i);
    }

    private void showTvExitDialog() {
        // Inflated without a parent; the AlertDialog supplies the container through setView.
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_exit_tv, null);
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme)
                .setView(dialogView)
                .create();
        dialogView.findViewById(R.id.btn_exit_yes).setOnClickListener(v -> invokeExitConfirmClick(this, dialog, v));
        dialogView.findViewById(R.id.btn_exit_no).setOnClickListener(v -> invokeExitCancelClick(dialog, v));
        // Focus goes to the No button when the dialog appears, so an immediate select press
        // cancels instead of exiting.
        dialog.setOnShowListener(di -> invokeExitDialogFocus(dialogView, di));
        dialog.show();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_home_tv,
                container,
                false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
        setupClickListeners();
        setupFocusListener(view);
        // Only on first creation. After recreation the child fragment manager restores the
        // previous content fragment, and loading HomeFragment would replace it.
        if (savedInstanceState == null) {
            switchFragment(new HomeFragment());
            btnHome.requestFocus();
        }
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(
                        getViewLifecycleOwner(),
                        new OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                Context context = requireContext();
                                if (FragmentHomeTV.this.isTvDevice(context)) {
                                    showTvExitDialog();
                                } else {
                                    // Off TV, this callback disables itself so the re-dispatched
                                    // back press reaches the next enabled callback or the activity
                                    // default. It then re-enables itself for the next press.
                                    setEnabled(false);
                                    requireActivity()
                                            .getOnBackPressedDispatcher()
                                            .onBackPressed();
                                    setEnabled(true);
                                }
                            }
                        }
                );
    }

    private void initializeViews(View view) {
        rootLayout = view.findViewById(R.id.root_layout);
        sideMenuContainer =
                view.findViewById(R.id.side_menu_container);
        menuLogo = view.findViewById(R.id.menu_logo);
        btnSearch = view.findViewById(R.id.btn_menu_search);
        btnHome = view.findViewById(R.id.btn_menu_home);
        btnMovies = view.findViewById(R.id.btn_menu_movies);
        btnTvshows = view.findViewById(R.id.btn_menu_tvshows);
        btnLiveTv = view.findViewById(R.id.btn_menu_livetv);
        btnSports = view.findViewById(R.id.btn_menu_sports);
        btnDrama = view.findViewById(R.id.btn_menu_drama);
        btnMyList = view.findViewById(R.id.btn_menu_mylist);
        btn_menu_settings = view.findViewById(R.id.btn_menu_settings);

        sideMenuScroll = view.findViewById(R.id.side_menu_scroll);
    }

    /**
     * A stored override of "tv" or "phone" wins. Any other value, including the default "auto",
     * falls through to detection by television UI mode or the leanback system feature.
     */
    private boolean isTvDevice(Context context) {
        String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        if ("tv".equals(override)) return true;
        if ("phone".equals(override)) return false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /**
     * Binds each menu button to its private handler; btnSearch opens SearchActivity and the
     * settings button opens PreferencesActivity.
     */
    private void setupClickListeners() {

        btnSearch.setOnClickListener(this::openSearch);

        btnHome.setOnClickListener(this::openHome);

        btnLiveTv.setOnClickListener(this::openLiveTv);

        btnSports.setOnClickListener(this::openSports);

        btnMovies.setOnClickListener(this::openMovies);

        btnTvshows.setOnClickListener(this::openTvShows);

        btnDrama.setOnClickListener(this::openDrama);

        btnMyList.setOnClickListener(this::openMyList);

        btn_menu_settings.setOnClickListener(this::openSettings);

    }
}
