/*
 * An abstract base that joins zzb with RemoteInterface and always builds its parent with a null
 * argument.
 */
package unnamed;

import com.google.android.gms.internal.cast.zzb;

public abstract class BaseStub extends zzb implements RemoteInterface {
    public static final int DEFAULT_VALUE = 0;

    protected BaseStub() {
        super(null);
    }
}
