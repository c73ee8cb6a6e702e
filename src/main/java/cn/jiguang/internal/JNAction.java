package cn.jiguang.internal;

public final class JNAction {

  private static final String LIBRARY = "jnaction";

  public static boolean load() {
    try {
      System.loadLibrary(LIBRARY);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static boolean loadPath(String path) {
    try {
      System.load(path);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static native void i(String deviceInfo, long timestamp, int abi);

  public static native void s(String eventType, long timestamp, int flag, String data);

  public static native String v();
}
