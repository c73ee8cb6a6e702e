package cn.jiguang.stats;

import cn.jiguang.log.Logger;

public final class StatsReporter {

  public static final String TAG = "StatsReporter";

  private static final StatsReporter INSTANCE = new StatsReporter();

  public static StatsReporter getInstance() {
    return INSTANCE;
  }

  public void report(int code) {
    Logger.info(TAG, String.valueOf(code));
  }
}
