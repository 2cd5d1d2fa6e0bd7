package com.platform.devicesync.installer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.platform.devicesync.installer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "0.9.21";
  public static final String INSTALLER_MIRROR_HOSTS = "downloads.example,edge4.downloads.example,edge3.downloads.example";
}
