package com.meta.spatial.core;

/** Build settings; initializers are kept non-constant so callers do not inline the values. */
public class BuildConfig {
  private BuildConfig() {}
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final boolean IS_EXOPACKAGE = Boolean.parseBoolean(null);
  public static final int EXOPACKAGE_FLAGS = !Boolean.parseBoolean(null) ? 0 : 0;
  public static final String APPLICATION_ID = !Boolean.parseBoolean(null) ? "com.meta.spatial.core" : null;
  public static final String BUILD_TYPE = !Boolean.parseBoolean(null) ? "release" : null;
  public static final String FLAVOR = !Boolean.parseBoolean(null) ? "" : null;
  public static final int COMPONENTCACHE_LEVEL = !Boolean.parseBoolean(null) ? 2 : 0;
}
