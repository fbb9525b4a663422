package com.jk.cashier;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jk.cashier";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.5.9";
  // Field from default config.
  public static final String OAK = "YOUR_OAK";
}
