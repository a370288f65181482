/*
 * Holds the player's subtitle state as LiveData: the available subtitles, the selected entry,
 * whether subtitles are on, the selected entry's source and format, a timing offset, and the audio
 * track list and index. setAvailableSubtitles puts "MovieBox" and "HDbox" entries first, then runs
 * selectInitialLanguage, which matches the stored preference and goes through setSelectedLanguage;
 * that method resets the offset, turns subtitles on and refreshes the metadata. fixCurrentSubtitle
 * chooses reference URLs, passes them to SubtitleSyncHelper and stores the offset it returns.
 * Selection is keyed by originalDisplayName, so every lookup uses the first entry with that name.
 * The preference must be set before the list arrives for automatic selection to happen.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norrotec.rplayer.helpers.PlayerMessagesHelper;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * ViewModel dedicated to subtitle management.
 */
public class PlayerSubtitleViewModel extends ViewModel {

    /**
     * Starts false; each setSelectedLanguage call turns it on, and losing availability or failing
     * to match the preference turns it off.
     */
    private final MutableLiveData subtitlesEnabled = new MutableLiveData(false);
    private final MutableLiveData subtitlesAvailable = new MutableLiveData(false);
    /**
     * Holds an entry's originalDisplayName, not a language code; null means nothing is selected.
     */
    private final MutableLiveData selectedLanguage = new MutableLiveData(null);
    /**
     * The last non-null name given to setSelectedLanguage; setSubtitlesEnabled(true) restores it
     * when the selection has been cleared.
     */
    private String lastSelectedLanguage = null;
    /**
     * "-" means no entry is selected, and updateSubtitleMetadata writes "-" back when the name or
     * the list is null.
     */
    private final MutableLiveData subtitleSource = new MutableLiveData("-");
    private final MutableLiveData subtitleFormat = new MutableLiveData("-");
    /**
     * Carries either the selected entry's language code or a "not_found_" key built from the
     * preference.
     */
    private final PlayerMessagesHelper<String> toastMessage = new PlayerMessagesHelper<>();
    private final MutableLiveData availableSubtitles = new MutableLiveData();
    /**
     * When this is null or empty, selectInitialLanguage clears the selection instead of choosing
     * one.
     */
    private String defaultSubtitleLanguagePreference = null;
    /**
     * The last result of selectInitialLanguage, either a display name or the not-found key.
     * Repeating the same result is skipped, so the toast is not sent again.
     */
    private String lastTriggeredLanguageState = null;
    /**
     * Starts at 0. Each selection, resetSync and the no-preference branch reset it to 0;
     * adjustOffset and a successful sync change it.
     */
    private final MutableLiveData subtitleOffset = new MutableLiveData(0L);
    private final MutableLiveData availableAudioTracks = new MutableLiveData(new ArrayList<>());
    private final MutableLiveData selectedAudioTrackIndex = new MutableLiveData(0);

    public PlayerSubtitleViewModel() {
    }

    /**
     * Finds the best reference subtitles to sync the given subtitle against.
     */
    private List<String> getBestReferenceUrls(List<SubtitleInfo> list, SubtitleInfo subtitleInfo) {
        // Tries four tiers in turn and returns from the first that yields anything. The tiers are:
        // another provider entry with the same language, any other provider entry, up to three en,
        // fr or es entries, and up to two entries of any kind. Each entry's url must be non-null
        // because equals is called on it. Example: current A (en, MovieBox), B (en, HDbox), C (fr)
        // gives [B].
        ArrayList<String> references = new ArrayList<>();

        for (SubtitleInfo subtitle : list) {
            if (!subtitle.url.equals(subtitleInfo.url) && (
                    "MovieBox".equalsIgnoreCase(subtitle.source) ||
                            "HDbox".equalsIgnoreCase(subtitle.source))) {
                String languageCode = subtitle.languageCode;
                if (languageCode != null && languageCode.equalsIgnoreCase(subtitleInfo.languageCode)) {
                    references.add(subtitle.url);
                    return references;
                }
            }
        }

        // Only reached when no other provider entry shares the current language; the first other
        // provider entry in list order is taken.
        for (SubtitleInfo subtitle : list) {
            if (!subtitle.url.equals(subtitleInfo.url) && (
                    "MovieBox".equalsIgnoreCase(subtitle.source) ||
                            "HDbox".equalsIgnoreCase(subtitle.source))) {
                references.add(subtitle.url);
                return references;
            }
        }

        // Tier 2 returns whenever another provider entry exists, so here only non-provider entries
        // remain and references is still empty. The contains check stops a URL from being added
        // twice. Example: en, en, fr, es gives both en URLs, then fr, and returns with three.
        String[] preferredLangs = {"en", "fr", "es"};

        for (String preferred : preferredLangs) {
            for (SubtitleInfo subtitle : list) {
                String code = subtitle.languageCode;
                if (code != null && code.equalsIgnoreCase(preferred) && !subtitle.url.equals(subtitleInfo.url) && !references.contains(subtitle.url)) {
                    references.add(subtitle.url);
                    if (references.size() >= 3) {
                        return references;
                    }
                }
            }
        }

        // Runs only when no other entry is en, fr or es, and takes the first two others in list
        // order. The result is empty when every entry has the current URL.
        if (references.isEmpty()) {
            for (SubtitleInfo subtitle : list) {
                if (!subtitle.url.equals(subtitleInfo.url)) {
                    references.add(subtitle.url);
                    if (references.size() >= 2) {
                        return references;
                    }
                }
            }
            return references;
        }

        return references;
    }

    /**
     * Provider entries sort before others, and two entries in the same group compare as 0.
     * Collections.sort is stable, so each group keeps its incoming order.
     */
    private static int compareBySource(SubtitleInfo subtitleInfo, SubtitleInfo other) {
        boolean thisIsPriority = "MovieBox".equalsIgnoreCase(subtitleInfo.source) || "HDbox".equalsIgnoreCase(subtitleInfo.source);
        boolean otherIsPriority = "MovieBox".equalsIgnoreCase(other.source) || "HDbox".equalsIgnoreCase(other.source);

        if (thisIsPriority != otherIsPriority) {
            return thisIsPriority ? -1 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Finds the most appropriate initial subtitle language based on user preference and available options.
     */
    private String getBestInitialSubtitleLanguage() {
        // Scores each entry and keeps the first with the highest score, because the comparison is
        // strict. An exact code match scores 4 from a provider and 3 otherwise; a regional match
        // such as "pt-br" for "pt" scores 2 or 1. A score of 4 ends the search. Example:
        // preference " PT " becomes "pt"; for "pt-BR"/HDbox (2), "pt"/other (3) and "pt"/MovieBox
        // (4) the result is the MovieBox entry.
        List<SubtitleInfo> subs = (List) this.availableSubtitles.getValue();
        if (subs != null && !subs.isEmpty() && this.defaultSubtitleLanguagePreference != null) {
            String preferred = this.defaultSubtitleLanguagePreference.trim().toLowerCase(Locale.ROOT);
            SubtitleInfo bestMatch = null;
            // Starting at 0 means only an exact or regional match becomes bestMatch. "Not found"
            // happens when no entry's language code matches the preference.
            int maxPriority = 0;

            for (SubtitleInfo subtitle : subs) {
                String langCode = subtitle.languageCode;
                if (langCode != null) {
                    String lowerLangCode = langCode.toLowerCase(Locale.ROOT);
                    boolean isProvider = "MovieBox".equalsIgnoreCase(subtitle.source) || "HDbox".equalsIgnoreCase(subtitle.source);
                    int currentPriority = 0;
                    if (lowerLangCode.equals(preferred)) {
                        currentPriority = isProvider ? 4 : 3;
                    } else if (lowerLangCode.startsWith(preferred + "-")) {
                        currentPriority = isProvider ? 2 : 1;
                    }

                    if (currentPriority > maxPriority) {
                        maxPriority = currentPriority;
                        bestMatch = subtitle;
                        if (currentPriority == 4) {
                            break;
                        }
                    }
                }
            }
            return bestMatch != null ? bestMatch.originalDisplayName : null;
        } else {
            return null;
        }
    }

    /**
     * Updates source and format metadata based on the selected display name.
     */
    private void updateSubtitleMetadata(String targetName) {
        // Uses the first entry whose display name matches. If no entry matches, the previous
        // source and format are left unchanged.
        List<SubtitleInfo> list = (List) availableSubtitles.getValue();

        if (targetName == null || list == null) {
            subtitleSource.setValue("-");
            subtitleFormat.setValue("-");
            return;
        }

        for (SubtitleInfo subtitle : list) {
            if (targetName.equals(subtitle.originalDisplayName)) {
                subtitleSource.setValue((subtitle.source != null && !subtitle.source.isEmpty()) ? subtitle.source : "Unknown");

                String url = subtitle.url;
                String format = "Unknown";
                if (url != null) {
                    String lowerUrl = url.toLowerCase(Locale.ROOT);
                    // The checks run in order and test substrings of the lowercased URL, so
                    // "a.vtt?format=srt" is reported as SRT. A URL matching none of them stays
                    // "Unknown".
                    if (lowerUrl.contains(".srt") || lowerUrl.contains("format=srt")) {
                        format = "SRT";
                    } else if (lowerUrl.contains(".vtt") || lowerUrl.contains("format=vtt")) {
                        format = "VTT";
                    } else if (lowerUrl.contains(".ass") || lowerUrl.contains(".ssa")) {
                        format = "SSA/ASS";
                    } else if (lowerUrl.contains(".xml") || lowerUrl.contains(".ttml")) {
                        format = "TTML";
                    }
                }
                subtitleFormat.setValue(format);
                break;
            }
        }
    }

    /**
     * Appends an imported subtitle to the available list and selects it.
     */
    public void addImportedSubtitle(SubtitleInfo subtitle) {
        // Builds a new list so observers receive a new instance. The import goes at the end
        // without re-sorting. It is selected by display name, so if an earlier entry has the same
        // name, that entry's metadata is shown.
        List<SubtitleInfo> current = (List) this.availableSubtitles.getValue();
        List<SubtitleInfo> updated = current == null ? new ArrayList<>() : new ArrayList<>(current);
        updated.add(subtitle);
        this.availableSubtitles.setValue(updated);
        this.setSubtitlesAvailable(true);
        this.setSelectedLanguage(subtitle.originalDisplayName);
    }

    public void adjustOffset(long delta) {
        // A missing value counts as 0. The delta is added with no bound, so a negative delta can
        // push the offset below zero.
        Long current = (Long) this.subtitleOffset.getValue();
        if (current == null) {
            current = 0L;
        }
        this.subtitleOffset.setValue(current + delta);
    }

    public void fixCurrentSubtitle(Context context, String currentSubtitleUrl, long offsetMs, final SubtitleSyncHelper.SyncCallback subtitleSyncHelper) {
        // Every failure is reported through the caller's onError and nothing is thrown. At least
        // two entries and a non-null URL are needed, since a reference must differ from the
        // current subtitle.
        final List<SubtitleInfo> subtitleInfos = (List) this.availableSubtitles.getValue();
        if (subtitleInfos != null && subtitleInfos.size() >= 2 && currentSubtitleUrl != null) {
            SubtitleInfo subtitleInfo = null;
            for (SubtitleInfo subtitleInfo2 : subtitleInfos) {
                if (currentSubtitleUrl.equals(subtitleInfo2.url)) {
                    subtitleInfo = subtitleInfo2;
                    break;
                }
            }

            // The URL must match an entry exactly; the first match is used.
            if (subtitleInfo == null) {
                subtitleSyncHelper.onError(new Exception("Current subtitle not found in list."));
                return;
            }

            // Get all possible valid references
            List<String> referenceUrls = getBestReferenceUrls(subtitleInfos, subtitleInfo);
            if (!referenceUrls.isEmpty()) {
                // The callback is wrapped so the new offset is stored before the caller's
                // onSuccess runs; errors are forwarded unchanged. setValue must run on the main
                // thread, as LiveData requires.
                SubtitleSyncHelper.calculateSync(referenceUrls, subtitleInfo.url, offsetMs, new SubtitleSyncHelper.SyncCallback() {
                    @Override
                    public void onError(Exception e) {
                        subtitleSyncHelper.onError(e);
                    }

                    @Override
                    public void onSuccess(SubtitleSyncHelper.SyncResult result) {
                        subtitleOffset.setValue(result.offset);
                        subtitleSyncHelper.onSuccess(result);
                    }
                });
            } else {
                subtitleSyncHelper.onError(new Exception("Could not find any valid reference subtitles."));
            }
        } else {
            subtitleSyncHelper.onError(new Exception("Not enough subtitles to compare."));
        }
    }

    /**
     * Gets the list of available audio tracks.
     *
     * @return The LiveData for available audio tracks.
     */
    public LiveData<List<String>> getAvailableAudioTracks() {
        return availableAudioTracks;
    }

    /**
     * Gets the list of available subtitles.
     *
     * @return The LiveData for available subtitles.
     */
    public LiveData<List<SubtitleInfo>> getAvailableSubtitles() {
        return availableSubtitles;
    }

    /**
     * Gets the current selected language code.
     *
     * @return The language code of the selected subtitle, or null.
     */
    public String getCurrentLanguageCode() {
        // Maps the selected display name to the first matching entry's languageCode. Returns null
        // when nothing is selected, the list is null, no name matches or that entry has no code.
        String selected = this.getSelectedLanguage().getValue();
        List<SubtitleInfo> subs = (List) this.getAvailableSubtitles().getValue();

        if (selected != null && subs != null) {
            for (SubtitleInfo sub : subs) {
                if (selected.equals(sub.originalDisplayName)) {
                    return sub.languageCode;
                }
            }
        }

        return null;
    }

    /**
     * Gets the selected audio track index.
     *
     * @return The LiveData for the selected audio track index.
     */
    public LiveData<Integer> getSelectedAudioTrackIndex() {
        return selectedAudioTrackIndex;
    }

    /**
     * Gets the ongoing selected language.
     *
     * @return The LiveData for ongoing selected language.
     */
    public LiveData<String> getSelectedLanguage() {
        return selectedLanguage;
    }

    public LiveData<String> getSubtitleFormat() {
        return subtitleFormat;
    }

    /**
     * Exposes the offset that the selection resets, adjustOffset, resetSync and sync success all
     * write.
     */
    public LiveData<Long> getSubtitleOffset() {
        return subtitleOffset;
    }

    /**
     * Gets the subtitle source.
     *
     * @return The LiveData for subtitle source.
     */
    public LiveData<String> getSubtitleSource() {
        return subtitleSource;
    }

    /**
     * @return The LiveData for subtitles availability.
     */
    public LiveData<Boolean> getSubtitlesAvailable() {
        return subtitlesAvailable;
    }

    /**
     * Gets the subtitles enabled state.
     *
     * @return The LiveData for subtitles enabled state.
     */
    public LiveData<Boolean> getSubtitlesEnabled() {
        return subtitlesEnabled;
    }

    /**
     * Gets the toast messages.
     *
     * @return The LiveData for toast messages.
     */
    public LiveData<String> getToastMessage() {
        return toastMessage;
    }

    public void resetSync() {
        subtitleOffset.setValue(0L);
    }

    /**
     * Has three outcomes: select the best match, report not-found, or, with no preference, clear
     * the selection and offset. The first two are skipped when the result equals
     * lastTriggeredLanguageState, so the same list delivered twice does not toast twice.
     */
    public void selectInitialLanguage() {
        // Handle subtitle selection
        if (this.defaultSubtitleLanguagePreference != null && !this.defaultSubtitleLanguagePreference.isEmpty()) {
            String bestLang = this.getBestInitialSubtitleLanguage();

            if (bestLang != null) {
                if (bestLang.equals(this.lastTriggeredLanguageState)) {
                    return; // No change, skip toast
                }
                this.lastTriggeredLanguageState = bestLang;
                this.setSelectedLanguage(bestLang);
                // The toast carries the selected entry's code rather than the preference, so "pt"
                // can produce "pt-BR".
                String code = this.getCurrentLanguageCode();
                if (code != null) {
                    this.toastMessage.setValue(code);
                }
            } else {
                // The raw preference is part of the key, so changing the preference sends the
                // not-found toast again.
                String notFoundState = "not_found_" + this.defaultSubtitleLanguagePreference;
                if (notFoundState.equals(this.lastTriggeredLanguageState)) {
                    return; // No change, skip toast
                }
                this.lastTriggeredLanguageState = notFoundState;
                this.subtitlesEnabled.setValue(false);
                // Cleared directly because setSelectedLanguage ignores null. The source and format
                // stay as they were.
                this.selectedLanguage.setValue(null);
                this.toastMessage.setValue(notFoundState);
            }
        } else {
            // No language preference: reset the selection state
            subtitleOffset.setValue(0L);
            this.subtitlesEnabled.setValue(false);
            this.selectedLanguage.setValue(null);
            // Clearing this lets a preference set later toast again even if it gives the same
            // result.
            this.lastTriggeredLanguageState = null;
        }
    }

    public void setAvailableAudioTracks(List<String> tracks) {
        this.availableAudioTracks.setValue(tracks);
    }

    public void setAvailableSubtitles(List<SubtitleInfo> list) {
        if (list != null && !list.isEmpty()) {
            // Copying before sorting leaves the caller's list unchanged.
            ArrayList<SubtitleInfo> sorted = new ArrayList<>(list);
            // Sort them so providers are always at the top of the list
            Collections.sort(sorted, PlayerSubtitleViewModel::compareBySource);

            this.availableSubtitles.setValue(sorted);
            // Availability is set before selection, so the selection's enabled state is not
            // overwritten.
            this.setSubtitlesAvailable(true);
            // Trigger selection logic for new source
            this.selectInitialLanguage();
        } else {
            // Null and empty input both store an empty list and turn subtitles off, but
            // selectedLanguage keeps its value.
            this.availableSubtitles.setValue(new ArrayList());
            this.setSubtitlesAvailable(false);
        }
    }

    /**
     * Sets the default language code to automatically select when available.
     *
     * @param languagePreference The preferred language code.
     */
    public void setDefaultSubtitleLanguagePreference(String languagePreference) {
        this.defaultSubtitleLanguagePreference = languagePreference;
    }

    public void setSelectedAudioTrackIndex(int index) {
        this.selectedAudioTrackIndex.setValue(index);
    }

    /**
     * Sets the ongoing selected language and automatically tries to infer the source.
     *
     * @param language The ongoing selected language.
     */
    public void setSelectedLanguage(String language) {
        // Null is ignored; callers clear the selection by writing selectedLanguage directly.
        if (language == null) {
            return;
        }

        // Reset offset on each language setting
        subtitleOffset.setValue(0L);
        this.lastSelectedLanguage = language;
        this.selectedLanguage.setValue(language);
        this.subtitlesEnabled.setValue(true);

        // Runs after the name is stored, so source and format describe the new selection.
        updateSubtitleMetadata(language);
    }

    /**
     * Sets the subtitles availability state.
     *
     * @param available The subtitles availability state.
     */
    public void setSubtitlesAvailable(boolean available) {
        this.subtitlesAvailable.setValue(available);
        // Turning availability off also turns subtitles off; turning it on leaves the enabled
        // state alone.
        if (!available) {
            this.setSubtitlesEnabled(false);
        }
    }

    /**
     * Sets the subtitles enabled state.
     *
     * @param enabled The subtitles enabled state.
     */
    public void setSubtitlesEnabled(boolean enabled) {
        this.subtitlesEnabled.setValue(enabled);

        // If enabling but no language selected, restore the last selected language
        if (enabled && this.selectedLanguage.getValue() == null) {
            // The restore writes the field directly, so the offset, source and format are not
            // updated as setSelectedLanguage would update them. Nothing is restored if no language
            // was ever selected.
            if (this.lastSelectedLanguage != null) {
                this.selectedLanguage.setValue(this.lastSelectedLanguage);
            }
        }
    }
}
