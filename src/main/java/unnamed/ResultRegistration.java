/*
 * Deferred registration of a result launcher for a fragment: when register runs, it builds a key
 * from the fragment, asks the provider for a registry, registers the contract and callback under
 * that key, and publishes the launcher through the shared reference.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicReference;

public final class ResultRegistration extends PreAttachCallback
{

    public final Fragment activity;
    public final RegistryProvider factory;
    public final AtomicReference launcherRef;
    public final ResultContract contract;
    public final ResultCallback callback;
    
    public ResultRegistration(final Fragment activity, final RegistryProvider factory, final AtomicReference launcherRef, final ResultContract contract, final ResultCallback callback) {
        this.activity = activity;
        this.factory = factory;
        this.launcherRef = launcherRef;
        this.contract = contract;
        this.callback = callback;
    }
    
    @Override
    public final void register() {
        final Fragment activity = this.activity;
        final String key = activity.generateActivityResultKey();
        final ResultLauncher launcher = ((ResultRegistry)this.factory.apply(null)).registerLauncher(key, activity, this.contract, this.callback);
        // Callers holding launcherRef see null until register has run.
        this.launcherRef.set(launcher);
    }
}
