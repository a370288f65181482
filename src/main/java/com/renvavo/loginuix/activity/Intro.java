/*
 * Intro screen that inflates its layout and finds its video view by resource name through ids, not
 * through generated R fields.
 */
package com.renvavo.loginuix.activity;

import android.app.Activity;
import android.os.Bundle;

import com.renvavo.loginuix.utilits.RTXVideo;
import com.renvavo.loginuix.utilits.Ulits;

public class Intro extends Activity {
    RTXVideo rtxvid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ids.getIDS(ids.layout_intro, this, ids.type_layout));
        rtxvid = (RTXVideo) findViewById(ids.getIDS(ids.id_rtxvideo, this, ids.type_ids));
    }

    public void openNext() {
        // Passes the next activity's class name as a string to Ulits, which performs the actual
        // opening.
        Ulits.openActivity(this, "com.renvavo.loginuix.activity.login.login");
    }

}
