package com.cz.mfs;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.cz.mfs";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 21;
  public final static String VERSION_NAME = "2.1";
}
