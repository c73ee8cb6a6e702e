package cn.jiguang.net;

import cn.jiguang.util.ContextHolder;

import java.io.File;

public final class DynamicLoader {

  private static final DynamicLoader INSTANCE = new DynamicLoader();

  public static DynamicLoader getInstance() {
    return INSTANCE;
  }

  public boolean load(String name) {
    File file = new File(ContextHolder.getContext().getFilesDir(), name);
    if (!file.isFile()) {
      return false;
    }
    return NativeLoader.loadFromPath(file.getAbsolutePath());
  }
}
