package cn.jiguang.util;

import java.nio.charset.StandardCharsets;

/**
 * The project's hidden strings stay hidden: this decodes nothing and returns the bytes as they
 * stand, so every constant built from an empty array is empty.
 */
public final class StringDecoder {

  public static String decode(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }
}
