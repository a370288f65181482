package com.renvavo.loginuix.activity;

import android.app.Activity;
import android.os.Bundle;

import com.renvavo.loginuix.utilits.RTXVideo;
import com.renvavo.loginuix.utilits.Ulits;

import noxid.fox.sckit.VMPPBridge;

public class Intro extends Activity {
    RTXVideo rtxvid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VMPPBridge.invoke(8727, new Object[]{this, savedInstanceState});
    }

    public void openNext() {
        // The login screen is named by a class-name string, so moving or renaming that class
        // breaks this only at run time.
        Ulits.openActivity(this, "com.renvavo.loginuix.activity.login.login");
    }

}
