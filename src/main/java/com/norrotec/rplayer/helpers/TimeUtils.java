/*
 * Turns a match start time in UTC ISO form into a display status and schedules WorkManager
 * reminders around it. Both methods parse the same pattern, with millisecond precision and a
 * literal Z, and both treat the two hours after kick-off as the live window.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.sports.MatchNotificationWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class TimeUtils {

    public static String getDynamicMatchStatus(String matchTimeStr) {
        if (matchTimeStr == null || matchTimeStr.trim().isEmpty()) {
            return "TBD";
        }

        // Newlines are removed and whitespace runs collapsed so stray formatting in the source
        // text does not break parsing.
        String cleanStr = matchTimeStr.replace("\n", "").replaceAll("\\s+", " ").trim();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date matchDate = sdf.parse(cleanStr);

            if (matchDate != null) {
                long matchTimeMillis = matchDate.getTime();
                long currentTimeMillis = System.currentTimeMillis();
                long differenceMillis = currentTimeMillis - matchTimeMillis;

                if (differenceMillis < 0) {
                    // This formatter has no time zone set, so a future start is shown in the
                    // device's default zone, for example 08:30 PM.
                    SimpleDateFormat localFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
                    return localFormatter.format(matchDate);
                } else if (differenceMillis >= 0 && differenceMillis < (2 * 60 * 60 * 1000)) {
                    return "LIVE";
                } else {
                    return "ENDED";
                }
            }
            return "TBD";
        } catch (Exception e) {
            // Text that doesn't match the pattern is shown as given, after whitespace cleanup,
            // rather than as TBD.
            return cleanStr;
        }
    }

    public static void scheduleMatchNotification(
            Context context,
            String matchId,
            String matchTitle,
            String matchTimeStr,
            ArrayList<String> mappedChannels,
            String leagueName) {

        // Nothing is scheduled without a usable time or at least one channel; unlike the status
        // method, the time string is not trimmed first.
        if (matchTimeStr == null || matchTimeStr.isEmpty() || matchTimeStr.equals("TBD") || mappedChannels == null || mappedChannels.isEmpty()) return;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date matchDate = sdf.parse(matchTimeStr);
            if (matchDate == null) return;

            long matchTimeMillis = matchDate.getTime();
            long currentTimeMillis = System.currentTimeMillis();

            // More than two hours after the start the match is over and nothing is scheduled.
            if (currentTimeMillis > matchTimeMillis + (2 * 60 * 60 * 1000)) return;

            long delayUntilLiveMillis = matchTimeMillis - currentTimeMillis;

            String[] channelsArray = mappedChannels.toArray(new String[0]);

            // 1. Schedule the notification 15 minutes before the start
            long delayUntil15MinMillis = delayUntilLiveMillis - (15 * 60 * 1000);
            if (delayUntil15MinMillis > 0) {
                HashMap<String, Object> data15 = new HashMap<>();
                data15.put("matchId", matchId);
                data15.put("matchTitle", matchTitle);
                data15.put("type", "15_MIN");
                data15.put("mappedChannels", channelsArray);
                data15.put("leagueName", leagueName);

                Data inputData15 = new Data(data15);
                // Serializing the data throws if it exceeds WorkManager's size limit, so an
                // oversize payload reaches the catch before anything is enqueued.
                Data.toByteArrayInternal(inputData15);

                WorkRequest.Builder builder15 = new OneTimeWorkRequest.Builder(MatchNotificationWorker.class)
                        .setInitialDelay(delayUntil15MinMillis, TimeUnit.MILLISECONDS);
                builder15.setInputData(inputData15);
                OneTimeWorkRequest workRequest15 = (OneTimeWorkRequest) builder15.build();

                // A unique name per match with KEEP means calling this again for the same match
                // leaves an already pending request untouched instead of adding or rescheduling
                // one.
                WorkManager.getInstance(context).enqueueUniqueWork("match_15_" + matchId, ExistingWorkPolicy.KEEP, workRequest15);
            }

            // 2. Schedule the LIVE notification
            if (delayUntilLiveMillis > 0) {
                HashMap<String, Object> dataLive = new HashMap<>();
                dataLive.put("matchId", matchId);
                dataLive.put("matchTitle", matchTitle);
                dataLive.put("type", "LIVE");
                dataLive.put("mappedChannels", channelsArray);
                dataLive.put("leagueName", leagueName);

                Data inputDataLive = new Data(dataLive);
                Data.toByteArrayInternal(inputDataLive);

                WorkRequest.Builder builderLive = new OneTimeWorkRequest.Builder(MatchNotificationWorker.class)
                        .setInitialDelay(delayUntilLiveMillis, TimeUnit.MILLISECONDS);
                builderLive.setInputData(inputDataLive);
                OneTimeWorkRequest workRequestLive = (OneTimeWorkRequest) builderLive.build();

                WorkManager.getInstance(context).enqueueUniqueWork("match_live_" + matchId, ExistingWorkPolicy.KEEP, workRequestLive);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
