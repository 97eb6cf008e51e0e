package com.zenleno.study;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenleno.study";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2";
  /**
   * Default scenic API base URL.
   */
  public static final String API_BASE_URL = "${api.base.url}";
  /**
   * WeChat Open SDK App ID.
   */
  public static final String WECHAT_APP_ID = "";
}
