/*
 * Robolectric test of the subtitle step in VodInfoActivity's download sheet. The activity loads
 * item 1002, prefetched sources and two subtitles are handed to its DownloadHelper, and the first
 * server option is picked so the sheet moves to the subtitle step. The picker dialog must list
 * "all", "none" and then each language, tick the user's default language, and write a new pick
 * back into the sheet's choice text.
 */
package com.norrotec.rplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.VodInfoActivity;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** F1: the download sheet's subtitle picker lists all, none and each language, marks the current one and takes a pick. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSubtitlePickerTest {

    /**
     * Saved once so the prefetched URLs below point at the shared test server.
     */
    private static String base;

    @BeforeClass
    public static void startServer() {
        base = TestUtil.server().baseUrl();
    }

    /**
     * Downloads state outlives a test, so it is forgotten before each test and reset after it.
     */
    @Before
    public void dropStaleDownloads() throws Exception {
        Downloads.forget();
    }

    @After
    public void releaseDownloads() throws Exception {
        Downloads.reset();
    }

    @Test
    public void theSubtitlePickerMarksTheDefaultLanguageAndTakesAnother() {
        // With "en" as the default, the sheet should preselect English.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putString("default_subtitle_lang", "en").commit();
        Intent intent = new Intent().putExtra("ItemId", "1002").putExtra("ItemType", "movie");
        VodInfoActivity vod = Robolectric.buildActivity(VodInfoActivity.class, intent).setup().get();
        // currentTitle becomes "Ember Run" once item 1002 has loaded; only then is the download
        // helper read from the activity.
        TestUtil.waitFor(() -> "Ember Run".equals(DownloadTest.field(vod, "currentTitle")));
        DownloadHelper helper = (DownloadHelper) DownloadTest.field(vod, "downloadHelper");
        // Prefetched source, referer, user agent and subtitles, so the sheet builds its choices
        // from these; the list order here sets the picker's row order.
        helper.setPreFetchedData("VixSrc", base + "media/m1002/master.m3u8", base + "drama/", "TestAgent/1.0", Arrays.asList(
                new SubtitleInfo("en", "English", base + "media/subs/m1002.en.vtt", "VixSrc"),
                new SubtitleInfo("fr", "French", base + "media/subs/m1002.fr.srt", "VixSrc")));
        vod.findViewById(R.id.btn_download).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) sheet.findViewById(R.id.sheet_server_container)).getChildAt(0).performClick();
        ViewFlipper flipper = sheet.findViewById(R.id.sheet_view_flipper);
        TestUtil.waitFor(() -> flipper.getDisplayedChild() == 2);
        TextView choice = sheet.findViewById(R.id.sheet_subtitle_choice_text);
        assertEquals("English", choice.getText().toString());

        sheet.findViewById(R.id.sheet_subtitle_selection_row).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(vod.getString(R.string.download_select_subtitles),
                ((TextView) picker.findViewById(R.id.dialog_title)).getText().toString());
        ListView list = picker.findViewById(R.id.dialog_listview);
        // Four rows: all, none, English, French, in that order.
        TestUtil.waitFor(() -> list.getChildCount() == 4);
        assertEquals(vod.getString(R.string.download_subtitle_all) + "\n" + vod.getString(R.string.download_subtitle_none)
                + "\nEnglish\nFrench\n", TestUtil.texts(list));
        // Row 2 is English, the default, so only it shows the checkmark.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.item_checkmark).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.item_checkmark).getVisibility());

        // Clicking row 3 (French) closes the picker and shows "French" on the sheet.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertFalse(picker.isShowing());
        assertEquals("French", choice.getText().toString());
    }
}
