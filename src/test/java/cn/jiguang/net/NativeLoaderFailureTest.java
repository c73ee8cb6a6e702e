package cn.jiguang.net;

import static cn.jiguang.net.NativeLoaderStaticTest.reported;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jiguang.util.ContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderFailureTest {

  @Test
  public void nothingRunsNativeBeforeALoad() throws Exception {
    ContextHolder.setContext(RuntimeEnvironment.getApplication());

    assertEquals("", NativeLoader.getNativeVersion());
    assertFalse(NativeLoader.initNative());
    assertEquals(1, reported(3061));

    HttpUtils.setFlagE(true);
    NativeLoader.startLoad();
    assertEquals(0, reported(3053) + reported(3054));
    assertEquals("", NativeLoader.getNativeVersion());

    File notALibrary = File.createTempFile("not-a-library", ".so");
    assertFalse(NativeLoader.loadFromPath(notALibrary.getAbsolutePath()));
    assertEquals(1, reported(3054));

    assertTrue(NativeLoader.loadStatic());
    String token = "event-" + System.nanoTime();
    NativeLoader.reportEvent("open", 42L, 7, token);
    String stderr = new String(Files.readAllBytes(new File(System.getenv("NATIVE_STDERR")).toPath()),
        StandardCharsets.UTF_8);
    assertTrue(stderr.contains("event type=open timestamp=42 flag=7 data=" + token));
  }
}
