/*
 * Builds the "my list" screen: a ViewPager2 with a movies/shows page and a live TV page, paired
 * with a TabLayout whose tabs get custom title views. setupViewPager attaches the
 * TabLayoutMediator, which creates the tabs, so setupCustomTabs has to run after it because it
 * loops over those tabs to install custom views, focus scaling and D-pad handling.
 * MyListTabSelectionListener calls back into updateTabFont so the selected tab is bold. On TV
 * devices, found from a preference override or the system UI mode, focus is placed on the first
 * tab so remote navigation starts there.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

import unnamed.ViewAnimator2;

public class FragmentMylist extends Fragment {

    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Index matches pager position (0 movies/shows, 1 live TV); applyTabTitle and setupCustomTabs
     * both index it by tab position, so its length must equal the adapter's page count of two.
     */
    private String[] tabTitles;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mylist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. Initialize string array from resources
        initializeTitles();

        // 2. Find all views
        bindViews(view);

        // 3. Set up the ViewPager and all its logic
        setupViewPager();
        setupCustomTabs();
    }

    private void initializeTitles() {
        tabTitles = new String[] { getString(R.string.main_tab_movies_shows), getString(R.string.main_tab_live_tv) };
    }

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tablayout_library);
        viewPager = view.findViewById(R.id.viewpager_library);
    }

    private void setupViewPager() {
        // Set the adapter
        MyListPagerAdapter adapter = new MyListPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both pages created while off-screen, so handleTabKey can find either
        // page's grid by id in the activity.
        viewPager.setOffscreenPageLimit(2);
        // The pager itself only takes focus when no descendant wants it, so D-pad focus lands on
        // items inside the pages.
        viewPager.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Attach the TabMediator
        new TabLayoutMediator(tabLayout, viewPager, this::applyTabTitle).attach();
    }

    private void applyTabTitle(TabLayout.Tab tab, int position) {
        tab.setText(tabTitles[position]);
    }

    private void setupCustomTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;
            // Passing tab.view as parent with attachToRoot false gives the custom view proper
            // layout params; setCustomView attaches it afterwards.
            View customView = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tab, tab.view, false);
            TextView title = customView.findViewById(R.id.tab_title);
            title.setText(tabTitles[i]);
            tab.setCustomView(customView);
            tab.view.setOnFocusChangeListener((v, hasFocus) -> scaleTabOnFocus(tab, v, hasFocus));
            tab.view.setOnKeyListener(this::handleTabKey);
        }
        tabLayout.addOnTabSelectedListener(new MyListTabSelectionListener(this));
        // The listener added just above does not fire for the tab that is already selected, so
        // that tab is made bold directly here.
        updateTabFont(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()), Typeface.BOLD);

        String override = requireContext().getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("device_type_override", "auto");
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        // "tv" forces TV mode, "phone" forces non-TV, and any other value, including the default
        // "auto", falls back to the system UI mode type.
        boolean isTv = "tv".equals(override) || (!"phone".equals(override) && uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
        if (isTv) {
            requestSelectedTabFocus();
        }
    }

    /**
     * A focused tab animates to 110% over 200 ms and back to 100% when focus leaves; gaining focus
     * also selects the tab, so moving the D-pad across tabs switches pages without a click. A tab
     * with no parent layout throws.
     */
    private static void scaleTabOnFocus(TabLayout.Tab tab, View tabView, boolean hasFocus) {
        float scale = hasFocus ? 1.10f : 1.0f;

        ViewAnimator2.animateScale(tabView, scale, scale, 200);

        if (hasFocus) {
            TabLayout tabLayout = tab.parent;
            if (tabLayout == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            tabLayout.selectTab(tab, true);
        }
    }

    /**
     * Package-private so MyListTabSelectionListener can call it; null tabs and tabs without a
     * custom view are skipped.
     */
    final void updateTabFont(TabLayout.Tab tab, int style) {
        if (tab == null || tab.getCustomView() == null) {
            return;
        }

        TextView textView = tab.getCustomView().findViewById(R.id.tab_title);
        textView.setTypeface(null, style);
    }

    private void requestSelectedTabFocus() {
        // Always the first tab, whatever is currently selected.
        int selectedIndex = 0;
        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectedIndex);
        if (selectedTab != null && selectedTab.view != null) {
            selectedTab.view.requestFocus();
        }
    }

    /**
     * Handles only the key-down of D-pad down; other keys and key-up return false so default tab
     * navigation still works. Position 0 targets the movie grid and any other position the live TV
     * grid, looked up through the activity because the grids belong to the child page fragments.
     * Returns true only when that grid exists and is visible.
     */
    private boolean handleTabKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }

        int selectedPos = tabLayout.getSelectedTabPosition();
        int targetId = (selectedPos == 0) ? R.id.recyclerview_movies : R.id.recyclerview_livetv;

        View target = requireActivity().findViewById(targetId);
        if (target != null && target.getVisibility() == View.VISIBLE) {
            target.requestFocus();
            return true;
        }
        return false; // Don't consume if target is not available
    }
}
