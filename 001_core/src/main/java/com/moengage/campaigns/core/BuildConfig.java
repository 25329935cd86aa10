package com.moengage.campaigns.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.moengage.campaigns.core";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "partner";
  public static final String MOENGAGE_CAMPAIGNS_CORE_VERSION = "0.0.1";
}
