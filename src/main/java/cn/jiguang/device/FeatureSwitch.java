package cn.jiguang.device;

import cn.jiguang.net.HttpUtils;

public final class FeatureSwitch {

  public static boolean isEnabled() {
    return HttpUtils.isFlagF();
  }
}
