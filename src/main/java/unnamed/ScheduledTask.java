/*
 * Runnable whose effect is chosen by kind: 0 does nothing, 1 only reads the static field a of
 * AlarmManagerSchedulerBroadcastReceiver, and any other kind calls com.ironsource.on.f().
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class ScheduledTask implements Runnable {
    public final int kind;

    public ScheduledTask(final int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                break;
            }
            case 1: {
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                break;
            }
            default: {
                com.ironsource.on.f();
                return;
            }
        }
    }
}
