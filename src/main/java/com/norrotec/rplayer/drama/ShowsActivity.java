/*
 * Shows the shows of one topic in a searchable grid, loads a chosen show's episodes into a bottom
 * sheet, and sends a chosen episode on to playback or download. Network work runs on a
 * single-thread executor: a JSON parameter object is encrypted, posted, and the reply decrypted
 * and parsed, and each outcome is posted back to the main thread through mainThreadHandler.
 * Choosing an episode records the show and episode fields and isDownloadRequest, and the extractor
 * callbacks read those fields later to build the player intent or the download. A banner ad loads
 * unless the premium status hides the banner container.
 */
package com.norrotec.rplayer.drama;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.PremiumManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import org.json.JSONArray;
import org.json.JSONObject;

public class ShowsActivity extends AppCompatActivity{

	private String topicId, topicName;
	private EditText editTextSearch;
	private RecyclerView recyclerView;
	private TextView textViewTitle;
	private LinearLayout titleBar, searchBar , errorView,progressView;
	private LinearLayout banner_container;

	private FrameLayout ironsource_banner_1;
	private IronSourceBannerLayout isBanner1;
	private  WebView adsterra_banner_1;
	/**
	 * Together these two flags stop loadIronSourceBanners from initialising again while a load is
	 * in progress or after one has succeeded.
	 */
	private boolean isIronSourceLoading = false;
	private boolean isIronSourceLoaded = false;
	/**
	 * Decides whether episode rows get a download button; the grid column count is computed
	 * separately in initializeViews.
	 */
	private boolean isTv = false;
	private static String TAG = ShowsActivity.class.getSimpleName();
	/**
	 * Both endpoints share the base URL read from the system property, falling back to the default
	 * when the property is unset.
	 */
	private static String SHOWS_URL = System.getProperty("rplayer.drama_media_api_url", "https://media-api.example/") + "search/v3/getShowsPage";
	private static String EPISODES_URL = System.getProperty("rplayer.drama_media_api_url", "https://media-api.example/") + "search/v3/getShowEpisodes";
	private static String AES_KEY = "YOUR_16_BYTE_KEY";
	/**
	 * The full list from the last successful load; the search filter always reads from it and
	 * never replaces it.
	 */
	private final List<DramaTopic> allShows = new ArrayList<>();
	private DramaAdapter showsAdapter;
	private ExecutorService executorService;
	private AlertDialog loadingDialog;
	private DownloadHelper downloadHelper;
	/**
	 * The next two lines' fields are set on each show or episode tap and read only when an
	 * extractor callback later builds a title, intent or download.
	 */
	private String currentEpisodeName;
	private String currentShowId, currentShowName, currentShowImage;
	/**
	 * Package-private so the nested EpisodeTargetsCallback can read it when targets arrive and
	 * choose download or playback.
	 */
	boolean isDownloadRequest = false;

	private boolean isUserPremium=false;
	/**
	 * Every result of executor work is posted here, so views are only touched on the UI thread.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	/**
	 * setUiState keeps exactly one of the progress view, the grid and the error view visible.
	 */
	public enum UiState { LOADING, CONTENT, ERROR }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shows);
		topicId = getIntent().getStringExtra("TOPIC_ID");
		topicName = getIntent().getStringExtra("TOPIC_NAME");
		isTv = isTvDevice(this);
		// One worker thread, so show loads and episode loads run one at a time in submission
		// order.
		executorService = Executors.newSingleThreadExecutor();
		dramaStreamExtractor = new DramaStreamExtractor();
		// Views must be bound first: setupListeners attaches to errorView and editTextSearch, and
		// fetchShowsForTopic calls setUiState and, later, the adapter.
		initializeViews();
		setupListeners();
		PremiumManager.getInstance().getPremiumStatus().observe(this, isPremium -> dispatchPremiumChanged(this, isPremium));
		// LiveData only delivers to a started owner, so during onCreate the field still holds its
		// initial false; a later premium value hides the container instead.
		if (!isUserPremium) loadIronSourceBanners();
		fetchShowsForTopic(topicId);
	}

	/**
	 * Static bridge used by DispatchRunnable's default branch, so it runs on the executor thread.
	 */
	public static void requestShowsForTopic(ShowsActivity activity, String showId) {
		activity.loadShows(showId);
	}

	/**
	 * Blocking request run on the executor thread, asking only for page 1; for example the payload
	 * is the base params plus "id" and "page":1 before encryption, and every failure path ends in
	 * the ERROR state on the main thread.
	 */
	private void loadShows(String showId) {
		try {
			JSONObject baseParams = getBaseParams();
			baseParams.put("id", showId);
			baseParams.put("page", 1);

			String encryptedPayload = encrypt(baseParams.toString());

			if (encryptedPayload == null) {
				mainThreadHandler.post(() -> dispatchEncryptError(this));
				return;
			}

			// Any exception thrown during the request lands in the catch below and shows the error
			// state.
			String encryptedResponse = makePostRequest(SHOWS_URL, encryptedPayload);

			String decryptedJson = decrypt(encryptedResponse);

			// A reply that fails to decrypt shows the error state rather than parsing anything.
			if (decryptedJson != null) {
				parseAndDisplayShows(decryptedJson);
			} else {
				mainThreadHandler.post(() -> dispatchResponseError(this));
			}

		} catch (Exception e) {
			mainThreadHandler.post(() -> dispatchParseError(this));
		}
	}

	private String makePostRequest(String urlStr, String body) {
		return DramaStreamExtractor.postText(urlStr, body);
	}
	/**
	 * Builds the fields every request shares; "lang" is the default locale's language code, for
	 * example "en" for en_US, and a failed put is swallowed so a partial object may be returned.
	 */
	private JSONObject getBaseParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("lang", Locale.getDefault().getLanguage());
			params.put("platform", "android");
		} catch (Exception ignored) {
		}
		return params;
	}
	private String encrypt(String data) {
		return DramaStreamExtractor.encryptWithKey(AES_KEY, data);
	}
	private String decrypt(String encryptedData) {
		return DramaStreamExtractor.decryptWithKey(AES_KEY, encryptedData);
	}
	private void parseAndDisplayShows(String jsonString) {
		try {
			// The reply must be an object with a "data" array, or a JSONException leads to the
			// parse error state; each entry's missing id, name or image becomes an empty string.
			JSONArray data = new JSONObject(jsonString).getJSONArray("data");
			List<DramaTopic> shows = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject show = data.getJSONObject(i);
				shows.add(new DramaTopic(show.optString("id", ""), show.optString("name", ""), show.optString("image", "")));
			}
			// A topic without shows ends in the error state, like a failed request.
			if (shows.isEmpty()) {
				mainThreadHandler.post(() -> dispatchShowsError(this));
			} else {
				// Selector 2 runs displayShows on the main thread with the freshly parsed list.
				mainThreadHandler.post(new DispatchRunnable(2, this, shows));
			}
		} catch (Exception e) {
			mainThreadHandler.post(() -> dispatchParseError(this));
		}
	}
	/**
	 * Takes a raw List because DispatchRunnable carries its argument as Object.
	 */
	public static void displayShows(ShowsActivity activity, List shows) {
		activity.displayShowsList(shows);
	}
	/**
	 * Copies the new shows into allShows and hands that list to the adapter, so a later empty
	 * query shows exactly this set again.
	 */
	private void displayShowsList(List<DramaTopic> shows) {
		allShows.clear();
		allShows.addAll(shows);
		showsAdapter.updateData(allShows);
		setUiState(UiState.CONTENT);
	}
	/**
	 * All five error dispatchers below end in the same ERROR state; only the entry point differs.
	 */
	public static void dispatchEncryptError(ShowsActivity activity) {
		activity.applyEncryptErrorState();
	}
	public static void dispatchResponseError(ShowsActivity activity) {
		activity.applyResponseErrorState();
	}
	public static void dispatchRequestError(ShowsActivity activity) {
		activity.applyRequestErrorState();
	}
	public static void dispatchShowsError(ShowsActivity activity) {
		activity.applyShowsErrorState();
	}
	public static void dispatchParseError(ShowsActivity activity) {
		activity.applyParseErrorState();
	}
	private void applyEncryptErrorState() {
		setUiState(UiState.ERROR);
	}
	private void applyResponseErrorState() {
		setUiState(UiState.ERROR);
	}
	private void applyRequestErrorState() {
		setUiState(UiState.ERROR);
	}
	private void applyShowsErrorState() {
		setUiState(UiState.ERROR);
	}
	private void applyParseErrorState() {
		setUiState(UiState.ERROR);
	}
	/**
	 * Case-insensitive substring match on names against allShows; for example "  Love " trims to
	 * "love" and matches "First Love", while an all-space query trims to "" and matches every
	 * show.
	 */
	private void applySearchFilter(String query) {
		if (TextUtils.isEmpty(query)) { showsAdapter.updateData(allShows); return; }
		List<DramaTopic> filteredList = new ArrayList<>();
		String lowerCaseQuery = query.toLowerCase().trim();
		for (DramaTopic show : allShows) {
			if (show.getName().toLowerCase().contains(lowerCaseQuery)) filteredList.add(show);
		}
		showsAdapter.updateData(filteredList);
	}
	/**
	 * Called on the UI thread only, from onCreate, retries or posts through mainThreadHandler.
	 */
	private void setUiState(UiState state) {
		progressView.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
		recyclerView.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
		errorView.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
	}
	/**
	 * A "tv" or "phone" value under device_type_override in the user_data preferences forces the
	 * answer; any other value, "auto" by default, falls back to television UI mode or the leanback
	 * feature.
	 */
	private boolean isTvDevice(android.content.Context context) {
		String override = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
				.getString("device_type_override", "auto");
		if ("tv".equals(override)) return true;
		if ("phone".equals(override)) return false;
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				|| context.getPackageManager().hasSystemFeature("android.software.leanback");
	}
	private void initializeViews() {
		titleBar = findViewById(R.id.linear1); searchBar = findViewById(R.id.linear3);
		progressView = findViewById(R.id.linear_progress); errorView = findViewById(R.id.linear_error_state);
		adsterra_banner_1=findViewById(R.id.adsterra_banner_1);
		recyclerView = findViewById(R.id.shows_recycler_view); editTextSearch = findViewById(R.id.edittext1);
		banner_container = findViewById(R.id.banner_container);
		textViewTitle = findViewById(R.id.ShowTitleTextview);
		ironsource_banner_1 = findViewById(R.id.ironsource_banner_1);
		textViewTitle.setText(topicName);
		downloadHelper = new DownloadHelper(this);
		// Starts empty; a tapped tile goes to onShowSelected.
		showsAdapter = new DramaAdapter(new ArrayList<>(), ShowsActivity.this::onShowSelected);
		// Six columns on TV, three elsewhere.
		int columnCount = isTvDevice(this) ? 6 : 3;
		recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
		recyclerView.setAdapter(showsAdapter);
	}
	private void setupListeners() {
		findViewById(R.id.img_back).setOnClickListener(v -> dispatchBack(this, v));
		findViewById(R.id.imageview1).setOnClickListener(v -> dispatchSearchClick(this, v));
		findViewById(R.id.textview1).setOnClickListener(v -> dispatchSearchClose(this, v));
		errorView.findViewById(R.id.btn_retry).setOnClickListener(v -> retryFetchShows(this, v));
		// Filters on every keystroke, so the grid always matches the current text.
		editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { applySearchFilter(s.toString()); }
			@Override public void afterTextChanged(Editable s) {}
		});
		// Search action only hides the keyboard since filtering is already live; it returns true
		// to consume the action, and other actions return false so default handling continues.
		editTextSearch.setOnEditorActionListener(this::handleEditorAction);
	}
	/**
	 * Static bridges called from the click lambdas; each forwards to a private handler.
	 */
	public static void dispatchBack(ShowsActivity activity, View v) { activity.handleBack(v); }
	public static void dispatchSearchClick(ShowsActivity activity, View v) { activity.handleSearchClick(v); }
	public static void dispatchSearchClose(ShowsActivity activity, View v) { activity.handleSearchClose(v); }
	public static void retryFetchShows(ShowsActivity activity, View v) { activity.handleRetry(v); }
	private void handleBack(View v) { onBackPressed(); }
	private void handleSearchClick(View v) { toggleSearchView(true); }
	private void handleSearchClose(View v) { toggleSearchView(false); }
	/**
	 * Retry reloads the same topic passed in the launching intent.
	 */
	private void handleRetry(View v) { fetchShowsForTopic(topicId); }
	private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); return true; }
		return false;
	}
	/**
	 * Title bar and search bar are never visible together.
	 */
	private void toggleSearchView(boolean isOpening) {
		titleBar.setVisibility(isOpening ? View.GONE : View.VISIBLE);
		searchBar.setVisibility(isOpening ? View.VISIBLE : View.GONE);
		if (isOpening) {
			editTextSearch.requestFocus();
			showKeyboard();
		} else {
			// Closing the search clears the query, which restores the full list.
			editTextSearch.setText("");
			hideKeyboard();
		}
	}
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
	}
	private void onShowSelected(DramaTopic show) { fetchAndShowEpisodes(show.getId(), show.getName(), show.getImage()); }
	/**
	 * Shows LOADING on the UI thread before queuing selector 3, which runs loadShows on the
	 * executor; the argument passed is the topic id.
	 */
	private void fetchShowsForTopic(String showId) {
		setUiState(UiState.LOADING);
		executorService.execute(new DispatchRunnable(3, this, showId));
	}
	/**
	 * The show fields are stored before the sheet opens so a later episode tap can title the
	 * player or download.
	 */
	private void fetchAndShowEpisodes(String showId, String showName, String showImage) {
		currentShowId = showId;
		currentShowName = showName;
		currentShowImage = showImage;
		BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
		View sheetView = getLayoutInflater().inflate(R.layout.sheet_dialog_episodes, null);
		bottomSheetDialog.setContentView(sheetView);
		((TextView) sheetView.findViewById(R.id.text_episodes_title)).setText(showName);
		LinearLayout linearlist = sheetView.findViewById(R.id.container_content);
		ViewFlipper viewFlipper = sheetView.findViewById(R.id.sheet_view_flipper);
		// Child 1 shows while the episodes load.
		viewFlipper.setDisplayedChild(1);
		bottomSheetDialog.show();
		// Queued behind any pending show load on the same single worker thread.
		executorService.execute(() -> dispatchLoadEpisodes(this, showId, linearlist, bottomSheetDialog, viewFlipper));
	}
	public static void dispatchLoadEpisodes(ShowsActivity activity, String showId, LinearLayout linearlist, BottomSheetDialog bottomSheetDialog, ViewFlipper viewFlipper) {
		activity.loadEpisodes(showId, linearlist, bottomSheetDialog, viewFlipper);
	}
	/**
	 * Synchronous like loadShows, and it sends only the show id, with no page. When encryption
	 * yields null it posts the error state to the flipper.
	 */
	private void loadEpisodes(String showId, LinearLayout linearlist, BottomSheetDialog bottomSheetDialog, ViewFlipper viewFlipper) {
		try {
			JSONObject baseParams = getBaseParams();
			baseParams.put("id", showId);
			String encryptedPayload = encrypt(baseParams.toString());
			if (encryptedPayload == null) {
				mainThreadHandler.post(() -> dispatchEpisodesError(viewFlipper));
				return;
			}
			String encryptedResponse = makePostRequest(EPISODES_URL, encryptedPayload);
			String decryptedJson = decrypt(encryptedResponse);
			if (decryptedJson != null) {
				// optJSONArray gives null when "data" is missing, and renderEpisodes treats null
				// like an empty array.
				JSONArray episodes = new JSONObject(decryptedJson).optJSONArray("data");
				mainThreadHandler.post(() -> dispatchRenderEpisodes(this, episodes, linearlist, bottomSheetDialog, viewFlipper));
			} else {
				// An undecryptable reply shows child 2, the same child used for errors.
				mainThreadHandler.post(() -> dispatchEpisodesEmpty(viewFlipper));
			}
		} catch (Exception e) {
			mainThreadHandler.post(() -> dispatchEpisodesError(viewFlipper));
		}
	}
	/**
	 * Empty and error results both switch to child 2.
	 */
	public static void dispatchEpisodesEmpty(ViewFlipper viewFlipper) {
		setEpisodesEmpty(viewFlipper);
	}
	public static void dispatchEpisodesError(ViewFlipper viewFlipper) {
		setEpisodesError(viewFlipper);
	}
	private static void setEpisodesEmpty(ViewFlipper viewFlipper) {
		viewFlipper.setDisplayedChild(2);
	}
	private static void setEpisodesError(ViewFlipper viewFlipper) {
		viewFlipper.setDisplayedChild(2);
	}
	public static void dispatchRenderEpisodes(ShowsActivity activity, JSONArray episodes, LinearLayout linearlist, BottomSheetDialog bottomSheetDialog, ViewFlipper viewFlipper) {
		activity.renderEpisodes(episodes, linearlist, bottomSheetDialog, viewFlipper);
	}
	/**
	 * Runs on the UI thread; clears old rows first so a repeat render doesn't duplicate them, and
	 * shows child 0 once rows exist.
	 */
	private void renderEpisodes(JSONArray episodes, LinearLayout linearlist, BottomSheetDialog bottomSheetDialog, ViewFlipper viewFlipper) {
		if (episodes == null || episodes.length() == 0) {
			viewFlipper.setDisplayedChild(2);
			return;
		}
		linearlist.removeAllViews();
		for (int i = 0; i < episodes.length(); i++) {
			JSONObject episode = episodes.optJSONObject(i);
			final String episodeName = episode.optString("name", "");
			final String id = episode.optString("id", "");
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Padding and the 90 by 90 button below are raw pixel values.
			itemLayout.setPadding(24, 32, 24, 32);
			itemLayout.setGravity(Gravity.CENTER_VERTICAL);
			itemLayout.setBackgroundResource(R.drawable.ripple_effect);
			TextView nameTextView = new TextView(this);
			nameTextView.setText(getString(R.string.episode_format, episodeName));
			nameTextView.setTextColor(Color.WHITE);
			nameTextView.setTextSize(16);
			// Width 0 with weight 1 lets the name take the space left of the download button.
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			nameTextView.setLayoutParams(textParams);
			itemLayout.addView(nameTextView);
			// TV rows have no download button, so on TV every tap plays.
			if (!isTv) {
				ImageView downloadButton = new ImageView(this);
				downloadButton.setImageResource(R.drawable.ic_download);
				downloadButton.setColorFilter(Color.WHITE);
				LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(90, 90);
				downloadButton.setLayoutParams(downloadParams);
				downloadButton.setBackgroundResource(R.drawable.ripple_effect);
				// episodeName and id are per-row finals, so each button keeps its own episode.
				downloadButton.setOnClickListener(v -> onDownloadEpisodeClicked(this, episodeName, bottomSheetDialog, id, v));
				itemLayout.addView(downloadButton);
			}
			itemLayout.setOnClickListener(v -> onPlayEpisodeClicked(this, episodeName, bottomSheetDialog, id, v));
			linearlist.addView(itemLayout);
		}
		viewFlipper.setDisplayedChild(0);
	}
	public static void onPlayEpisodeClicked(ShowsActivity activity, String episodeName, BottomSheetDialog bottomSheetDialog, String id, View v) {activity.handlePlayClick(episodeName, bottomSheetDialog, id, v);
	}

	public static void onDownloadEpisodeClicked(ShowsActivity activity, String episodeName, BottomSheetDialog bottomSheetDialog, String id, View v) {
		activity.handleDownloadClick(episodeName, bottomSheetDialog, id, v);
	}

	/**
	 * Clearing the flag here makes the later targets callback launch the player; the sheet closes
	 * before the loading dialog appears.
	 */
	private void handlePlayClick(String episodeName, BottomSheetDialog dialog, String id, View v) {
		// Stores the formatted episode label, so titles read as show name, " - ", then this label.
		currentEpisodeName = getString(R.string.episode_format, episodeName);
		isDownloadRequest = false;
		dialog.dismiss();
		initiateExtraction(id);
	}
	private void handleDownloadClick(String episodeName, BottomSheetDialog dialog, String id, View v) {
		currentEpisodeName = getString(R.string.episode_format, episodeName);
		isDownloadRequest = true;
		dialog.dismiss();
		initiateExtraction(id);
	}
	DramaStreamExtractor dramaStreamExtractor;

	/**
	 * The loading dialog stays up until one of the callbacks hides it; the callback carries the
	 * episode id back as the id for the player.
	 */
	private void initiateExtraction(String episodeId) {
		showLoadingDialog();
		if (dramaStreamExtractor == null) dramaStreamExtractor = new DramaStreamExtractor();
		dramaStreamExtractor.fetchTargets(episodeId, new EpisodeTargetsCallback(this, episodeId));
	}
	/**
	 * Built once and reused; not cancelable so it can't be dismissed mid-extraction, and not shown
	 * once the activity is finishing.
	 */
	private void showLoadingDialog() {
		if (loadingDialog == null) {
			ProgressBar progressBar = new ProgressBar(this);
			progressBar.setPadding(48, 48, 48, 48);
			loadingDialog = new AlertDialog.Builder(this).setView(progressBar).setCancelable(false).create();
		}
		if (!isFinishing()) loadingDialog.show();
	}
	/**
	 * Package-private so the nested callbacks can close it from the UI thread.
	 */
	final void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
	}
	/**
	 * Hands the player all targets still unresolved under media type "LazyDramaVod"; for example
	 * show "Alpha" and label "Episode 3" give the title "Alpha - Episode 3", and a null label
	 * gives "Alpha".
	 */
	final void launchPlayerWithLazyTargets(String id, List<String> unresolvedTargets) {
		Intent intent = new Intent(this, ReeznPlayer.class);
		intent.putExtra("MediaType", "LazyDramaVod");
		intent.putExtra("EpisodeId", id);
		// putStringArrayListExtra needs an ArrayList, so the list is copied into one.
		intent.putStringArrayListExtra("MediaUrls", new ArrayList<>(unresolvedTargets));
		intent.putExtra("ItemId", currentShowId);
		intent.putExtra("Title", currentEpisodeName != null ? currentShowName + " - " + currentEpisodeName : currentShowName);
		intent.putExtra("MediaBackdrop", currentShowImage);
		startActivity(intent);
	}
	/**
	 * Builds the same "show - episode" title as the player path and passes the stream's Referer
	 * and user agent, trying "User-Agent" then "UserAgent"; either may be null.
	 */
	final void launchDownload(DramaStreamExtractor.ResolvedStream stream) {
		String finalTitle = currentShowName;
		if (currentEpisodeName != null) {
			finalTitle = new StringBuilder().append(currentShowName).append(" - ").append(currentEpisodeName).toString();
		}
		String referer = stream.headers.get("Referer");
		String userAgent = stream.headers.get("User-Agent");
		if (userAgent == null) userAgent = stream.headers.get("UserAgent");
		downloadHelper.startDirectDownload(stream.url, currentShowImage, finalTitle, referer, userAgent);
	}
	public static void dispatchPremiumChanged(ShowsActivity activity, Boolean isPremium) {
		activity.onPremiumStatusChanged(isPremium);
	}
	/**
	 * Only a premium value acts: it hides the banner container, and a later non-premium value
	 * neither shows it again nor loads a banner.
	 */
	private void onPremiumStatusChanged(Boolean isPremium) {
		isUserPremium = isPremium;
		if (isUserPremium) {
			if (banner_container != null) banner_container.setVisibility(View.GONE);
		}
	}
	public static void dispatchBannerLoaded(ShowsActivity activity) {
		activity.onBannerLoaded();
	}
	private void onBannerLoaded() {}
	/**
	 * Releases the banner, closes the loading dialog, stops the extractor and interrupts any
	 * running request on the executor.
	 */
	@Override
	public void onDestroy() {
		isIronSourceLoaded = false; isIronSourceLoading = false;
		if (isBanner1 != null) {
			IronSource.destroyBanner(isBanner1);
		}
		super.onDestroy(); hideLoadingDialog();

		if (dramaStreamExtractor != null) {
			dramaStreamExtractor.destroy();
		}

		if (executorService != null) {
			executorService.shutdownNow(); }
	}
	/**
	 * The init listener, once initialisation completes, creates and loads the banner on the UI
	 * thread.
	 */
	private void loadIronSourceBanners() {
		if (isIronSourceLoading || isIronSourceLoaded) return;
		isIronSourceLoading = true;
		IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", new BannerInitListener(this));
	}
	/**
	 * Destroys and detaches any previous banner before creating the next, so the frame holds one
	 * at a time.
	 */
	final void executeIronSourceBannerLoad() {
		if (isBanner1 != null) {
			IronSource.destroyBanner(isBanner1);
			if (ironsource_banner_1 != null) ironsource_banner_1.removeAllViews();
		}
		isBanner1 = IronSource.createBanner(this, ISBannerSize.BANNER);
		if (isBanner1 != null && ironsource_banner_1 != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ironsource_banner_1.addView(isBanner1, 0, params);
			// The listener is registered on the banner here.
			isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
				@Override
				public void onAdLoaded(AdInfo adInfo) {
					// The loading flag stays set too, so both flags now block another load.
					isIronSourceLoaded = true;
				}
				@Override
				public void onAdLoadFailed(IronSourceError ironSourceError) {
					String errorMessage = ironSourceError.getErrorMessage();
					int errorCode = ironSourceError.getErrorCode();
					// Clearing only the loading flag lets a later loadIronSourceBanners call try
					// again; the container is hidden meanwhile.
					isIronSourceLoading = false;
					if (banner_container != null) banner_container.setVisibility(View.GONE);
				}

				@Override public void onAdLeftApplication(AdInfo adInfo){}
				@Override public void onAdClicked(AdInfo adInfo) {}

				@Override
				public void onAdScreenPresented(AdInfo adInfo) { }

				@Override
				public void onAdScreenDismissed(AdInfo adInfo) { }
			});
			IronSource.loadBanner(isBanner1);
		} else {
			// Banner creation or the frame lookup failed, so the loading flag is cleared to allow
			// another attempt.
			isIronSourceLoading = false;
		}
	}
	/**
	 * Forwards pause and resume to the IronSource SDK as its lifecycle calls.
	 */
	@Override public void onPause() { IronSource.onPause(this); super.onPause(); }
	@Override
	public void onResume() {
		super.onResume(); IronSource.onResume(this); if(!isUserPremium) {  }
	}

	/**
	 * Receives extractor results for one episode and moves them to the UI thread before touching
	 * the activity, carrying the episode id along.
	 */
	static class EpisodeTargetsCallback implements DramaStreamExtractor.TargetsCallback {
		final ShowsActivity activity;
		final String episodeId;

		public EpisodeTargetsCallback(ShowsActivity activity, String episodeId) {
			this.activity = activity;
			this.episodeId = episodeId;
		}

		public static void dispatchError(EpisodeTargetsCallback callback, String errorMessage) {
			callback.showError(errorMessage);
		}

		public static void dispatchSuccess(EpisodeTargetsCallback callback, String extractedId, List targetUrls) {
			callback.handleSuccess(extractedId, targetUrls);
		}

		@Override
		public void onSuccess(List<String> targetUrls) {
			// The targets go, with episodeId as the id, into a DramaCallbackTask queued on the UI
			// thread.
			activity.runOnUiThread(new DramaCallbackTask(this, episodeId, targetUrls, 0));
		}

		/**
		 * Download resolves only the first target and keeps the loading dialog up until
		 * DownloadStreamCallback closes it; playback closes it and passes every target unresolved.
		 */
		private void handleSuccess(String extractedId, List<String> targetUrls) {
			if (activity.isDownloadRequest) {
				activity.dramaStreamExtractor.resolveSingleTargetAsync(extractedId, targetUrls.get(0), new DownloadStreamCallback(this));
			} else {
				activity.hideLoadingDialog();
				activity.launchPlayerWithLazyTargets(extractedId, targetUrls);
			}
		}

		private void showError(String errorMessage) {
			activity.hideLoadingDialog();
			Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(String errorMessage) {
			// Selector 0 calls dispatchError, which closes the dialog and shows the message in a
			// long toast.
			activity.runOnUiThread(new DispatchRunnable(0, this, errorMessage));
		}
	}

	/**
	 * Reaches the activity through the targets callback it was created with.
	 */
	static class DownloadStreamCallback implements DramaStreamExtractor.SingleExtractorCallback {
		final EpisodeTargetsCallback targetsCallback;

		public DownloadStreamCallback(EpisodeTargetsCallback targetsCallback) {
			this.targetsCallback = targetsCallback;
		}

		public static void dispatchSuccess(DownloadStreamCallback callback, DramaStreamExtractor.ResolvedStream stream) {
			callback.handleSuccess(stream);
		}

		public static void dispatchError(DownloadStreamCallback callback) {
			callback.handleError();
		}

		@Override
		public void onSuccess(DramaStreamExtractor.ResolvedStream stream) {
			// Selector 1 calls dispatchSuccess, which closes the dialog and starts the download.
			targetsCallback.activity.runOnUiThread(new DispatchRunnable(1, this, stream));
		}

		private void handleSuccess(DramaStreamExtractor.ResolvedStream stream) {
			targetsCallback.activity.hideLoadingDialog();
			targetsCallback.activity.launchDownload(stream);
		}

		private void handleError() {
			targetsCallback.activity.hideLoadingDialog();
			// A fixed short message is shown instead of the extractor's error text.
			Toast.makeText(targetsCallback.activity, "Download failed to resolve", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(String errorMessage) {
			// Queued on the UI thread as a ShowsCallbackTask with code 0.
			targetsCallback.activity.runOnUiThread(new ShowsCallbackTask(this, 0));
		}
	}

	/**
	 * Bridges SDK initialisation back to the activity so the banner is created afterwards.
	 */
	static class BannerInitListener implements InitializationListener {
		final ShowsActivity activity;

		public BannerInitListener(ShowsActivity activity) {
			this.activity = activity;
		}

		public static void dispatchInitComplete(BannerInitListener listener) {
			listener.handleInitComplete();
		}

		@Override
		public void onInitializationComplete() {
			// Queued on the UI thread as a ShowsCallbackTask with code 1.
			activity.runOnUiThread(new ShowsCallbackTask(this, 1));
		}

		private void handleInitComplete() {
			activity.executeIronSourceBannerLoad();
		}
	}
}
