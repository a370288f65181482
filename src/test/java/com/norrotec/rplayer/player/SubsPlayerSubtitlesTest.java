/*
 * Plays catalogue movies in ReeznPlayer against the stub server and checks subtitles end to end.
 * This covers which sources and language the stored settings choose, the rows of the audio and
 * subtitles panel, import by address or by file, caption style, and the sync dialog's manual
 * offset and automatic alignment. play stores the settings before the activity is built. The tests
 * then read results through the activity's PlayerSubtitleViewModel, and read the offset applied to
 * playback from a field of the player controller.
 */
package com.norrotec.rplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.features.player.PlayerSubtitleViewModel;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** C3 and C4: subtitles in the player (sources, default language, the list, import, style) and their sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SubsPlayerSubtitlesTest {

    private ActivityController<ReeznPlayer> controller;

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens a movie of the catalogue in the player with the given subtitle settings. */
    ReeznPlayer play(String id, String language, boolean subdl) {
        // The language is stored as a code such as fr and is checked later by its name; the SubDL
        // key is stored only when SubDL is on, and colour, size and font feed the caption style
        // checks.
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("has_seen_player_tutorial", true).putString("default_subtitle_lang", language)
                .putBoolean("enable_subdl", subdl).putString("subdl_api_key", subdl ? "sdl-key-42" : "")
                .putString("subtitle_color", "#FFFF00").putFloat("subtitle_size", 0.08f)
                .putBoolean("custom_subtitle_font", false).commit();
        Intent intent = new Intent(context, ReeznPlayer.class).putExtra("ItemId", id).putExtra("ItemType", "movie");
        controller = Robolectric.buildActivity(ReeznPlayer.class, intent).setup();
        return controller.get();
    }

    static PlayerSubtitleViewModel subtitles(ReeznPlayer player) {
        // A provider scoped to the player returns the ViewModel instance the player already holds
        // while the activity is alive.
        return new ViewModelProvider(player).get(PlayerSubtitleViewModel.class);
    }

    /** Opens the audio and subtitles panel and returns its subtitle rows once they show. */
    public static List<String> openPanel(ReeznPlayer player) {
        player.findViewById(R.id.BtnSubtitleSound).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = player.findViewById(R.id.recycler_subtitles);
        // Waits until every adapter item has a bound child, so the names read cover the whole list
        // rather than a partly bound one.
        TestUtil.waitFor(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_track_name)).getText().toString());
        }
        return names;
    }

    public static void clickRow(ReeznPlayer player, String name) {
        RecyclerView list = player.findViewById(R.id.recycler_subtitles);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row with that name is clicked, and then pending main-thread work runs so the
            // ViewModel reflects the choice.
            if (name.equals(((TextView) row.findViewById(R.id.text_track_name)).getText().toString())) row.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    static int count(PlayerSubtitleViewModel vm, String source) {
        int n = 0;
        // Null before any source has answered, and the count is then 0.
        if (vm.getAvailableSubtitles().getValue() != null) {
            for (SubtitleInfo info : vm.getAvailableSubtitles().getValue()) if (source.equals(info.source)) n++;
        }
        return n;
    }

    static void waitForToast(String text) {
        TestUtil.waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void subtitlesComeFromTheSourcesInTheDefaultLanguageAndAreChosenFromTheListAndStyled() {
        ReeznPlayer player = play("1001", "fr", true);
        PlayerSubtitleViewModel vm = subtitles(player);
        // Three OpenSubtitles and two SubDL entries mean both sources answered; the default fr
        // then resolves to French, taken from OpenSubtitles as SRT.
        TestUtil.waitFor(() -> count(vm, "OpenSubtitles") == 3 && count(vm, "SubDL") == 2);
        assertEquals("French", vm.getSelectedLanguage().getValue());
        assertEquals("OpenSubtitles", vm.getSubtitleSource().getValue());
        assertEquals("SRT", vm.getSubtitleFormat().getValue());
        waitForToast("Subtitles: French");

        // The rows follow the order in which the sources answered.
        List<String> rows = openPanel(player);
        // The Off row comes first, ahead of every language.
        assertEquals("Off", rows.get(0));
        assertTrue(rows.containsAll(List.of("English", "French", "Spanish", "Arabic")));
        clickRow(player, "Arabic");
        assertEquals("Arabic", vm.getSelectedLanguage().getValue());
        // Choosing the Arabic row switches the selected source to SubDL.
        assertEquals("SubDL", vm.getSubtitleSource().getValue());
        clickRow(player, "Off");
        assertEquals(Boolean.FALSE, vm.getSubtitlesEnabled().getValue());

        PlayerView view = player.findViewById(R.id.player_view);
        CaptionStyleCompat style = ReflectionHelpers.getField(view.getSubtitleView(), "style");
        // "#FFFF00" with full alpha gives 0xFFFFFF00; with the custom font off the typeface stays
        // Typeface.DEFAULT, and 0.08 is the stored size fraction.
        assertEquals(0xFFFFFF00, style.foregroundColor);
        assertEquals(Typeface.DEFAULT, style.typeface);
        assertEquals(0.08f, (float) ReflectionHelpers.getField(view.getSubtitleView(), "defaultTextSize"), 0.0001f);
    }

    @Test
    public void aFileOrAddressThatIsNoSubtitleIsRefusedAndAnImportedFileIsChosen() throws Exception {
        ReeznPlayer player = play("1002", "de", false);
        PlayerSubtitleViewModel vm = subtitles(player);
        // subdl is false, so only OpenSubtitles entries are expected.
        TestUtil.waitFor(() -> count(vm, "OpenSubtitles") == 3);
        // None of them is German, so none is turned on.
        assertNotEquals(Boolean.TRUE, vm.getSubtitlesEnabled().getValue());
        // Kept so the test can show that the refused import adds nothing and the file import adds
        // exactly one entry.
        int before = vm.getAvailableSubtitles().getValue().size();

        openPanel(player);
        player.findViewById(R.id.btn_import_subtitle).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's address field gets a stub search URL whose answer is not a subtitle file.
        SubsSourcesTest.find(dialog.getWindow().getDecorView(), EditText.class)
                .setText(TestUtil.server().baseUrl() + "opensubtitles/search/imdbid-9001002");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Error: Not a subtitle file");
        assertEquals(before, vm.getAvailableSubtitles().getValue().size());

        File file = new File(player.getCacheDir(), "my.srt");
        try (FileWriter out = new FileWriter(file)) {
            out.write("1\n00:00:01,000 --> 00:00:03,000\nHello\n\n2\n00:00:04,000 --> 00:00:06,000\nAgain\n");
        }
        player.findViewById(R.id.btn_import_subtitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button starts a content picker for a result, and the looper must run before
        // that request can be read.
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returns the file's URI as the picker's result, as if my.srt had been chosen.
        shadowOf(player).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast(player.getString(R.string.toast_subtitle_set));
        // The imported file is listed as Local File followed by its name.
        assertEquals("Local File (my.srt)", vm.getSelectedLanguage().getValue());
        assertEquals(before + 1, vm.getAvailableSubtitles().getValue().size());

        // Two cues are too few to sync against the others.
        openPanel(player);
        player.findViewById(R.id.btn_open_sync_settings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linear_subtitlesync).performClick();
        waitForToast("Error: Target file too short for reliable sync.");
        // The failed sync leaves the offset at 0.
        assertEquals(0L, (long) vm.getSubtitleOffset().getValue());
    }

    @Test
    public void theOffsetMovesByHandAndAutoSyncAlignsALateSubtitleWithTheOthers() {
        // Arabic is the default with SubDL on, and the wait makes sure Arabic is selected and the
        // OpenSubtitles entries are in before the dialog opens.
        ReeznPlayer player = play("1003", "ar", true);
        PlayerSubtitleViewModel vm = subtitles(player);
        TestUtil.waitFor(() -> "Arabic".equals(vm.getSelectedLanguage().getValue()) && count(vm, "OpenSubtitles") == 3);
        openPanel(player);
        player.findViewById(R.id.btn_open_sync_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView offset = dialog.findViewById(R.id.dialog_textview_manual_offset);
        dialog.findViewById(R.id.dialog_btn_sync_plus).performClick();
        dialog.findViewById(R.id.dialog_btn_sync_plus).performClick();
        // Two plus clicks give +2.0 s, so each click adds 1.0 s; a long click on minus then takes
        // off 0.5 s, giving +1.5 s, which the controller holds as 1500 ms.
        assertEquals("+2.0 s", offset.getText().toString());
        dialog.findViewById(R.id.dialog_btn_sync_minus).performLongClick();
        assertEquals("+1.5 s", offset.getText().toString());
        assertEquals(1500L, (long) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "playerController"), "subtitleOffsetMs"));
        dialog.findViewById(R.id.dialog_btn_sync_reset).performClick();
        // Reset brings the dialog's result text back to the synced string.
        assertEquals(player.getString(R.string.synced), ((TextView) dialog.findViewById(R.id.dialog_textview_fix_result)).getText().toString());

        // SubDL's Arabic file runs 2.5 s late against the OpenSubtitles English one.
        dialog.findViewById(R.id.dialog_linear_subtitlesync).performClick();
        waitForToast(player.getString(R.string.subtitle_fixed));
        // An offset of -2500 ms shows the late cues 2.5 s earlier; the ViewModel, the dialog label
        // and the controller must all agree on it.
        assertEquals(-2500L, (long) vm.getSubtitleOffset().getValue());
        assertEquals("-2.5 s", offset.getText().toString());
        assertEquals(-2500L, (long) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "playerController"), "subtitleOffsetMs"));
    }
}
