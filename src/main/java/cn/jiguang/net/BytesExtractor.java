package cn.jiguang.net;

import android.text.TextUtils;

import cn.jiguang.util.StringDecoder;

public class BytesExtractor {

  public static final String START_MARKER = StringDecoder.decode(new byte[]{});
  public static final String END_MARKER = StringDecoder.decode(new byte[]{});

  public static String extractBetweenMarkers(byte[] data) {
    if (data == null || data.length == 0) {
      return null;
    }

    String result = null;
    try {
      byte[] startBytes = START_MARKER.getBytes("UTF-8");
      byte[] endBytes = END_MARKER.getBytes("UTF-8");

      result = extractRange(data, startBytes, endBytes);
    } catch (Exception e) {
    }

    return result;
  }

  private static String extractRange(byte[] data, byte[] startMarker, byte[] endMarker) {
    try {
      int startIndex = indexOfMarker(data, startMarker);
      if (startIndex == -1) return null;

      int endIndex = indexOfFrom(data, endMarker, startIndex + startMarker.length);
      if (endIndex == -1) return null;

      int from = startIndex + startMarker.length;
      int length = endIndex - from;

      if (length < 0) {
        return null;
      }

      if (length == 0) {
        return "";
      }

      if (from + length > data.length) {
        return null;
      }

      byte[] resultBytes = new byte[length];
      System.arraycopy(data, from, resultBytes, 0, length);

      String result = new String(resultBytes, "UTF-8");
      if (!TextUtils.isEmpty(result)) {
        result = result.trim();
      } else {
        result = null;
      }

      return result;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static int indexOfFrom(byte[] data, byte[] pattern, int from) {
    try {
      if (data == null || pattern == null) return -1;
      if (pattern.length == 0) return from;
      if (from < 0) return -1;
      if (data.length < pattern.length) return -1;

      for (int i = from; i <= data.length - pattern.length; i++) {
        boolean m = true;
        for (int j = 0; j < pattern.length; j++) {
          if (data[i + j] != pattern[j]) {
            m = false;
            break;
          }
        }
        if (m) return i;
      }
      return -1;
    } catch (Throwable ignored) {
      return -1;
    }
  }

  private static int indexOfMarker(byte[] data, byte[] pattern) {
    return indexOfFrom(data, pattern, 0);
  }
}
