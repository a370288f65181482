/*
 * Adds no behavior; passes the context, component name and callbacks unchanged to ConnectionBase.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;

public class MediaConnectionHolder extends ConnectionBase {
    public MediaConnectionHolder(Context context, ComponentName className, ConnectionCallbacks mConnectionCallbacks) {
        super(context, className, mConnectionCallbacks);
    }
}
