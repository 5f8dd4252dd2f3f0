package ir.belrifen.flame;

public final class BuildConfig {
  public static final boolean DEBUG = (Boolean.parseBoolean("false"));
  public static final String APPLICATION_ID = "ir.belrifen.flame";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "1.39.0";
  // Field from product flavor: direct
  public static final String BASE_URL = "https://app.example";
  // Field from product flavor: direct
  public static final boolean MARKET = false;
}
