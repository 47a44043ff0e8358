package space.alnevex.store;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = ${buildconfig.debug};
  public static final String APPLICATION_ID = "space.alnevex.store";
  public static final String BUILD_TYPE = "${buildconfig.type}";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.1.4";
  public static final String SERVER_URL = "${buildconfig.server}";
}
