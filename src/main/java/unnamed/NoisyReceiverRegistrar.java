/*
 * Runnable that either registers or unregisters the receiver held in target.b with target.a,
 * depending on the type given at construction.
 */
package unnamed;

import android.content.IntentFilter;

public final class NoisyReceiverRegistrar implements Runnable {
    public final int type;
    public final androidx.media3.exoplayer.b target;
    
    public NoisyReceiverRegistrar(androidx.media3.exoplayer.b target, int type) {
        this.type = type;
        this.target = target;
    }
    
    @Override
    public final void run() {
        int type = this.type;
        androidx.media3.exoplayer.b target = this.target;
        // Type 0 registers for the AUDIO_BECOMING_NOISY broadcast; any other value unregisters.
        switch (type) {
            case 0:
                // getClass() only forces a null check on target before its fields are read.
                target.getClass();
                IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
                target.a.registerReceiver(target.b, filter);
                return;
            default:
                target.a.unregisterReceiver(target.b);
                return;
        }
    }
}
