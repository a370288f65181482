package com.norrotec.rplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static String VERSION_NAME = "2.0.14";

    public static String BUILD_TYPE = "release";

    public static String BASE_URL = "https://api.themoviedb.org/3/";

    public static final int VERSION_CODE = 33;

    public static String APPLICATION_ID = "com.norrotec.rplayer";
}
