/*
 * One object stands in for many single-method callback interfaces used by player, storage,
 * media-routing, Firebase and screen code. Each instance pairs a target with a kind number, and
 * every interface method casts the target to the type that method expects and passes its arguments
 * on. Methods that switch on kind use it to choose among several targets or handlers, while the
 * others ignore it. The creator must pair each target with the method that will actually be
 * invoked, because a mismatched type only shows up at call time as a ClassCastException.
 */
package unnamed;

import android.content.ClipData;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.android.AndroidAppCheckTokenProvider;
import com.google.firebase.database.android.AndroidAuthTokenProvider;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.norrotec.rplayer.features.actor.ActorPageActivity;
import com.norrotec.rplayer.features.auth.ForgotPasswordActivity;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.features.mainfragments.FragmentMylist;
import com.norrotec.rplayer.features.player.PlayerPreferencesFragment;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.Channel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import noxid.fox.sckit.VMPPBridge;

// Shared callback; "kind" selects which wrapped target an interface method forwards to.
public final class DelegatingCallback implements PositionAdjuster, CodecScorer, ValueConsumer, ValueFunction, TrackAddedListener,
        PairEvent, ProgressListener, RoutesChangedListener, TabCallback, CriticalSection, Deferred.DeferredHandler, TrackInfoFactory,
        OnCompleteListener, ListenerEvent, CommitContentListener, PlayerPreferencesFragment.OptionAdapter.OnOptionClickListener,
        LiveTvAdapter.ChannelClickListener, com.ironsource.y, com.ironsource.mediationsdk.p.c, com.ironsource.o5 {
    /**
     * Switched on by a(w), accept, onPermissionResult, execute, handle, invoke and onOptionClick;
     * the other methods here do not read it themselves. The same number means different targets
     * depending on which interface method is called.
     */
    public final int kind;
    /**
     * Cast on every use, so its runtime type must match what the invoked method expects for this
     * kind.
     */
    public final Object target;

    public DelegatingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Ignores kind and always forwards to w4.b with the target cast to w4.
     */
    @Override
    public com.ironsource.m5 a(boolean mustAdhereToFullScreen) {
        return com.ironsource.w4.b((com.ironsource.w4) this.target, mustAdhereToFullScreen);
    }

    @Override
    public com.ironsource.v a(com.ironsource.w backgroundColor) {
        // Kinds 0, 1 and 2 forward to ej, kf and m5; any other kind, not only 3, falls through to
        // om.
        switch (this.kind) {
            case 0:
                return com.ironsource.ej.i((com.ironsource.ej) this.target, backgroundColor);
            case 1:
                return com.ironsource.kf.i((com.ironsource.kf) this.target, backgroundColor);
            case 2:
                return com.ironsource.m5.i((com.ironsource.m5) this.target, backgroundColor);
            default:
                return com.ironsource.om.i((com.ironsource.om) this.target, backgroundColor);
        }
    }

    @Override
    public void onPairResult(Object obj, Object obj2) {
        StringBuilderHelper.check(this.target);
        PairItem first = (PairItem) obj;
        PairItem second = (PairItem) obj2;
        throw null;
    }

    @Override
    public void a(String str) {
        // Ignores kind and forwards the string to un.b with the target cast to un.a.
        com.ironsource.un.a callback = (com.ironsource.un.a) this.target;
        com.ironsource.un.b(callback, str);
    }

    @Override
    public void accept(Object obj) {
        switch (this.kind) {
            // Kind 2 needs the stored Throwable to be an Exception, since it is cast to one before
            // being handed to the receiver's onError.
            case 2:
                Throwable th = (Throwable) this.target;
                ((ErrorReceiver) obj).onError((Exception) th);
                return;
            case 10:
                SubtitleReader reader = (SubtitleReader) this.target;
                TimedCues cues = (TimedCues) obj;
                // These getClass calls throw NullPointerException if the reader or its encoder is
                // null, before any sample is built.
                reader.getClass();
                long startTimeUs = cues.startTimeUs;
                reader.encoder.getClass();
                CueSample sample = new CueSample(startTimeUs, CueEncoder.encode(cues.cues, cues.durationUs));
                // Every sample is kept in samples, whether or not it is written right away.
                reader.samples.add(sample);
                long seekTimeUs = reader.seekTimeUs;
                // When seekTimeUs equals -9223372036854775807L the sample is written at once;
                // otherwise only cues starting at or after seekTimeUs are written. For example,
                // with seekTimeUs 5,000,000 a cue at 4,000,000 is only stored, while one at
                // 6,000,000 is stored and written.
                if (seekTimeUs == -9223372036854775807L || cues.startTimeUs >= seekTimeUs) {
                    reader.writeSample(sample);
                    return;
                }
                return;
            // Any kind other than 2 or 10 appends the cues to the target ItemListBuilder.
            default:
                ((ItemListBuilder) this.target).add((TimedCues) obj);
                return;
        }
    }

    /**
     * Ignores kind and hands this callback and the argument to VMPPBridge.invoke, returning
     * whatever that call returns.
     */
    @Override
    public Object apply(Object t) {
        return VMPPBridge.invoke(3439, new Object[]{this, t});
    }

    @Override
    public void onTrackAdded(BaseTrack track) {
        // The track must be a QueuedTrack. It is retained before being added to registry.tracks,
        // so the list holds a retained handle. The getClass call on the registry throws first if
        // the registry is null.
        TrackRegistry registry = (TrackRegistry) this.target;
        TrackHandle handle = (QueuedTrack) track;
        registry.getClass();
        handle.retain();
        registry.tracks.add(handle);
    }

    /**
     * Returns 1 only when all three checks pass: the codec's mime equals the format's mime or
     * CodecSelector.alternativeMimeType(format), isFormatSupported(format, false) holds, and
     * isCompatible(format) holds. Otherwise it returns 0. For example, a matching "video/avc"
     * codec that is not compatible scores 0.
     */
    @Override
    public int matches(Object obj) {
        TrackFormat format = (TrackFormat) this.target;
        CodecInfo codecInfo = (CodecInfo) obj;
        HashMap decoderCache = CodecSelector.decoderCache;
        codecInfo.getClass();
        String mimeType = format.mimeType;
        String codecMimeType = codecInfo.mimeType;
        boolean mimeMatches = false;
        // The alternative mime type is computed only when direct equality fails, because the or
        // short-circuits.
        if (codecMimeType.equals(mimeType) || codecMimeType.equals(CodecSelector.alternativeMimeType(format))) {
            mimeMatches = true;
        }
        return (!mimeMatches || !codecInfo.isFormatSupported(format, false) || !codecInfo.isCompatible(format)) ? 0 : 1;
    }

    @Override
    public void onPermissionResult(TabItem permissionRequest, int requestCode) {
        int i = this.kind;
        Object obj = this.target;
        // Kind 26 goes to the actor page and kind 28 to the home fragment, which expects a
        // String[] target; every other kind goes to FragmentMylist.
        switch (i) {
            case 26:
                ActorPageActivity.bindTab((ActorPageActivity) obj, permissionRequest, requestCode);
                return;
            case 28:
                FragmentHome.bindTab((String[]) obj, permissionRequest, requestCode);
                return;
            default:
                FragmentMylist.bindTab((FragmentMylist) obj, permissionRequest, requestCode);
                return;
        }
    }

    @Override
    public void onProgress(long total, long done, long step) {
        ProgressCallback callback = ((DownloadTask) this.target).progressListener;
        if (callback != null) {
            float f = -1.0f;
            // f stays -1 when total is -1 or 0, which keeps the division from running on a zero
            // total. Otherwise it is a percentage: total 200 and done 50 give 25.0.
            if (total != -1 && total != 0) {
                f = (((float) done) * 100.0f) / ((float) total);
            }
            ProgressReporter reporter = (ProgressReporter) callback;
            reporter.reportProgress(total, done, f);
        }
    }

    @Override
    public Object execute() {
        switch (this.kind) {
            // Kind 16 computes the cutoff as clock time minus config.cleanupAgeMs, for example
            // 10,000 − 3,000 = 7,000. A StoreCallback built with that cutoff runs in a
            // transaction, and its Integer result is returned.
            case 16:
                SqliteEventStore store = (SqliteEventStore) ((EventStorage) this.target);
                long cutoff = ((TimeSource) store.clock).getTime() - store.config.cleanupAgeMs;
                return ((Integer) store.inTransaction(new StoreCallback(store, 1, cutoff))).intValue();
            // Kind 17 runs a StoreAction in a transaction on the scheduler's store and returns
            // null.
            case 17:
                SqliteEventStore pendingStore = (SqliteEventStore) ((UploadScheduler) this.target).store;
                pendingStore.getClass();
                pendingStore.inTransaction(new StoreAction(pendingStore, 0));
                return null;
            // Kind 18 reads every row of log_event_dropped through a CursorCallback that fills
            // hashMap, inside its own database transaction.
            case 18:
                SqliteEventStore metricsStore = (SqliteEventStore) ((MetricsStore) this.target);
                metricsStore.getClass();
                int defaultCount = DroppedEventMetrics.DEFAULT_COUNT;
                MetricsFactory metricsFactory = new MetricsFactory(13);
                HashMap hashMap = new HashMap();
                SQLiteDatabase database = metricsStore.getDatabase();
                database.beginTransaction();
                try {
                    DroppedEventMetrics metrics = (DroppedEventMetrics) SqliteEventStore.withCursor(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]), new CursorCallback(metricsStore, 7, hashMap, metricsFactory));
                    // The transaction is marked successful only after withCursor returns.
                    // endTransaction in the finally block always closes it, so an exception thrown
                    // by the query leaves it unmarked and SQLite rolls it back.
                    database.setTransactionSuccessful();
                    return metrics;
                } finally {
                    database.endTransaction();
                }
            // Any other kind schedules each TransportTarget returned by the StoreQuery(6)
            // transaction, with arguments 1 and false, and returns null.
            default:
                PendingWorkScheduler workScheduler = (PendingWorkScheduler) this.target;
                SqliteEventStore contextStore = (SqliteEventStore) workScheduler.store;
                contextStore.getClass();
                for (TransportTarget transportTarget : (Iterable<TransportTarget>) contextStore.inTransaction(new StoreQuery(6))) {
                    ((WorkScheduler) workScheduler.scheduler).schedule(transportTarget, 1, false);
                }
                return null;
        }
    }

    /**
     * Converts microseconds to a sample count as sampleRate × positionUs / 1,000,000, then passes
     * it to MathUtil.constrainValue with bounds 0 and totalSamples − 1. For example, 44,100 Hz at
     * 2,000,000 µs gives 88,200 before bounding.
     */
    @Override
    public long adjustPosition(long positionUs) {
        StreamInfo streamInfo = (StreamInfo) this.target;
        return MathUtil.constrainValue((streamInfo.sampleRate * positionUs) / 1000000, 0L, streamInfo.totalSamples - 1);
    }

    /**
     * Builds one TrackCandidate per index of the group, pairing index i with formatSupport[i].
     * formatSupport therefore needs at least trackGroup.length entries, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public PackedItemList createTracks(int rendererIndex, TrackGroup trackGroup, int[] formatSupport) {
        SelectorParameters parameters = (SelectorParameters) this.target;
        ScoreOrdering ordering = TrackSelectorSupport.FORMAT_ORDERING;
        ItemListBuilder builder = ItemList.builder();
        for (int index = 0; index < trackGroup.length; index++) {
            builder.add(new TrackCandidate(rendererIndex, trackGroup, index, parameters, formatSupport[index]));
        }
        return builder.build();
    }

    /**
     * Ignores kind and passes the target and all three arguments on unchanged.
     */
    @Override
    public void onRoutesChanged(RouteController router, RouteDescriptor selector, Collection routes) {
        androidx.mediarouter.media.g.h((androidx.mediarouter.media.g) this.target, router, selector, routes);
    }

    @Override
    public void handle(Provider provider) {
        Object obj = this.target;
        // Kind 24 goes to the app-check provider; every other kind goes to the auth token
        // provider.
        switch (this.kind) {
            case 24:
                AndroidAppCheckTokenProvider.d((AndroidAppCheckTokenProvider) obj, provider);
                return;
            default:
                AndroidAuthTokenProvider.a((AndroidAuthTokenProvider) obj, provider);
                return;
        }
    }

    /**
     * Builds a content payload from the input content and offers it to the target view. It returns
     * false if the permission request throws or if performReceiveContent returns a non-null
     * result, and true otherwise.
     */
    public boolean onCommitContent(CompatWrapper inputContentInfoCompat, int flags, Bundle opts) {
        View view = (View) this.target;
        boolean isFlagSet = true;
        // Only on API 25 and above, with bit 1 of flags set, is permission requested and the
        // content info attached; a failed request returns false before anything is delivered.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
            try {
                ((InputContentInfoImpl) inputContentInfoCompat.impl).requestPermission();
            } catch (Exception e) {
                return false;
            }
            Parcelable contentInfo = (Parcelable) ((InputContentInfoImpl) inputContentInfoCompat.impl).getInputContentInfo();
            // The caller's bundle is copied, so the extra added next is not written into it; a
            // null bundle is replaced by a fresh one. Below API 25 or without bit 1, opts is
            // passed on as given and may still be null.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        // The ClipData carries the description and content Uri, the payload is built with source
        // 2, and the link Uri and extras are attached before building.
        ClipData clipData = new ClipData(((InputContentInfoImpl) inputContentInfoCompat.impl).getDescription(), new ClipData.Item(((InputContentInfoImpl) inputContentInfoCompat.impl).getContentUri()));
        CompatWrapper payload = new CompatWrapper(clipData, 2);
        Uri linkUri = ((InputContentInfoImpl) inputContentInfoCompat.impl).getLinkUri();
        ((ContentInfoBuilder) payload.impl).setLinkUri(linkUri);
        ((ContentInfoBuilder) payload.impl).setExtras(opts);
        if (ViewSupport.performReceiveContent(view, ((ContentInfoBuilder) payload.impl).build()) != null) {
            isFlagSet = false;
        }
        return isFlagSet;
    }

    @Override
    public void invoke(Object listener) {
        // Kinds 0–6 report selection parameters, metadata info, a cue list, the owner's metadata,
        // metadata, a cue group and device info. Any other kind reports a VideoSize.
        switch (this.kind) {
            case 0:
                TrackSelectionParams params = (TrackSelectionParams) this.target;
                ((PlayerListener) listener).onTrackSelectionParametersChanged(params);
                return;
            case 1:
                MediaMetadataInfo metadataInfo = (MediaMetadataInfo) this.target;
                ((PlayerListener) listener).onMediaMetadataChanged(metadataInfo);
                return;
            case 2:
                List list = (List) this.target;
                ((PlayerListener) listener).onCues(list);
                return;
            // Kind 3 reads component.owner.mediaMetadata when the listener is invoked, not when
            // this callback was built.
            case 3:
                PlayerComponent component = (PlayerComponent) this.target;
                ((PlayerListener) listener).onMediaMetadataChanged(component.owner.mediaMetadata);
                return;
            case 4:
                MetadataInfo metadata = (MetadataInfo) this.target;
                ((PlayerListener) listener).onMetadata(metadata);
                return;
            case 5:
                CueGroup cueGroup = (CueGroup) this.target;
                ((PlayerListener) listener).onCues(cueGroup);
                return;
            case 6:
                DeviceInfo deviceInfo = (DeviceInfo) this.target;
                ((PlayerListener) listener).onDeviceInfoChanged(deviceInfo);
                return;
            default:
                VideoSize videoSize = (VideoSize) this.target;
                ((PlayerListener) listener).onVideoSizeChanged(videoSize);
                return;
        }
    }

    @Override
    public void onComplete(Task task) {
        ForgotPasswordActivity.onPasswordResetComplete((ForgotPasswordActivity) this.target, task);
    }

    @Override
    public void onOptionClick(int position) {
        // Kind 0 treats the click as a quality choice; every other kind treats it as a server
        // choice.
        int i = this.kind;
        PlayerPreferencesFragment playerPreferencesFragment = (PlayerPreferencesFragment) this.target;
        switch (i) {
            case 0:
                PlayerPreferencesFragment.onQualityItemSelected(playerPreferencesFragment, position);
                return;
            default:
                PlayerPreferencesFragment.onServerItemSelected(playerPreferencesFragment, position);
                return;
        }
    }

    @Override
    public void onPlayChannel(Channel channel) {
        ReeznPlayer.onEmbeddedChannelLoaded((ReeznPlayer) this.target, channel);
    }
}
