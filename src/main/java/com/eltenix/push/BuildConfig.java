package com.eltenix.push;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ENGINE = "Native";
    public static final String FLAVOR = "productionAndroid";
    public static final String FLAVOR_default = "production";
    public static final String FLAVOR_platform = "android";
    public static final String LIBRARY_PACKAGE_NAME = "com.eltenix.push";
    public static final String VERSION_NAME = "2.3.4";
}
