package cn.jiguang.net;

public final class HttpHeaders {
  public static final String DEVICE_INFO = "X-Device-Info";
  public static final String TIMESTAMP = "X-Timestamp";

  public static final String HEADER_C = "Content-MD5";
  public static final String HEADER_D = "X-Content-MD5";
  public static final String HEADER_E = "X-Checksum-MD5";
  public static final String HEADER_F = "X-MD5";

  public static final String LOAD_MODE = "libjnaction-dynamic.so";
}
