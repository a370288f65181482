/*
 * Client-side proxy that sends two track lookup calls across a binder and wraps the returned
 * binder as a TrackHandle. Both methods build the same request and differ only in the transaction
 * code, 2 or 3.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzc;

public final class RemoteTrackLookup extends zza {
    public final TrackHandle lookupRemoteTrack(TrackService serviceFactory, String packageName, int versionCode,
                                               TrackService callback) throws RemoteException {
        Parcel data = zza();
        // Arguments go in a fixed order: a binder, a string, an int, then a second binder. The
        // receiving side must read them in that same order.
        zzc.zze(data, serviceFactory);
        data.writeString(packageName);
        data.writeInt(versionCode);
        zzc.zze(data, callback);
        Parcel reply = zzB(2, data);
        TrackHandle trackHandle = TrackService.asTrackHandle(reply.readStrongBinder());
        // The binder is read out before the reply is recycled, since a recycled parcel must not be
        // read again.
        reply.recycle();
        return trackHandle;
    }

    public final TrackHandle lookupRemoteTrackAlt(TrackService serviceFactory, String packageName, int versionCode,
                                                  TrackService callback) throws RemoteException {
        Parcel data = zza();
        zzc.zze(data, serviceFactory);
        data.writeString(packageName);
        data.writeInt(versionCode);
        zzc.zze(data, callback);
        Parcel reply = zzB(3, data);
        TrackHandle trackHandle = TrackService.asTrackHandle(reply.readStrongBinder());
        reply.recycle();
        return trackHandle;
    }

    public RemoteTrackLookup(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }
}
