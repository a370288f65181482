/*
 * Touch listener that holds an object and a kind, and passes itself, the view and the event to
 * VMPPBridge.invoke.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import noxid.fox.sckit.VMPPBridge;

public final class OnTouchDelegate implements View.OnTouchListener {
    public final int kind;
    public final Object obj;
    
    public OnTouchDelegate(Object obj, int kind) {
        this.kind = kind;
        this.obj = obj;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Touch handling is dispatched through the VM bridge.
        return (Boolean) VMPPBridge.invoke(4220, new Object[]{this, view, event});
    }
}
