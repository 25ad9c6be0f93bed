package com.wellenix.callerid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
