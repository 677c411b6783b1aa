package cnki.net.huazhi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cnki.net.huazhi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.1.0";
  public static final String OAK = "YOUR_OAK_KEY";
}
