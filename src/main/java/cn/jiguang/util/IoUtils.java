package cn.jiguang.util;

import java.io.Closeable;

public final class IoUtils {

  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Throwable ignored) {
    }
  }
}
