package com.norrotec.rplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static String VERSION_NAME = "2.0.14";

    public static String BUILD_TYPE = "release";

    public static String BASE_URL = System.getProperty("rplayer.tmdb_url", "https://api.themoviedb.org/3/");

    public static String IMAGE_URL = System.getProperty("rplayer.tmdb_image_url", "https://image.tmdb.org/t/p/");

    public static final int VERSION_CODE = 33;

    public static String APPLICATION_ID = "com.norrotec.rplayer";
}
