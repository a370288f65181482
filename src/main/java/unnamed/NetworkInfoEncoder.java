/*
 * Firebase ObjectEncoder that writes a NetworkConnectionInfo into the given context as two named
 * fields, networkType and mobileSubtype. One static instance and its field descriptors are shared
 * by all callers.
 */
package unnamed;

import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class NetworkInfoEncoder implements ObjectEncoder {
    public static final NetworkInfoEncoder INSTANCE = new NetworkInfoEncoder();
    public static final FieldDescriptor NETWORK_TYPE = FieldDescriptor.of("networkType");
    public static final FieldDescriptor MOBILE_SUBTYPE = FieldDescriptor.of("mobileSubtype");
    
    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        NetworkConnectionInfo info = (NetworkConnectionInfo) value;
        ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
        NetworkConnectionInfo impl = info;
        NetworkConnectionInfo.NetworkType type = impl.getNetworkType();
        // Fields are added in descriptor order, with the network type first.
        context.add(NETWORK_TYPE, type);
        context.add(MOBILE_SUBTYPE, impl.getMobileSubtype());
    }
}
