package app.valbevo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.companion";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String API_BASE = System.getProperty("api.base", "https://api.example");
  public static final String WS_URL = System.getProperty("ws.url", "wss://api.example/ws/chat");
}
