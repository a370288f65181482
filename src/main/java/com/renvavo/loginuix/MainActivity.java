package com.renvavo.loginuix;

import android.app.Activity;
import android.os.Bundle;

import noxid.fox.sckit.VMPPBridge;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is not called here, so the bridged call must make it, or Android throws
        // SuperNotCalledException.
        VMPPBridge.invoke(8725, new Object[]{this, savedInstanceState});
    }
}
