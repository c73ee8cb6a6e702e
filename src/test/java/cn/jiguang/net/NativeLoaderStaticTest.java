package cn.jiguang.net;

import static org.junit.Assert.assertEquals;

import cn.jiguang.stats.StatsReporter;
import cn.jiguang.util.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** NativeLoader's flags are static: each native test class runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class NativeLoaderStaticTest {

  static final String STAND_IN_VERSION = "native-stand-in-1.0";

  static long reported(int code) {
    return ShadowLog.getLogsForTag(StatsReporter.TAG).stream()
        .filter(item -> item.msg.equals(String.valueOf(code))).count();
  }

  @Test
  public void startLoadLoadsTheBundledLibraryOnce() {
    ContextHolder.setContext(RuntimeEnvironment.getApplication());

    NativeLoader.startLoad();
    assertEquals(STAND_IN_VERSION, NativeLoader.getNativeVersion());
    assertEquals(1, reported(3052));
    assertEquals(1, reported(3057));
    assertEquals(1, reported(3060));

    NativeLoader.startLoad();
    assertEquals(2, reported(3052));
    assertEquals(1, reported(3057));
    assertEquals(1, reported(3060));
  }
}
