package com.norrotec.rplayer.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the player in live mode with no channel chosen; the player then loads the channel list
 * and resumes the last channel watched.
 */
public class LiveTvLauncher {

    private LiveTvLauncher() {}

    /**
     * masterUrl may be null; the player then uses its own channel list address.
     */
    public static void launch(Context context, String masterUrl) {
        if (context == null) return;
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "LiveHls");
        if (masterUrl != null) {
            intent.putExtra("MasterUrl", masterUrl);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Sources take precedence over raw URLs. Raw URLs are labelled with the channel name and a
     * 1-based index: a channel "News" with two URLs gets "News 1" and "News 2".
     */
    public static void addStreams(Channel channel, List<String> urls, List<String> labels) {
        if (channel.getSources() != null && !channel.getSources().isEmpty()) {
            for (Channel.Source source : channel.getSources()) {
                urls.add(source.getUrl());
                labels.add(source.getLabel());
            }
        } else if (channel.getUrls() != null) {
            for (int i = 0; i < channel.getUrls().size(); i++) {
                urls.add(channel.getUrls().get(i));
                labels.add(channel.getName() + " " + (i + 1));
            }
        }
    }

    /**
     * The player intent for one channel, as the channel list builds it: its sources (or its plain
     * urls, labelled by number), headers and keys.
     */
    public static Intent channelIntent(Context context, Channel channel, String logo, String masterUrl, String categoryName) {
        ArrayList<String> mediaUrls = new ArrayList<>();
        ArrayList<String> mediaLabels = new ArrayList<>();
        addStreams(channel, mediaUrls, mediaLabels);
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "LiveHls");
        intent.putExtra("Title", channel.getName());
        intent.putExtra("Logo", logo);
        intent.putStringArrayListExtra("MediaUrls", mediaUrls);
        intent.putStringArrayListExtra("MediaLabels", mediaLabels);
        intent.putExtra("ChannelId", channel.getCustomId());
        intent.putExtra("ChannelOrigin", channel.getOrigin());
        intent.putExtra("isChannelAdult", channel.isAdult());
        intent.putExtra("MasterUrl", masterUrl);
        intent.putExtra("CategoryName", categoryName);
        intent.putExtra("Referer", channel.getReferer());
        intent.putExtra("UserAgent", channel.getUserAgent());
        intent.putExtra("ClearKeyId", channel.getClearKeyId());
        intent.putExtra("ClearKeyVal", channel.getClearKeyVal());
        return intent;
    }
}
