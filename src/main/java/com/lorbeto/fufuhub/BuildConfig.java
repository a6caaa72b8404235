package com.lorbeto.fufuhub;

/**
 * 应用版本配置
 */
@SuppressWarnings("RedundantSuppression")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorbeto.fufuhub";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11008;
  public static final String VERSION_NAME = "1.10.8";
}
