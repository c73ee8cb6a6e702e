package cn.jiguang.util;

import android.content.Context;

public final class ContextHolder {

  private static volatile Context context;

  public static void setContext(Context ctx) {
    context = ctx.getApplicationContext();
  }

  public static Context getContext() {
    return context;
  }
}
