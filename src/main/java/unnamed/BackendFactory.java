/*
 * Declares one factory call that builds a TransportBackend from the CreationContext it is given.
 */
package unnamed;

import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.backends.CreationContext;

public interface BackendFactory {
    TransportBackend create(CreationContext request2);
}
