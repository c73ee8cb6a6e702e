package cn.jiguang.net;

import static cn.jiguang.net.NativeLoaderStaticTest.STAND_IN_VERSION;
import static cn.jiguang.net.NativeLoaderStaticTest.reported;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.jiguang.util.ContextHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderDynamicTest {

  @Test
  public void startLoadWithFlagEOnLoadsTheDeliveredLibrary() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ContextHolder.setContext(context);
    File bundled = new File(System.getProperty("java.library.path"), System.mapLibraryName("jnaction"));
    Files.copy(bundled.toPath(), new File(context.getFilesDir(), HttpHeaders.LOAD_MODE).toPath());
    HttpUtils.setFlagE(true);

    NativeLoader.startLoad();

    assertEquals(1, reported(3053));
    assertEquals(0, reported(3057));
    assertEquals(STAND_IN_VERSION, NativeLoader.getNativeVersion());
  }
}
