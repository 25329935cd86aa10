package com.moengage.campaigns.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.campaigns.core";
  public static final String BUILD_TYPE = "release";
  public static final String MOENGAGE_CAMPAIGNS_CORE_VERSION = "1.4.0";
  public static final String FLAVOR = "default";
}
