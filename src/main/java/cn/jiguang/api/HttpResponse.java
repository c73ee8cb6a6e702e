package cn.jiguang.api;

import java.util.Map;

public class HttpResponse {
  public final int code;

  public final Map<String, String> headers;

  public final byte[] body;

  public HttpResponse(int code, Map<String, String> headers, byte[] body) {
    this.code = code;
    this.headers = headers;
    this.body = body;
  }
}
