/*
 * Runs the search screen: a text field whose submitted queries go to SearchViewModel, a
 * recent-search list, a three-tab results pager, and dialogs for filters and for clearing history.
 * onCreate sets the order: views are looked up, adapters and listeners are attached, LiveData
 * observers are registered, and only then is showHistory requested, so the first state that
 * arrives finds every view ready. Each UiState from the view model makes exactly one of the
 * progress bar, history container, results container or empty-state view visible, and the history
 * list feeds the history adapter. Filter years live only as text in the sheet's TextViews, in the
 * form "prefix: year", and are parsed back into a SearchFilters when applied.
 */
package com.norrotec.rplayer.features.search;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

import java.util.Calendar;

public class SearchActivity extends AppCompatActivity {

    private EditText editTextSearch;
    private ImageView iconClear, iconFilter, iconBack;
    private TextView empty_state_subtitle;
    private TextView textviewClearHistory;
    private ProgressBar lottieLoading;
    private LinearLayout containerHistory, containerResults, linear_recentsearch;
    private View empty_state_search;

    private RecyclerView recyclerViewHistory;
    private TabLayout tabLayoutResults;
    private ViewPager2 viewPagerResults;

    private SearchViewModel searchViewModel;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Indexed by tab position in both the TabLayoutMediator and setupTabStyles, so a tab position
     * past its three entries would throw.
     */
    private String[] tabTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        searchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        // Built before setupAdapters because the mediator's tab callback and setupTabStyles both
        // read it.
        tabTitles = new String[]{getString(R.string.movies), getString(R.string.tv_shows), getString(R.string.tab_live_tv)};
        initializeViews();
        setupAdapters();
        setupListeners();
        setupObservers();
        // Asked for only after setupObservers, so the state and history it produces reach the
        // views.
        searchViewModel.showHistory();
        // isTvDevice lets a stored override win over the device's own UI mode, so this auto-focus
        // can be forced on or off.
        if (!isTvDevice()) {
            showKeyboardAndFocus();
        }
    }
    private void initializeViews() {
        editTextSearch = findViewById(R.id.edittext_search);
        iconClear = findViewById(R.id.icon_clear);
        iconFilter = findViewById(R.id.icon_filter);
        iconBack = findViewById(R.id.icon_back);
        lottieLoading = findViewById(R.id.lottie_loading);
        containerHistory = findViewById(R.id.container_history);
        containerResults = findViewById(R.id.container_results);
        empty_state_search = findViewById(R.id.empty_state_search);
        // Looked up inside the empty-state view rather than the whole layout, so the id only has
        // to be unique within that view.
        empty_state_subtitle = empty_state_search.findViewById(R.id.empty_state_subtitle);
        recyclerViewHistory = findViewById(R.id.recycler_view_history);
        tabLayoutResults = findViewById(R.id.tab_layout_results);
        viewPagerResults = findViewById(R.id.view_pager_results);
        textviewClearHistory = findViewById(R.id.textview_clear_history);
        linear_recentsearch = findViewById(R.id.linear_recentsearch);
        empty_state_subtitle.setText(R.string.search_no_results_subtitle);
    }
    private void setupAdapters() {
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));
        // A history row tap fills the field with its query, puts the cursor at the end, runs the
        // search and hides the keyboard. The delete icon removes only that entry. The setText also
        // fires the TextWatcher: a non-empty query shows the clear icon and does not call
        // showHistory.
        historyAdapter = new SearchHistoryAdapter(query -> {
            editTextSearch.setText(query);
            editTextSearch.setSelection(query.length());
            searchViewModel.search(query);
            hideKeyboard();
        }, query -> searchViewModel.deleteSearchHistoryItem(query));
        recyclerViewHistory.setAdapter(historyAdapter);
        ResultsPagerAdapter pagerAdapter = new ResultsPagerAdapter(this);
        viewPagerResults.setAdapter(pagerAdapter);
        // The mediator creates the tabs on attach, so setupTabStyles must come after it or its
        // loop over getTabCount would find nothing.
        new TabLayoutMediator(tabLayoutResults, viewPagerResults, (tab, position) -> tab.setText(tabTitles[position])).attach();
        setupTabStyles();
    }
    private void setupListeners() {
        iconBack.setOnClickListener(v -> finish());
        // Emptying the field fires onTextChanged with length 0, which hides this icon and returns
        // to the history view.
        iconClear.setOnClickListener(v -> {
            editTextSearch.setText("");
            showKeyboardAndFocus();
        });
        iconFilter.setOnClickListener(v -> showFilterBottomSheet());
        textviewClearHistory.setOnClickListener(v -> {
            // The dialog is created before the buttons' listeners so that both of them can dismiss
            // it.
            View sheet = getLayoutInflater().inflate(R.layout.sheet_clearsearchhistory, null);
            AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
            sheet.findViewById(R.id.text_confirm_clear).setOnClickListener(view -> onClearHistoryConfirmed(dialog, view));
            sheet.findViewById(R.id.text_cancel).setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                iconClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (s.length() == 0) {
                    searchViewModel.showHistory();
                }
            }
        });
        editTextSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Returning false for other actions leaves them to the default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // Input of only whitespace is still consumed (true is returned) but starts no search,
            // and the keyboard stays open.
            String trim = editTextSearch.getText().toString().trim();
            if (!trim.isEmpty()) {
                searchViewModel.search(trim);
                hideKeyboard();
            }
            return true;
        });
    }
    private void setupObservers() {
        searchViewModel.getUiState().observe(this, this::showState);
        searchViewModel.getSearchHistory().observe(this, history -> {
            // The "recent searches" block is hidden while the list is empty, so no heading appears
            // over an empty list.
            historyAdapter.submitList(history);
            linear_recentsearch.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }
    /**
     * Each branch sets all four views, so a state change never leaves two of them showing. Any
     * other constant falls to default, which matches SHOWING_HISTORY.
     */
    private void showState(SearchViewModel.UiState state) {
        switch (state) {
            case LOADING:
                lottieLoading.setVisibility(View.VISIBLE);
                containerHistory.setVisibility(View.GONE);
                containerResults.setVisibility(View.GONE);
                empty_state_search.setVisibility(View.GONE);
                break;
            case SHOWING_HISTORY:
                containerHistory.setVisibility(View.VISIBLE);
                lottieLoading.setVisibility(View.GONE);
                containerResults.setVisibility(View.GONE);
                empty_state_search.setVisibility(View.GONE);
                break;
            case SHOWING_RESULTS:
                containerResults.setVisibility(View.VISIBLE);
                containerHistory.setVisibility(View.GONE);
                lottieLoading.setVisibility(View.GONE);
                empty_state_search.setVisibility(View.GONE);
                break;
            case NO_RESULTS:
                empty_state_search.setVisibility(View.VISIBLE);
                containerHistory.setVisibility(View.GONE);
                containerResults.setVisibility(View.GONE);
                lottieLoading.setVisibility(View.GONE);
                break;
            default:
                containerHistory.setVisibility(View.VISIBLE);
                lottieLoading.setVisibility(View.GONE);
                containerResults.setVisibility(View.GONE);
                empty_state_search.setVisibility(View.GONE);
                break;
        }
    }
    private void setupTabStyles() {
        // A custom view is set only on tabs that have none, so a second call keeps the existing
        // views. The title is copied from tabTitles because the custom view replaces the tab's
        // default label.
        for (int i = 0; i < tabLayoutResults.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayoutResults.getTabAt(i);
            if (tab != null && tab.getCustomView() == null) {
                tab.setCustomView(R.layout.custom_tab);
                TextView title = tab.getCustomView().findViewById(R.id.tab_title);
                title.setText(tabTitles[i]);
                title.setTextSize(16.0F);
            }
        }
        // Only the selected tab's title is bold. Tabs without a custom view are skipped.
        tabLayoutResults.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null) {
                    View customView = tab.getCustomView();
                    if (customView != null) {
                        ((TextView) customView.findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null) {
                    View customView = tab.getCustomView();
                    if (customView != null) {
                        ((TextView) customView.findViewById(R.id.tab_title)).setTypeface(null, Typeface.NORMAL);
                    }
                }
            }
        });
        // Bold the title of the tab that is selected at start
        TabLayout.Tab selectedTab = tabLayoutResults.getTabAt(tabLayoutResults.getSelectedTabPosition());
        // The listener was added after the first tab was already selected, so it never saw that
        // selection. getTabAt returns null when nothing is selected and the position is -1.
        if (selectedTab != null) {
            View customView = selectedTab.getCustomView();
            if (customView != null) {
                ((TextView) customView.findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD);
            }
        }
    }
    /**
     * Focus is requested first so the keyboard attaches to the search field. SHOW_IMPLICIT asks
     * for the keyboard without forcing it.
     */
    private void showKeyboardAndFocus() {
        editTextSearch.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        // When nothing has focus, a new unattached View is created here so the call below still
        // has a view to take a window token from.
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
    private boolean isTvDevice() {
        // The "device_type_override" value in "user_data": "tv" forces true, "phone" forces false,
        // and anything else, including the default "auto", falls through to the UI mode check.
        String override = getSharedPreferences("user_data", MODE_PRIVATE).getString("device_type_override", "auto");
        if ("tv".equals(override)) {
            return true;
        }
        if ("phone".equals(override)) {
            return false;
        }
        // The mask keeps only the UI-type bits, so night-mode bits in uiMode don't affect the
        // comparison.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
    private void showFilterBottomSheet() {
        View sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_filters, null);
        SwitchMaterial adultSwitch = sheet.findViewById(R.id.switch_include_adult);
        TextView movieYearText = sheet.findViewById(R.id.text_movie_year_picker);
        TextView tvYearText = sheet.findViewById(R.id.text_tv_year_picker);

        SearchFilters filters = searchViewModel.getCurrentFilters();
        // Boolean.TRUE.equals treats a null flag as unchecked.
        adultSwitch.setChecked(Boolean.TRUE.equals(filters.getIncludeAdult()));
        // A stored year shows as "Movie Release Year: 2020" in white. With no year, onYearCleared
        // writes the grey placeholder; passing a null dialog there is fine because that method
        // never uses it.
        if (filters.getMovieYear() != null) {
            movieYearText.setText("Movie Release Year: " + filters.getMovieYear());
            movieYearText.setTextColor(Color.WHITE);
        } else {
            onYearCleared("Movie Release Year: ", movieYearText, null, 0);
        }
        if (filters.getTvFirstAirYear() != null) {
            tvYearText.setText("TV First Air Year: " + filters.getTvFirstAirYear());
            tvYearText.setTextColor(Color.WHITE);
        } else {
            onYearCleared("TV First Air Year: ", tvYearText, null, 0);
        }

        // Created before the button listeners so that apply and reset can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(sheet).create();
        movieYearText.setOnClickListener(v -> onMovieYearClick(movieYearText, v));
        tvYearText.setOnClickListener(v -> onTvYearClick(tvYearText, v));
        // Apply reads the switch and both year texts at click time, so any picks made in the year
        // dialog are included.
        sheet.findViewById(R.id.button_apply_filters).setOnClickListener(v -> onApplyFilters(adultSwitch, movieYearText, tvYearText, dialog, v));
        sheet.findViewById(R.id.button_clear_filters).setOnClickListener(v -> onResetFilters(dialog, v));
        dialog.show();
    }
    private void showYearPickerDialog(TextView yearTextView, String prefix) {
        View content = getLayoutInflater().inflate(R.layout.dialogue_year_picker, null);
        NumberPicker picker = content.findViewById(R.id.number_picker_year);
        // The picker allows years from 1900 to the current calendar year.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        picker.setMinValue(1900);
        picker.setMaxValue(currentYear);
        String shown = yearTextView.getText().toString();
        // Starts at the shown year: for "TV First Air Year: 2015" the text after ": " is "2015".
        // The "Any ..." placeholder has no ": ", so the picker starts at the current year.
        picker.setValue(shown.contains(": ") ? Integer.parseInt(shown.substring(shown.indexOf(": ") + 2)) : currentYear);
        // All three buttons change only the TextView. Nothing reaches the view model until Apply
        // is pressed in the filter sheet.
        new AlertDialog.Builder(this)
                .setView(content)
                .setPositiveButton(R.string.apply, (dialogInterface, which) -> onYearPicked(yearTextView, prefix, picker, dialogInterface, which))
                .setNegativeButton(R.string.common_cancel, SearchActivity::onYearPickerCancel)
                .setNeutralButton(R.string.clear, (dialogInterface, which) -> onYearCleared(prefix, yearTextView, dialogInterface, which))
                .show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Coming back with no active query refreshes the history, which other screens may have
        // changed.
        if (searchViewModel.currentQuery.isEmpty()) {
            searchViewModel.showHistory();
        }
    }

    // Handlers for the clear-history confirmation, the filter sheet and the year picker dialog.

    private void onClearHistoryConfirmed(AlertDialog dialog, View view) {
        searchViewModel.clearSearchHistory();
        dialog.dismiss();
    }

    private void onMovieYearClick(TextView movieYearText, View view) {
        // The prefix both contains "Movie", which onYearCleared uses to choose the movie
        // placeholder, and ends with ": ", which the year parsing relies on.
        showYearPickerDialog(movieYearText, "Movie Release Year: ");
    }

    private void onTvYearClick(TextView tvYearText, View view) {
        showYearPickerDialog(tvYearText, "TV First Air Year: ");
    }

    private void onApplyFilters(SwitchMaterial adultSwitch, TextView movieYearText, TextView tvYearText, AlertDialog dialog,
            View view) {
        // Starts from a new SearchFilters, so a year whose text is the placeholder stays null.
        SearchFilters filters = new SearchFilters();
        filters.setIncludeAdult(adultSwitch.isChecked());
        String movieYear = movieYearText.getText().toString();
        if (movieYear.contains(": ")) {
            // For example, "Movie Release Year: 1999" gives 1999.
            filters.setMovieYear(Integer.parseInt(movieYear.substring(movieYear.indexOf(": ") + 2)));
        }
        String tvYear = tvYearText.getText().toString();
        if (tvYear.contains(": ")) {
            filters.setTvFirstAirYear(Integer.parseInt(tvYear.substring(tvYear.indexOf(": ") + 2)));
        }
        searchViewModel.applyFiltersAndSearch(filters);
        dialog.dismiss();
    }

    private void onResetFilters(AlertDialog dialog, View view) {
        // A default SearchFilters has adult set to false and both years null. The sheet is not
        // updated, but the next showFilterBottomSheet reads getCurrentFilters again.
        searchViewModel.applyFiltersAndSearch(new SearchFilters());
        dialog.dismiss();
    }

    private static void onYearPicked(TextView textView, String prefix, NumberPicker picker,
            DialogInterface dialogInterface, int which) {
        // The value always lies within the picker's range of 1900 to the current year.
        textView.setText(new StringBuilder(prefix).append(picker.getValue()).toString());
        // Opaque white for a chosen year.
        textView.setTextColor(Color.WHITE);
    }

    private static void onYearPickerCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private static void onYearCleared(String prefix, TextView textView, DialogInterface dialogInterface, int which) {
        // Any prefix without "Movie" gets the TV placeholder.
        if (prefix.contains("Movie")) {
            textView.setText("Any Movie Release Year");
        } else {
            textView.setText("Any TV First Air Year");
        }
        // Light grey for the "Any ..." placeholder. That text has no ": ", so applying filters
        // leaves this year unset.
        textView.setTextColor(Color.LTGRAY);
    }

}
