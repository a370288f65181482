/*
 * Exposes a publicly assignable IBinder as an IInterface through asBinder.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderProxy implements IInterface {
    /**
     * Not set by any constructor, so asBinder returns null until a caller assigns it.
     */
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
