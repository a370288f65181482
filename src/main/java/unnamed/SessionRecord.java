/*
 * Parcelable record bundling ten parts of a session, with equality and hashing over all of them
 * and a tagged parcel layout. writeToParcel opens a header, writes each part under its own field
 * id, then closes the header at the saved start offset.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class SessionRecord extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SessionRecord> CREATOR = new RecordCreator(0x18);
    
    public final SessionInfo session;
    public final DeviceInfo device;
    public final ConfigInfo config;
    public final EndpointInfo endpoint;
    public final TransportInfo transport;
    public final WindowInfo window;
    public final CodecInfo codec;
    public final RouteInfo route;
    public final StatsInfo stats;
    public final ExtrasInfo extras;

    /**
     * Parts are stored as given, with no null checks.
     */
    public SessionRecord(SessionInfo session, DeviceInfo device,
            ConfigInfo config, EndpointInfo endpoint, TransportInfo transport,
            WindowInfo window, CodecInfo codec, RouteInfo route,
            StatsInfo stats, ExtrasInfo extras) {
        this.session = session;
        this.config = config;
        this.device = device;
        this.endpoint = endpoint;
        this.transport = transport;
        this.window = window;
        this.codec = codec;
        this.route = route;
        this.stats = stats;
        this.extras = extras;
    }

    @Override
    public final boolean equals(Object other) {
        // A null argument fails the instanceof test, so equals(null) is false.
        if (!(other instanceof SessionRecord)) {
            return false;
        }
        SessionRecord record = (SessionRecord) other;
        // Parts are compared pairwise in declaration order, and the chain stops at the first
        // mismatch.
        return ParcelWriter.areEqual(session, record.session) &&
                ParcelWriter.areEqual(device, record.device) &&
                ParcelWriter.areEqual(config, record.config) &&
                ParcelWriter.areEqual(endpoint, record.endpoint) &&
                ParcelWriter.areEqual(transport, record.transport) &&
                ParcelWriter.areEqual(window, record.window) &&
                ParcelWriter.areEqual(codec, record.codec) &&
                ParcelWriter.areEqual(route, record.route) &&
                ParcelWriter.areEqual(stats, record.stats) &&
                ParcelWriter.areEqual(extras, record.extras);
    }

    @Override
    public final int hashCode() {
        // Hashes the same ten parts that equals compares. Records that are equal field by field
        // therefore yield equal hashes, as long as each part's own equals and hashCode agree.
        return Arrays.hashCode(new Object[]{session, device, config, endpoint, transport, window, codec, route, stats, extras});
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned start offset must reach finishHeader unchanged.
        int headerStart = ParcelWriter.beginHeader(20293, out);
        // Each part is written under a fixed field id from 2 to 11, in declaration order, with the
        // same flags. Changing an id changes the parcel layout that readers see.
        ParcelWriter.writeParcelable(out, 2, session, flags, false);
        ParcelWriter.writeParcelable(out, 3, device, flags, false);
        ParcelWriter.writeParcelable(out, 4, config, flags, false);
        ParcelWriter.writeParcelable(out, 5, endpoint, flags, false);
        ParcelWriter.writeParcelable(out, 6, transport, flags, false);
        ParcelWriter.writeParcelable(out, 7, window, flags, false);
        ParcelWriter.writeParcelable(out, 8, codec, flags, false);
        ParcelWriter.writeParcelable(out, 9, route, flags, false);
        ParcelWriter.writeParcelable(out, 10, stats, flags, false);
        ParcelWriter.writeParcelable(out, 11, extras, flags, false);
        ParcelWriter.finishHeader(headerStart, out);
    }
}
