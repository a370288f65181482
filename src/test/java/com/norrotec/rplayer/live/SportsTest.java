/*
 * Robolectric tests of the sports screen: SportsFragment is hosted in a bare activity and its
 * league and match rows are read after loading; tapping a match opens the player or a channel
 * choice; match reminders are scheduled through WorkManager; and MatchNotificationWorker posts a
 * notification whose tap opens the match. The tall screen qualifier lets every league and match
 * row be laid out, because findViewHolderForAdapterPosition returns null for rows that are not
 * laid out. Match ids contain today's date, so TODAY is used to build the unique work names.
 */
package com.norrotec.rplayer.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.TestUtil;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.sports.MatchNotificationWorker;
import com.norrotec.rplayer.sports.SportsFragment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** D5, D6: today's matches by league with their status, a match opening its channels, and match reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SportsTest {

    /**
     * Computed once when the class loads, as an eight-digit year-month-day string.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    @BeforeClass
    public static void startServer() {
        TestUtil.server();
    }

    @Before
    public void freshChannelsAndWorkManager() throws Exception {
        PlaylistManager.getInstance().invalidateCache();
        // WorkManager keeps its first application in a static; each test starts it again on its own one.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            // getDeclaredField throws NoSuchFieldException if either field name is absent, which
            // fails setup for every test.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * commitNow attaches the fragment at once so its views exist; the test then waits for the
     * lottie1 loading animation to be hidden, which it treats as the end of loading.
     */
    static AppCompatActivity showSports() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SportsFragment fragment = new SportsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TestUtil.waitFor(() -> host.findViewById(R.id.lottie1).getVisibility() == View.GONE);
        return host;
    }

    /** The match row of a league row, both laid out. */
    static View match(AppCompatActivity host, int league, int match) {
        RecyclerView leagues = host.findViewById(R.id.recycler_view);
        RecyclerView matches = leagues.findViewHolderForAdapterPosition(league).itemView.findViewById(R.id.rv_matches);
        return matches.findViewHolderForAdapterPosition(match).itemView;
    }

    static String status(View row) {
        return ((TextView) row.findViewById(R.id.tv_result)).getText().toString();
    }

    /**
     * Null means no work was ever enqueued under that unique name, which the reminder test uses as
     * "not scheduled".
     */
    static WorkInfo.State work(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    @Test
    public void matchesShowByLeagueWithTheirStatusAndOneChannelPlaysAtOnce() {
        AppCompatActivity host = showSports();
        RecyclerView leagues = host.findViewById(R.id.recycler_view);
        assertEquals(3, leagues.getAdapter().getItemCount());
        // The joined text is also the assertion message, so a failure shows what the page held.
        String page = TestUtil.texts(leagues);
        assertTrue(page, page.contains("Coastal League") && page.contains("Highland Cup") && page.contains("Metro Basketball"));

        View ended = match(host, 0, 0);
        assertEquals("Northport Rovers", ((TextView) ended.findViewById(R.id.tv_home_name)).getText().toString());
        assertEquals("ENDED", status(ended));
        // Ended matches are grey and live ones green.
        assertEquals(Color.parseColor("#888888"), ((TextView) ended.findViewById(R.id.tv_result)).getCurrentTextColor());
        View live = match(host, 0, 1);
        assertEquals("LIVE", status(live));
        assertEquals(Color.parseColor("#4CAF50"), ((TextView) live.findViewById(R.id.tv_result)).getCurrentTextColor());
        // For example "07:30 PM".
        assertTrue(status(match(host, 1, 1)).matches("\\d\\d:\\d\\d [AP]M")); // upcoming: its local kick-off time

        match(host, 1, 0).performClick(); // Granite City - Saltmarsh FC, on Goalline HD only
        // Starting the player may lag the click, so the test waits for the intent, then reads the
        // title, media type and first URL extras.
        TestUtil.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(ReeznPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("Goalline HD", player.getStringExtra("Title"));
        assertEquals("LiveHls", player.getStringExtra("MediaType"));
        assertTrue(player.getStringArrayListExtra("MediaUrls").get(0).endsWith("/live/lc203/master.m3u8"));
    }

    @Test
    public void aMatchOnSeveralChannelsOffersAChoice() {
        AppCompatActivity host = showSports();
        match(host, 0, 1).performClick(); // Redcliff United - Ashford Town, on Arena One and Arena Two
        // The choice dialog may appear before its list is inflated, so the test waits for both,
        // then for both channel rows.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerChannels) != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        RecyclerView channels = choice.findViewById(R.id.recyclerChannels);
        TestUtil.waitFor(() -> channels.getChildCount() == 2);
        assertEquals("Arena One\nArena Two\n", TestUtil.texts(channels));
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestUtil.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals("Arena Two", shadowOf(host).getNextStartedActivity().getStringExtra("Title"));
        // Picking a channel also closes the choice dialog.
        assertTrue(!choice.isShowing());
    }

    @Test
    public void remindersAreScheduledForComingMatchesOnlyAndOnlyWhenTurnedOn() throws Exception {
        // commit() writes synchronously, so the fragment reads the switch as off.
        app().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putBoolean("sports_notifications", false).commit();
        showSports();
        assertEquals(null, work("match_live_m" + TODAY + "-4"));

        app().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().putBoolean("sports_notifications", true).commit();
        showSports();
        // An upcoming match gets two unique works, one named with the 15-minute prefix and one
        // with the live prefix; live and ended matches get neither.
        assertEquals(WorkInfo.State.ENQUEUED, work("match_15_m" + TODAY + "-4"));   // kicks off in 90 minutes
        assertEquals(WorkInfo.State.ENQUEUED, work("match_live_m" + TODAY + "-4"));
        assertEquals(null, work("match_live_m" + TODAY + "-2"));                    // already live
        assertEquals(null, work("match_15_m" + TODAY + "-1"));                      // ended
    }

    @Test
    public void aReminderNotifiesAndItsTapOpensTheMatch() {
        // Flags MainActivity reads when it starts from the notification tap; with them set the
        // test expects it to go on to the player.
        app().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putBoolean("skipped_login", true).putBoolean("device_prompt_shown", true).commit();
        // The same inputs a scheduled reminder carries: match id and title, the 15-minute type,
        // the mapped channel ids and the league.
        Data input = new Data.Builder().putString("matchId", "m1").putString("matchTitle", "Granite City vs Saltmarsh FC")
                .putString("type", "15_MIN").putStringArray("mappedChannels", new String[]{"lc203"})
                .putString("leagueName", "Highland Cup").build();
        // Built directly with an inline executor and run synchronously, so the notification is
        // posted before the assertions.
        new MatchNotificationWorker(app(), new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.match_15_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // The text joins the match title and the league with " · ".
        assertEquals("Granite City vs Saltmarsh FC · Highland Cup", notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent targets MainActivity; starting MainActivity with it must lead to the
        // player on Goalline HD, the channel lc203 mapped above.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestUtil.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && ReeznPlayer.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        assertEquals("Goalline HD", shadowOf(main).getNextStartedActivity().getStringExtra("Title"));
        assertNotNull(notification.contentIntent);
    }
}
