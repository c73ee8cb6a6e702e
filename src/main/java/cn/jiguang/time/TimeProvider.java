package cn.jiguang.time;

import android.content.Context;

public final class TimeProvider {

  public static long getTimestamp(Context context) {
    return System.currentTimeMillis();
  }
}
