package com.elvador.befaring;

public final class BuildConfig {
    public static final String TAKST_API_URL = "https://takst.example";
    public static final String TAKST_API_KEY = "YOUR_TAKST_API_KEY";
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String APPLICATION_ID = "com.elvador.befaring";
    public static final boolean DEBUG = false;
}
