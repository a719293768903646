package am.ena.smartmeter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "am.ena.smartmeter";
  public static final String BUILD_TYPE = "releaseguard";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.3.3";
}
