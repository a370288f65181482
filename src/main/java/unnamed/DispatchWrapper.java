/*
 * One object that serves many callback interfaces: the int kind picks a branch in methods that
 * switch on it, and the untyped target holds the object that each method casts and works on. Its
 * behaviour groups into measurement sessions and log routing (checkForeground, onSessionUpdate,
 * startSession, zza), a media queue cache kept in step with queue change messages, seek bar
 * handling, a consent map held in an EnumMap, view inset and swipe handling, stream-to-file
 * copying, and remote service calls that complete a TaskCompletionSource. The kind and target are
 * fixed at construction and every method reads them, so an instance should only get calls whose
 * casts match its target. A mismatch fails with a ClassCastException at the first cast.
 */
package unnamed;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;
import com.google.android.gms.internal.cast.zza;
import com.google.android.gms.internal.cast.zzc;
import com.google.android.gms.internal.cast.zzcr;
import com.google.android.gms.internal.cast.zzdo;
import com.google.android.gms.internal.cast.zzdt;
import com.google.android.gms.internal.measurement.zzr;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import noxid.fox.sckit.VMPPBridge;

/**
 * The constructor chosen sets kind and target together; methods without a switch ignore kind and
 * trust that target already has the type they cast to.
 */
public final class DispatchWrapper implements FileEncoder, ByteArrayConverter, RemoteCall, OnCompleteListener, zzr, AnalyticsEventListener, DismissAction, InsetsListener, RelativePaddingListener, HostCallback {
   /**
    * Read by the switches: 13 in checkForeground, 15 in onComplete, 25 in onApplyInsets, 4 and 19
    * in toString, 14 and 16 in accept; any other value takes each switch's default branch.
    */
   public int kind;
   /**
    * Delegate whose runtime type depends on kind, e.g. an EnumMap keyed by ConsentType for kind
    * 19, a MediaClient for kind 13, a CountDownLatch for the default onComplete path.
    */
   public Object target;

   /**
    * Kind 2 with a BoundHandler built around this instance, so the handler can call back into the
    * wrapper.
    */
   public DispatchWrapper() {
      this.kind = 2;
      this.target = new BoundHandler(this);
   }

   /**
    * For kind 13 it fans a status update out to the media client's listeners; for other kinds it
    * treats target as a MeasurementHost and may start a session.
    */
   public final void checkForeground() {
      switch (this.kind) {
         case 13:
            // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners that add or remove
            // listeners during the callback do not disturb the loop.
            for (StatusListener listener : (CopyOnWriteArrayList<StatusListener>) ((MediaClient) this.target).statusListeners) {
               listener.onStatusUpdated();
            }

            for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
               MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
               // Only adapters of kind 0 wrap a StatusRefresher; adapters of other kinds are
               // skipped here.
               if (adapter.kind == 0) {
                  ((StatusRefresher) adapter.target).refresh();
               }
            }
            return;
         default: {
            MeasurementHost host = (MeasurementHost) this.target;
            // Must run on the measurement worker thread; the host checks this before any tracker
            // state is read.
            host.checkOnWorkerThread();
            MeasurementService service = (MeasurementService) host.service;
            SessionTracker tracker = service.sessionTracker;
            MeasurementService.requireTrackerInitialized(tracker);
            service.clock.getClass();
            // The session counts as timed out relative to the current wall-clock time, not a
            // caller-supplied timestamp as in onSessionUpdate.
            if (tracker.isSessionTimedOut(System.currentTimeMillis())) {
               SessionTracker currentTracker = service.sessionTracker;
               MeasurementService.requireTrackerInitialized(currentTracker);
               // The flag is set before the foreground check, so a background process still leaves
               // a pending start that the next onSessionUpdate honours.
               currentTracker.pendingSessionStart.set(true);
               ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
               ActivityManager.getMyMemoryState(processInfo);
               // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND; only a foreground process
               // starts the session right away.
               if (processInfo.importance == 100) {
                  ServiceLogger logger = service.logger;
                  MeasurementService.requireLoggerInitialized(logger);
                  logger.verbose.log("Detected application was in foreground");
                  // startSession clears pendingSessionStart again, so a session is not started
                  // twice for one timeout.
                  this.startSession(System.currentTimeMillis());
               }
            }
            return;
         }
      }
   }

   @Override
   public final Class getStreamType() {
      return InputStream.class;
   }

   @Override
   public final boolean handleSwipeDismiss(View view) {
      boolean canDismiss = ((SwipeDismissBehavior) this.target).canSwipeDismissView(view);
      boolean isRtl = false;
      if (canDismiss) {
         WeakHashMap animatorMap = ViewHelpers.animatorMap;
         // Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
         if (view.getLayoutDirection() == 1) {
            isRtl = true;
         }

         int direction = ((SwipeDismissBehavior) this.target).swipeDirection;
         // Direction 0 in RTL or direction 1 in LTR moves left; other cases move right. For an LTR
         // view 200 px wide, direction 0 shifts it by +200 and direction 1 by -200.
         view.offsetLeftAndRight(direction == 0 && isRtl || direction == 1 && !isRtl ? -view.getWidth() : view.getWidth());
         view.setAlpha(0.0F);
         ((SwipeDismissBehavior) this.target).getClass();
         return true;
      }
      return false;
   }

   /**
    * Only user-driven changes reach the listeners, each with an absolute position: start time 5000
    * plus progress 1200 gives 6200.
    */
   public final void notifyProgress(int progress, boolean fromUser) {
      SeekBarController controller = (SeekBarController) this.target;
      if (fromUser) {
         for (zzcr listener : (HashSet<zzcr>) controller.seekListeners) {
            listener.zzb(controller.progressRange.getStartTime() + progress);
         }
      } else {
         controller.getClass();
      }
   }

   @Override
   public final void onComplete(Task task) {
      switch (this.kind) {
         case 15: {
            // A successful task logs and returns; an unsuccessful one logs a different message and
            // then throws out of the callback.
            if (task.isSuccessful()) {
               CastRemoteDisplayLocalService service = (CastRemoteDisplayLocalService) this.target;
               CastLogger logger = CastRemoteDisplayLocalService.d;
               service.a("remote display stopped");
               ((CastRemoteDisplayLocalService) this.target).getClass();
               return;
            }
            CastRemoteDisplayLocalService service = (CastRemoteDisplayLocalService) this.target;
            CastLogger logger = CastRemoteDisplayLocalService.d;
            service.a("Unable to stop the remote display, result unsuccessful");
            ((CastRemoteDisplayLocalService) this.target).getClass();
            throw null;
         }
         default:
            ((CountDownLatch) this.target).countDown();
            return;
      }
   }

   /**
    * Records activity at timestamp and starts a session if one is pending, either from a timeout
    * found here or a flag left by checkForeground.
    */
   public final void onSessionUpdate(long timestamp, boolean isForeground) {
      MeasurementHost host = (MeasurementHost) this.target;
      // Requires both the worker thread and an initialized host before tracker state is touched.
      host.checkOnWorkerThread();
      host.checkInitialized();
      MeasurementService service = (MeasurementService) host.service;
      SessionTracker tracker = service.sessionTracker;
      MeasurementService.requireTrackerInitialized(tracker);
      // The timeout test runs against the tracker before lastActiveTime is overwritten below.
      boolean timedOut = tracker.isSessionTimedOut(timestamp);
      SessionTracker currentTracker = service.sessionTracker;
      if (timedOut) {
         MeasurementService.requireTrackerInitialized(currentTracker);
         currentTracker.pendingSessionStart.set(true);
         service.getLifecycleTracker().onSessionTimeout();
      }

      MeasurementService.requireTrackerInitialized(currentTracker);
      // Written on every call, timed out or not, so the next timeout check measures from this
      // timestamp.
      currentTracker.lastActiveTime.set(timestamp);
      if (currentTracker.pendingSessionStart.get()) {
         this.startSession(timestamp);
      }
   }

   @Override
   public final void onEvent(String origin, String name, Bundle params) {
      if (!TextUtils.isEmpty(origin)) {
         ((EventLogger) this.target).getClass();
         throw new IllegalStateException("Unexpected call on client side");
      }
      EventLogger logger = (EventLogger) this.target;
      ((MeasurementService) logger.service).clock.getClass();
      // The params are logged unchanged as an "_err" event with origin "auto", stamped with the
      // current wall-clock time.
      logger.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis());
   }

   @Override
   public final InsetsSnapshot onApplyInsets(View view, InsetsSnapshot insets) {
      switch (this.kind) {
         case 25: {
            AppBarLayout appBar = (AppBarLayout) this.target;
            appBar.getClass();
            WeakHashMap animatorMap = ViewHelpers.animatorMap;
            InsetsSnapshot newInsets;
            // Insets are kept only when the app bar fits system windows; otherwise null is stored,
            // which also clears earlier insets.
            if (appBar.getFitsSystemWindows()) {
               newInsets = insets;
            } else {
               newInsets = null;
            }

            // Work happens only on a real change, so repeated identical insets cause no extra
            // layout pass.
            if (!Objects.equals(appBar.lastInsets, newInsets)) {
               appBar.lastInsets = newInsets;
               // Drawing stays enabled only when a status bar foreground exists and the top inset
               // is positive; in all other cases the view skips drawing.
               appBar.setWillNotDraw(!(appBar.statusBarForeground != null && appBar.getTopInset() > 0));
               appBar.requestLayout();
            }

            return insets;
         }
         default: {
            // Sheet dialog branch: replaces the edge-to-edge callback with one built from the new
            // insets.
            SheetDialog dialog = (SheetDialog) this.target;
            EdgeToEdgeInsetsCallback oldCallback = dialog.edgeToEdgeCallback;
            if (oldCallback != null) {
               // The old callback is removed first so stale callbacks built from earlier insets do
               // not pile up on the behaviour.
               dialog.behavior.callbacks.remove(oldCallback);
            }

            SheetDialog sheetDialog = (SheetDialog) this.target;
            sheetDialog.edgeToEdgeCallback = new EdgeToEdgeInsetsCallback(sheetDialog.sheetContainer, insets);
            SheetDialog windowDialog = (SheetDialog) this.target;
            // The new callback gets the dialog's window before it is registered.
            windowDialog.edgeToEdgeCallback.setWindow(windowDialog.getWindow());
            SheetDialog behaviorDialog = (SheetDialog) this.target;
            BottomSheetBehavior behavior = behaviorDialog.behavior;
            EdgeToEdgeInsetsCallback newCallback = behaviorDialog.edgeToEdgeCallback;
            ArrayList callbacks = behavior.callbacks;
            // The contains check keeps the same callback from being registered twice.
            if (!callbacks.contains(newCallback)) {
               callbacks.add(newCallback);
            }
            return insets;
         }
      }
   }

   @Override
   public final InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets, PaddingValues padding) {
      int bottom = padding.bottom;
      // Bottom padding 8 with a bottom inset 48 becomes 56.
      padding.bottom = insets.getBottomInset() + bottom;
      WeakHashMap animatorMap = ViewHelpers.animatorMap;
      boolean isRtl = view.getLayoutDirection() == 1;
      int left = insets.getLeftInset();
      int right = insets.getRightInset();
      // Start takes the left inset in LTR and the right inset in RTL; start padding 16 with left
      // inset 24 in LTR becomes 40.
      int start = padding.start += isRtl ? right : left;
      int end = padding.end += isRtl ? left : right;
      view.setPaddingRelative(start, padding.top, end, padding.bottom);
      return insets;
   }

   @Override
   public final String toString() {
      switch (this.kind) {
         case 4: {
            TaggedElement element = (TaggedElement) this.target;
            // A null element gives an empty string rather than a formatted tag.
            return element != null ? String.format("<%s id=\"%s\">", element.getTagName(), ((TaggedElement) this.target).id) : "";
         }
         case 19: {
            // The result is "1" followed by one code per ConsentType in enum order, so its length
            // is always one more than the number of ConsentType values.
            StringBuilder builder = new StringBuilder("1");
            for (ConsentType type : ConsentType.values()) {
               ConsentSource source = (ConsentSource) ((EnumMap) this.target).get(type);
               if (source == null) {
                  // Types missing from the map are written as UNSET's code, so every position is
                  // filled.
                  source = ConsentSource.UNSET;
               }

               builder.append(source.code);
            }

            return builder.toString();
         }
         default:
            return super.toString();
      }
   }

   /**
    * Only adapters of kind 1 hold a MediaQueueCache. The ids stay in itemIds and indexById; only
    * cached item data is evicted and their positions are reported as changed.
    */
   public final void deleteQueueItems(int[] itemIds) {
      callbacks:
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         ArrayList<Integer> indexes = new ArrayList<>();
         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         for (int i = 0; i < itemIds.length; ++i) {
            int itemId = itemIds[i];
            // Eviction happens before the lookup, so ids earlier in the array are already evicted
            // when a later unknown id triggers a reload.
            queue.itemCache.remove(itemId);
            int index = queue.indexById.get(itemId, -1);
            if (index == -1) {
               queue.reload();
               // An unknown id makes the cache reload in full and moves straight on to the next
               // callback, skipping the update for this queue.
               continue callbacks;
            }

            indexes.add(index);
         }

         // Positions are sorted ascending before the change notification.
         Collections.sort(indexes);
         queue.beginUpdate();
         IntArrayUtil.toArray(indexes);
         MediaQueueCache.notifyItemsChanged(queue);
         queue.endUpdate();
      }
   }

   /**
    * Inserts the ids into each kind 1 queue before the item whose id is insertBeforeId.
    */
   public final void insertQueueItems(int insertBeforeId, int[] itemIds) {
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         int insertIndex;
         if (insertBeforeId == 0) {
            // An insertBeforeId of 0 appends at the end.
            insertIndex = queue.itemIds.size();
         } else {
            insertIndex = queue.indexById.get(insertBeforeId, -1);
            // An id not in the queue triggers a full reload instead of guessing a position.
            if (insertIndex == -1) {
               queue.reload();
               continue;
            }
         }

         queue.beginUpdate();
         // With itemIds [10, 20, 30], insertBeforeId 20 and new ids [40, 41], index 1 gives [10,
         // 40, 41, 20, 30].
         queue.itemIds.addAll(insertIndex, IntArrayUtil.toList(itemIds));
         // The index must be rebuilt after every change to itemIds, or indexById would still map
         // ids to their old positions.
         MediaQueueCache.rebuildIndex(queue);
         // The listener set is read only while its lock is held.
         synchronized (queue.listeners) {
            Iterator iterator = queue.listeners.iterator();
            if (iterator.hasNext()) {
               ListenerSupport.castListener(iterator.next());
               throw null;
            }
         }
         queue.endUpdate();
      }
   }

   /**
    * Removes the ids from each kind 1 queue, dropping cached data, index entries and list
    * positions.
    */
   public final void removeQueueItems(int[] itemIds) {
      callbacks:
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         ArrayList<Integer> indexes = new ArrayList<>();
         for (int i = 0; i < itemIds.length; ++i) {
            int itemId = itemIds[i];
            queue.itemCache.remove(itemId);
            int index = queue.indexById.get(itemId, -1);
            // An id not in the queue reloads the cache and abandons this queue's update, even
            // though earlier ids were already removed from the cache and index.
            if (index == -1) {
               queue.reload();
               continue callbacks;
            }

            queue.indexById.delete(itemId);
            indexes.add(index);
         }

         // An empty id array leaves no indexes, so the queue gets no update at all.
         if (indexes.isEmpty()) {
            continue;
         }

         Collections.sort(indexes);
         queue.beginUpdate();
         // removeAll drops every occurrence of each id from itemIds, and the index is then rebuilt
         // from what remains.
         queue.itemIds.removeAll(IntArrayUtil.toList(itemIds));
         MediaQueueCache.rebuildIndex(queue);
         IntArrayUtil.toArray(indexes);
         synchronized (queue.listeners) {
            Iterator iterator = queue.listeners.iterator();
            if (iterator.hasNext()) {
               ListenerSupport.castListener(iterator.next());
               throw null;
            }
         }
         queue.endUpdate();
      }
   }

   /**
    * Stores fresh item data for each kind 1 queue and reports the affected positions as changed.
    */
   public final void replaceQueueItems(QueueItem[] items) {
      callbacks:
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         HashSet<Integer> changedIndexes = new HashSet<>();
         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         SparseIntArray indexById = queue.indexById;
         for (int i = 0; i < items.length; ++i) {
            QueueItem item = items[i];
            int itemId = item.itemId;
            // Data is cached before the id is checked, so an unknown id still leaves its item in
            // the cache when the reload starts.
            queue.itemCache.put(itemId, item);
            int index = indexById.get(itemId, -1);
            if (index == -1) {
               queue.reload();
               continue callbacks;
            }

            changedIndexes.add(index);
         }

         // Ids in pendingItemIds that are still in the queue also count as changed; the list is
         // cleared afterwards.
         ArrayList pendingItemIds = queue.pendingItemIds;
         for (Integer pendingId : (ArrayList<Integer>) pendingItemIds) {
            int index = indexById.get(pendingId.intValue(), -1);
            if (index != -1) {
               changedIndexes.add(index);
            }
         }

         pendingItemIds.clear();
         // The HashSet drops a position that was both replaced and pending, so each position is
         // reported once, in ascending order.
         ArrayList<Integer> indexes = new ArrayList<>(changedIndexes);
         Collections.sort(indexes);
         queue.beginUpdate();
         IntArrayUtil.toArray(indexes);
         MediaQueueCache.notifyItemsChanged(queue);
         queue.endUpdate();
      }
   }

   /**
    * Checks that every reordered id is known, then replaces the queue's id list with itemIds.
    */
   public final void reorderQueueItems(ArrayList itemIds, ArrayList reorderedIds, int insertBeforeId) {
      callbacks:
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         ArrayList<Integer> indexes = new ArrayList<>();
         if (insertBeforeId == 0) {
            queue.itemIds.size();
         } else if (reorderedIds.isEmpty()) {
            // An empty reordered list only logs a warning; the update below still runs, since the
            // loop has nothing to check.
            queue.logger.warn("Received a Queue Reordered message with an empty reordered items IDs list.");
         } else if (queue.indexById.get(insertBeforeId, -1) == -1) {
            int firstId = (Integer) reorderedIds.get(0);
            queue.indexById.get(firstId, -1);
         }

         for (Integer itemId : (ArrayList<Integer>) reorderedIds) {
            int index = queue.indexById.get(itemId.intValue(), -1);
            // Any unknown reordered id triggers a full reload and skips this queue.
            if (index == -1) {
               queue.reload();
               continue callbacks;
            }

            indexes.add(index);
         }

         queue.beginUpdate();
         // The caller's list becomes the queue's list by reference, so later changes to that list
         // change the queue too.
         queue.itemIds = itemIds;
         MediaQueueCache.rebuildIndex(queue);
         synchronized (queue.listeners) {
            Iterator iterator = queue.listeners.iterator();
            if (iterator.hasNext()) {
               ListenerSupport.castListener(iterator.next());
               throw null;
            }
         }
         queue.endUpdate();
      }
   }

   /**
    * Commits the seek bar's position to the media client once the user lets go.
    */
   public final void seekTo(CastSeekBar seekBar) {
      SeekBarController controller = (SeekBarController) this.target;
      controller.getClass();
      int progress = seekBar.getProgress();
      // Every seek listener is notified, even when no seek request follows.
      for (zzcr listener : (HashSet<zzcr>) controller.seekListeners) {
         listener.zza(true);
      }

      MediaClient client = controller.getMediaClient();
      // A seek is sent only when a client exists and has a media session.
      if (client != null && client.hasMediaSession()) {
         ProgressRange range = controller.progressRange;
         // Start time 60000 plus progress 3000 seeks to 63000.
         long position = range.getStartTime() + progress;
         // The live-edge flag is set only for a live stream whose target position the range
         // reports as at the live edge.
         boolean seekToLiveEdge = client.isLiveStream() && range.isAtLiveEdge(position);
         client.seek(new SeekRequest(position, 0, seekToLiveEdge, null));
      }
   }

   /**
    * Maps a priority to a ConsentSource: -30 TCF, -20 and 0 API, -10 MANIFEST, 30 INITIALIZATION,
    * any other value UNSET; the result replaces any earlier entry for the type.
    */
   public final void setConsentStatus(ConsentType type, int priority) {
      ConsentSource source = ConsentSource.UNSET;
      if (priority != -30) {
         if (priority != -20) {
            if (priority != -10) {
               if (priority != 0) {
                  if (priority == 30) {
                     source = ConsentSource.INITIALIZATION;
                  }
               } else {
                  source = ConsentSource.API;
               }
            } else {
               source = ConsentSource.MANIFEST;
            }
         } else {
            source = ConsentSource.API;
         }
      } else {
         source = ConsentSource.TCF;
      }

      ((EnumMap) this.target).put(type, source);
   }

   @Override
   public final void accept(Object client, Object completionSource) {
      switch (this.kind) {
         case 14: {
            BaseServiceClient serviceClient = (zzdo) client;
            TaskCompletionSource source = (TaskCompletionSource) completionSource;
            // The completion source goes to the callback stub, so this branch leaves the task to
            // be completed through that stub.
            StatusCallbackStub statusCallback = new StatusCallbackStub((PendingStatusRequest) this.target, source);
            ((zzdt) serviceClient.getService()).zzi(statusCallback);
            return;
         }
         case 16: {
            BaseServiceClient serviceClient = (CastApiClient) client;
            TaskCompletionSource source = (TaskCompletionSource) completionSource;
            zza service = (CastServiceStub) serviceClient.getService();
            LaunchOptions options = ((LaunchRequest) this.target).options;
            Parcel parcel = service.zza();
            zzc.zze(parcel, options);
            // Transaction 18 carries the launch options and goes first; transaction 17 follows
            // with an empty parcel.
            service.zzd(18, parcel);
            zza nextService = (CastServiceStub) serviceClient.getService();
            nextService.zzd(17, nextService.zza());
            // The task succeeds with null right after both calls are issued.
            source.setResult(null);
            return;
         }
         default: {
            BaseServiceClient serviceClient = (TelemetryClient) client;
            TaskCompletionSource source = (TaskCompletionSource) completionSource;
            Api api = TelemetryApi.API;
            zaa service = (TelemetryServiceStub) serviceClient.getService();
            TelemetryRecord record = (TelemetryRecord) this.target;
            Parcel parcel = service.zaa();
            zac.zac(parcel, record);
            // The record is parceled and sent as transaction 1, and the task then succeeds with
            // null.
            service.zad(1, parcel);
            source.setResult(null);
            return;
         }
      }
   }

   @Override
   public final Object fromBytes(byte[] bytes) {
      return new ByteArrayInputStream(bytes);
   }

   @Override
   public final boolean writeToFile(Object data, File file, EncodeOptions options) {
      // The input stream is never closed here, so the caller keeps responsibility for it.
      InputStream input = (InputStream) data;
      // The buffer is borrowed from the pool and handed back in finally on every path.
      byte[] buffer = (byte[]) ((ByteArrayPool) this.target).get(byte[].class, 65536);
      boolean success = false;
      OutputStream output = null;
      try {
         output = new FileOutputStream(file);
         while (true) {
            // A read of -1 marks end of stream; each chunk writes only the bytes actually read.
            int read = input.read(buffer);
            if (read == -1) {
               output.close();
               break;
            }

            output.write(buffer, 0, read);
         }
         success = true;
      } catch (IOException e) {
         Log.isLoggable("StreamEncoder", 3);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
            }
         }

         ((ByteArrayPool) this.target).put(buffer);
      }

      return success;
   }

   /**
    * Stores the source as given, with no priority mapping.
    */
   public final void putConsentStatus(ConsentType type, ConsentSource source) {
      ((EnumMap) this.target).put(type, source);
   }

   @Override
   public final void zza(int level, String message, List args, boolean monitored, boolean fromService) {
      // Level 1 goes to debug, 2 to the error channels, 4 to verbose, 5 to the warning channels,
      // and any other level, 3 included, to info.
      int levelIndex = level - 1;
      LogChannel channel;
      if (levelIndex != 0) {
         if (levelIndex != 1) {
            if (levelIndex != 3) {
               if (levelIndex != 4) {
                  ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
                  MeasurementService.requireLoggerInitialized(logger);
                  channel = logger.info;
               } else if (monitored) {
                  ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
                  MeasurementService.requireLoggerInitialized(logger);
                  channel = logger.warningMonitor;
               } else if (!fromService) {
                  ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
                  MeasurementService.requireLoggerInitialized(logger);
                  channel = logger.warningClientOnly;
               } else {
                  ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
                  MeasurementService.requireLoggerInitialized(logger);
                  channel = logger.warning;
               }
            } else {
               ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
               MeasurementService.requireLoggerInitialized(logger);
               channel = logger.verbose;
            }
         } else if (monitored) {
            ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
            MeasurementService.requireLoggerInitialized(logger);
            channel = logger.errorMonitor;
         } else if (!fromService) {
            ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
            MeasurementService.requireLoggerInitialized(logger);
            channel = logger.errorClientOnly;
         } else {
            ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
            MeasurementService.requireLoggerInitialized(logger);
            channel = logger.error;
         }
      } else {
         ServiceLogger logger = ((MeasurementService) ((MeasurementComponent) this.target).service).logger;
         MeasurementService.requireLoggerInitialized(logger);
         channel = logger.debug;
      }

      // One to three args use the matching call with the first arg placed before the message; zero
      // or more than three args log the message alone and drop the args.
      int size = args.size();
      if (size != 1) {
         if (size != 2) {
            if (size != 3) {
               channel.log(message);
            } else {
               channel.logWithThreeArgs(args.get(0), message, args.get(1), args.get(2));
            }
         } else {
            channel.logWithTwoArgs(args.get(0), message, args.get(1));
         }
      } else {
         channel.logWithArg(args.get(0), message);
      }
   }

   /**
    * Does nothing when the service is disabled, leaving pendingSessionStart as it was.
    */
   public final void startSession(long timestamp) {
      MeasurementHost host = (MeasurementHost) this.target;
      host.checkOnWorkerThread();
      MeasurementService service = (MeasurementService) host.service;
      if (service.isEnabled()) {
         SessionTracker tracker = service.sessionTracker;
         MeasurementService.requireTrackerInitialized(tracker);
         tracker.lastActiveTime.set(timestamp);
         service.clock.getClass();
         long elapsedRealtime = SystemClock.elapsedRealtime();
         ServiceLogger logger = service.logger;
         MeasurementService.requireLoggerInitialized(logger);
         Long startTime = elapsedRealtime;
         logger.verbose.logWithArg(startTime, "Session started, time");
         // The session id is the timestamp in whole seconds: 123456789 ms gives 123456.
         Long sessionId = timestamp / 1000L;
         EventLogger eventLogger = service.eventLogger;
         MeasurementService.requireEventLoggerInitialized(eventLogger);
         // The id is set as the "_sid" user property before the tracker stores it and clears the
         // pending flag.
         eventLogger.setUserProperty(timestamp, sessionId, "auto", "_sid");
         SessionTracker currentTracker = service.sessionTracker;
         MeasurementService.requireTrackerInitialized(currentTracker);
         long sessionIdValue = sessionId;
         currentTracker.currentSessionId.set(sessionIdValue);
         currentTracker.pendingSessionStart.set(false);
         Bundle params = new Bundle();
         params.putLong("_sid", sessionId);
         EventLogger currentEventLogger = service.eventLogger;
         MeasurementService.requireEventLoggerInitialized(currentEventLogger);
         // A "_s" event carries the same id, so the event and the user property agree.
         currentEventLogger.logEvent(timestamp, "auto", "_s", params);
         String referrer = currentTracker.firstOpenReferrer.get();
         // A "_ssr" event follows only when a first-open referrer is stored.
         if (!TextUtils.isEmpty(referrer)) {
            Bundle referrerParams = new Bundle();
            referrerParams.putString("_ffr", referrer);
            MeasurementService.requireEventLoggerInitialized(currentEventLogger);
            currentEventLogger.logEvent(timestamp, "auto", "_ssr", referrerParams);
         }
      }
   }

   /**
    * Replaces each kind 1 queue's whole id list; a list equal to the current one changes nothing.
    */
   public final void updateQueueItems(int[] itemIds) {
      for (MediaClientCallback callback : (CopyOnWriteArrayList<MediaClientCallback>) ((MediaClient) this.target).callbacks) {
         MediaClientCallbackAdapter adapter = (MediaClientCallbackAdapter) callback;
         if (adapter.kind != 1) {
            continue;
         }

         MediaQueueCache queue = (MediaQueueCache) adapter.target;
         ArrayList newItemIds = IntArrayUtil.toList(itemIds);
         if (queue.itemIds.equals(newItemIds)) {
            continue;
         }

         queue.beginUpdate();
         // Cached items and pending requests are dropped, because positions from the old list no
         // longer hold.
         queue.itemCache.evictAll();
         queue.pendingItemIds.clear();
         queue.itemIds = newItemIds;
         MediaQueueCache.rebuildIndex(queue);
         // New item data is requested only after the index is rebuilt, within the same update
         // bracket.
         queue.requestItems();
         queue.endUpdate();
      }
   }

   /**
    * Kinds 5, 8, 9 and 19 build their own target; for any other kind target stays null until the
    * caller sets it.
    */
   public DispatchWrapper(int kind) {
      this.kind = kind;
      if (kind != 5) {
         if (kind != 19) {
            if (kind != 8) {
               if (kind == 9) {
                  QueueData queueData = new QueueData();
                  queueData.reset();
                  this.target = queueData;
               }
            } else {
               // Kind 8 starts from an empty container: type 0, no title, sections or images, and
               // zero duration.
               QueueContainerInfo containerInfo = new QueueContainerInfo();
               containerInfo.containerType = 0;
               containerInfo.title = null;
               containerInfo.sections = null;
               containerInfo.images = null;
               containerInfo.duration = 0.0D;
               this.target = containerInfo;
            }
         } else {
            this.target = new EnumMap(ConsentType.class);
         }
      } else {
         this.target = null;
      }
   }

   public DispatchWrapper(SeekBarController controller) {
      // Starts as kind 12, whose constructor leaves target null, then stores the controller.
      this(12);
      this.target = controller;
   }

   public DispatchWrapper(MaterialButtonToggleGroup group) {
      this.kind = 29;
      this.target = group;
   }

   public DispatchWrapper(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   public DispatchWrapper(EnumMap statuses) {
      // The statuses are copied into a new map, so later changes to the argument do not reach this
      // instance.
      this(19);
      this.target = new EnumMap(ConsentType.class);
      ((EnumMap) this.target).putAll(statuses);
   }

   public DispatchWrapper(MediaClient client) {
      this.kind = 13;
      this.target = client;
   }

   public DispatchWrapper(WorkerService worker) {
      this.kind = 21;
      Checks.checkNotNull(worker);
      this.target = worker;
   }

   public static ByteArrayInputStream openStream(String value) {
      // The value goes through VMPPBridge.invoke with a fixed index, and the result is cast; any
      // other result type throws ClassCastException.
      return (ByteArrayInputStream) VMPPBridge.invoke(342, new Object[]{value});
   }

   /**
    * Exactly one character is parsed by ConsentParser; null, empty or longer input such as "ab"
    * gives UNINITIALIZED. The result is stored as kind 20.
    */
   public static DispatchWrapper forSingleChar(String value) {
      ConsentStatus status;
      if (!TextUtils.isEmpty(value) && value.length() <= 1) {
         status = ConsentParser.statusForChar(value.charAt(0));
      } else {
         status = ConsentStatus.UNINITIALIZED;
      }

      return new DispatchWrapper(status, 20);
   }
}
