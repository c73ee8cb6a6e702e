package cn.jiguang.net;

import cn.jiguang.device.DeviceInfoProvider;
import cn.jiguang.device.FeatureSwitch;
import cn.jiguang.internal.JNAction;
import cn.jiguang.log.Logger;
import cn.jiguang.stats.StatsReporter;
import cn.jiguang.time.TimeProvider;
import cn.jiguang.util.ContextHolder;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeLoader {

  private static final AtomicBoolean initialized = new AtomicBoolean(false);
  private static final AtomicBoolean loaded = new AtomicBoolean(false);

  public static void startLoad() {
    StatsReporter stats = StatsReporter.getInstance();
    try {
      stats.report(3052);
      if (!initialized.compareAndSet(false, true)) {
        Logger.debug("", "loaded, skip");
        return;
      }

      boolean dynamicEnabled = HttpUtils.isFlagE();
      Logger.debug("", "usage: " + dynamicEnabled);
      if (dynamicEnabled) {
        Logger.debug("", "dy load on");
        DynamicLoader.getInstance().load(HttpHeaders.LOAD_MODE);
      } else {
        Logger.debug("", "load static");
        loadStatic();
      }
    } catch (Throwable e) {
      StatsReporter.getInstance().report(3063);
      Logger.warn("", "load so err: " + e.getMessage());
    }
  }

  public static boolean loadFromPath(String path) {
    if (loaded.get()) {
      Logger.debug("", "s loaded");
      return true;
    }
    StatsReporter stats = StatsReporter.getInstance();
    try {
      boolean result = JNAction.loadPath(path);
      loaded.set(result);
      initNative();
      if (result) {
        Logger.debug("", "d y load complete");
        stats.report(3053);
      } else {
        Logger.debug("", "d y load fail");
        stats.report(3054);
      }
    } catch (Exception e) {
      stats.report(3059);
    }
    return loaded.get();
  }

  public static boolean loadStatic() {
    if (loaded.get()) {
      Logger.debug("", "s  loaded");
      return true;
    }
    StatsReporter stats = StatsReporter.getInstance();
    try {
      boolean result = JNAction.load();
      loaded.set(result);
      initNative();
      if (result) {
        Logger.debug("", "st load complete");
        stats.report(3057);
      } else {
        Logger.debug("", "st load fail");
        stats.report(3058);
      }
    } catch (Exception e) {
      stats.report(3059);
    }
    return loaded.get();
  }

  public static void reportEvent(String eventType, long timestamp, int flag, String data) {
    try {
      if (loaded.get()) {
        JNAction.s(eventType, timestamp, flag, data);
      }
    } catch (Throwable ignored) {
    }
  }

  public static boolean isValidFile(File file, String expectedMd5) {
    return false;
  }

  public static boolean isValidPair(String file1, String file2) {
    return false;
  }

  public static String resolveStub(String org) {
    return null;
  }

  public static boolean isStubEnabled(String org) {
    return false;
  }

  public static boolean initNative() {
    StatsReporter stats = StatsReporter.getInstance();
    try {
      String deviceInfoJson = DeviceInfoProvider.getDeviceInfo(ContextHolder.getContext());
      long timestamp = TimeProvider.getTimestamp(ContextHolder.getContext());
      int abi = resolveAbi();
      if (!loaded.get()) {
        Logger.debug("", "no loaded");
        stats.report(3061);
        return false;
      }
      JNAction.i(deviceInfoJson, timestamp, abi);
      stats.report(3060);
      Logger.debug("", "");
      return true;
    } catch (Throwable e) {
      stats.report(3062);
      Logger.warn("", "init  err: " + e.getMessage());
      return false;
    }
  }

  private static int resolveAbi() {
    if (FeatureSwitch.isEnabled()) {
      return 1;
    }
    return 1;
  }

  public static String getNativeVersion() {
    try {
      if (!loaded.get()) {
        return "";
      }
      return JNAction.v();
    } catch (Throwable e) {
      return "";
    }
  }
}
