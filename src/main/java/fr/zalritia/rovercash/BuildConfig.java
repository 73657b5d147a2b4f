package fr.zalritia.rovercash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.zalritia.rovercash.prodv9";
  public static final String BUILD_TYPE = "releaseStore";
  public static final String FLAVOR = "rc";
  public static final int VERSION_CODE = 971490001;
  public static final String VERSION_NAME = "9.71.49";
}
