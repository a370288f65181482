package unnamed;

import android.os.IBinder;

/**
 * Holds an IBinder set from outside; asBinder returns null until then.
 */
public final class BinderProxy implements BinderHolder {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
