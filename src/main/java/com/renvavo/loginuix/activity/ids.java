/*
 * Holds resource names and resource type names as strings, and resolves them to integer ids at
 * runtime with Resources.getIdentifier against the context's own package. Callers such as Intro
 * pair a name field with the matching type field, for example layout_intro with type_layout. This
 * lets screens look up resources without referencing generated R constants.
 */
package com.renvavo.loginuix.activity;

import android.content.Context;

/**
 * the one helper for the get id withour R.id
 */
public class ids {
    /**
     * These fields are public, static and not final, so reassigning one changes the name or type
     * that every later lookup uses.
     */
    public static String type_layout = "layout";
    public static String type_ids = "id";
    public static String type_drawable = "drawable";

    public static String layout_test="test";
    public static String layout_splash="activity_rtx_splash";
    public static String layout_login="activity_login_tube";
    public static String layout_intro="activity_intro";
    public static String id_rtxvideo="rtx_splash";
    public static String id_main_root_image = "baseImageview";
    public static String id_main_root_imagesec = "baseImageviewsec";

    public static String id_main_tital_one = "tital_no_one";
    public static String id_main_tital_tow = "tital_no_tow";

    public static String id_login_version = "version";
    public static String id_login_subtext = "subtext";
    public static String id_login_passshow = "passshow";
    public static String id_login_ed_username = "ed_username";
    public static String id_login_ed_password = "ed_password";
    public static String id_login_loading = "loading";
    public static String id_login_authloading = "authlayout";

    public static String id_login_btn_login = "btn_login";
    public static String id_baselayout = "baselayout";

    public static String drawable_login_eye_on = "eye_on";
    public static String drawable_login_eye_off = "eye_off";
    public static String drawable_login_5 = "login_5";
    public static String drawable_login_4 = "login_4";
    public static String drawable_login_3 = "login_3";
    public static String drawable_login_2 = "login_2";
    public static String drawable_login_1 = "login_1";

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the package. A
     * wrong name or a mismatched type, such as an id name paired with type_layout, therefore
     * yields 0 instead of throwing, and the failure only appears when the caller uses that id.
     */
    public static int getIDS(String name, Context mContext, String type_ids) {
        return mContext.getResources().getIdentifier(name, type_ids, mContext.getPackageName());
    }
}
