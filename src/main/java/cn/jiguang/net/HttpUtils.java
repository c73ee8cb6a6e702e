package cn.jiguang.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jiguang.api.HttpResponse;
import cn.jiguang.device.DeviceInfoProvider;
import cn.jiguang.log.Logger;
import cn.jiguang.time.TimeProvider;
import cn.jiguang.util.ContextHolder;
import cn.jiguang.util.IoUtils;
import cn.jiguang.util.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class HttpUtils {

  public static final String PREF_KEY_NAME_A = StringDecoder.decode(new byte[]{});
  public static final String PREF_KEY_NAME_B = StringDecoder.decode(new byte[]{});
  public static final String PREF_KEY_NAME_C = StringDecoder.decode(new byte[]{});
  public static final String PREF_KEY_FLAG_D = StringDecoder.decode(new byte[]{});
  public static final String PREF_KEY_FLAG_E = StringDecoder.decode(new byte[]{});
  public static final String PREF_KEY_FLAG_F = StringDecoder.decode(new byte[]{});

  public static final String DEFAULT_VALUE = StringDecoder.decode(new byte[]{});

  private static AtomicReference<SharedPreferences> prefsRef = new AtomicReference<>();

  public static String xorDecode(String input) {
    if (TextUtils.isEmpty(input)) {
      return input;
    }

    char[] chars = input.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= 0x7D0;
    }
    return new String(chars);
  }

  private static SharedPreferences getPrefs() {
    if (prefsRef.get() == null) {
      Context ctx = ContextHolder.getContext();
      SharedPreferences prefs = ctx.getSharedPreferences("cn.jiguang.prefs", Context.MODE_PRIVATE);
      prefsRef.set(prefs);
    }
    return prefsRef.get();
  }

  public static String getNameA() {
    return getPrefs().getString(PREF_KEY_NAME_A, "");
  }

  public static void setNameA(String value) {
    getPrefs().edit().putString(PREF_KEY_NAME_A, value).apply();
  }

  public static String getNameB() {
    return getPrefs().getString(PREF_KEY_NAME_B, "");
  }

  public static void setNameB(String value) {
    getPrefs().edit().putString(PREF_KEY_NAME_B, value).apply();
  }

  public static String getNameC() {
    return getPrefs().getString(PREF_KEY_NAME_C, "");
  }

  public static void setNameC(String value) {
    getPrefs().edit().putString(PREF_KEY_NAME_C, value).apply();
  }

  public static void setFlagD(boolean enabled) {
    getPrefs().edit().putBoolean(PREF_KEY_FLAG_D, enabled).apply();
  }

  public static boolean isFlagE() {
    return getPrefs().getBoolean(PREF_KEY_FLAG_E, false);
  }

  public static void setFlagE(boolean enabled) {
    getPrefs().edit().putBoolean(PREF_KEY_FLAG_E, enabled).apply();
  }

  public static boolean isFlagF() {
    return getPrefs().getBoolean(PREF_KEY_FLAG_F, false);
  }

  public static void setFlagF(boolean enabled) {
    getPrefs().edit().putBoolean(PREF_KEY_FLAG_F, enabled).apply();
  }

  public static void enableFlagF() {
    setFlagF(true);
  }

  public static void disableFlagF() {
    setFlagF(false);
  }

  private static class RequestSpec {
    String url;
    String method;
    byte[] body;

    RequestSpec(String url, String method, byte[] body) {
      this.url = url;
      this.method = method;
      this.body = body;
    }
  }

  public static class ConnectionResult {
    public final HttpURLConnection connection;

    public final String md5;

    public ConnectionResult(HttpURLConnection connection, String md5) {
      this.connection = connection;
      this.md5 = md5;
    }
  }

  public static HttpURLConnection openConnection(String url, String method,
                                                 Map<String, String> headers) throws IOException {
    URL urlObj = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setInstanceFollowRedirects(false);
    connection.setDoInput(true);

    try {
      String deviceInfo = DeviceInfoProvider.getDeviceInfo(ContextHolder.getContext());
      long timestamp = TimeProvider.getTimestamp(ContextHolder.getContext());
      connection.setRequestProperty(HttpHeaders.DEVICE_INFO, deviceInfo);
      connection.setRequestProperty(HttpHeaders.TIMESTAMP, String.valueOf(timestamp));
    } catch (Throwable ignored) {
    }

    if (headers != null && headers.size() > 0) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (entry.getKey() != null) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }

    return connection;
  }

  static boolean isRedirectCode(int code) {
    return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
  }

  public static ConnectionResult sendRequest(String url, String method, String extractedMd5) {
    return sendWithRedirects(url, method, null, null, true, extractedMd5);
  }

  private static ConnectionResult sendWithRedirects(
          String url,
          String method,
          Map<String, String> headers,
          byte[] body,
          boolean needExtractMd5,
          String existingMd5
  ) {
    try {
      RequestSpec spec = new RequestSpec(url, method, body);
      HttpURLConnection connection = null;
      String md5 = existingMd5;

      Logger.info("", "method: " + method + " url=" + url + " needExtractMD5=" + needExtractMd5 + "" + md5);

      for (int redirectCount = 0; redirectCount <= 3; redirectCount++) {
        try {
          connection = openConnection(spec.url, spec.method, headers);
          writeBody(connection, spec.body);
          int code = connection.getResponseCode();
          Logger.info("", "responseCod= " + code);

          if (needExtractMd5 && TextUtils.isEmpty(md5)) {
            String extracted = readExtractedHeader(connection);
            if (extracted != null) {
              md5 = extracted;
            }
          }

          if (!isRedirectCode(code)) {
            return new ConnectionResult(connection, md5);
          }

          Logger.info("", "need to Redirect: ");
          if (!handleRedirect(connection, spec, code, redirectCount)) {
            return new ConnectionResult(connection, md5);
          }
          connection.disconnect();
          connection = null;

        } catch (Throwable throwable) {
          if (connection != null) {
            connection.disconnect();
          }
          logRequestFailure(redirectCount, throwable);
          throw new IOException("Failed to create connection with redirect", throwable);
        }
      }

      if (connection != null) {
        connection.disconnect();
      }
      Logger.info("", "too many redirects: " + 3);
      throw new IOException(String.format("Too many redirects, max %d exceeded", 3));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static void writeBody(HttpURLConnection connection, byte[] body) throws IOException {
    if (body != null && body.length > 0) {
      connection.setDoOutput(true);
      try (OutputStream os = connection.getOutputStream()) {
        os.write(body);
        os.flush();
      }
    }
  }

  private static String readExtractedHeader(HttpURLConnection connection) {
    String[] headerNames = {
            HttpHeaders.HEADER_C,
            HttpHeaders.HEADER_D,
            HttpHeaders.HEADER_E,
            HttpHeaders.HEADER_F,
    };

    for (String headerName : headerNames) {
      String md5Value = connection.getHeaderField(headerName);
      if (!TextUtils.isEmpty(md5Value)) {
        Logger.debug("", "" + md5Value);
        return md5Value;
      }
    }
    return null;
  }

  private static boolean handleRedirect(
          HttpURLConnection connection,
          RequestSpec spec,
          int code,
          int redirectCount
  ) {
    String location = connection.getHeaderField("Location");
    if (location == null || location.isEmpty()) {
      Logger.info("", "r without location: " + code);
      return false;
    }

    String newUrl = resolveRedirectUrl(location, spec.url);
    if (newUrl == null) {
      Logger.info("", "parse redirect url f");
      return false;
    }

    Logger.debug("", String.format("", redirectCount + 1, spec.url, newUrl));

    if (code == 303) {
      spec.method = "GET";
      spec.body = null;
    }

    spec.url = newUrl;
    return true;
  }

  static String resolveRedirectUrl(String location, String baseUrl) {
    if (location == null || location.isEmpty()) {
      return null;
    }

    if (location.startsWith("http://") || location.startsWith("https://")) {
      return location;
    }

    try {
      URL base = new URL(baseUrl);
      return new URL(base, location).toString();
    } catch (Exception e) {
      Logger.info("", "parse redirect url f: " + e.getMessage());
      return null;
    }
  }

  private static void logRequestFailure(int redirectCount, Throwable throwable) {
    if (redirectCount == 0) {
      Logger.info("", "request f: " + throwable.getMessage());
    } else {
      Logger.info("", "redirect f: " + throwable.getMessage());
    }
  }

  private static HttpResponse buildResponse(HttpURLConnection connection) throws IOException {
    int responseCode = connection.getResponseCode();

    Map<String, String> headers = new HashMap<String, String>(16);
    try {
      Map<String, List<String>> headerFields = connection.getHeaderFields();
      if (headerFields != null) {
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
          String name = entry.getKey();
          if (name != null) {
            String value = joinHeaderValues(entry.getValue());
            headers.put(name, value);
          }
        }
      }
    } catch (Throwable ignored) {
    }

    byte[] body = readResponseBody(connection, responseCode);
    Logger.warn("", "http request success responseCode=" + responseCode + " responseBody=" + body);
    return new HttpResponse(responseCode, headers, body);
  }

  private static String joinHeaderValues(List<String> values) {
    if (values == null || values.isEmpty()) {
      return "";
    }
    if (values.size() == 1) {
      return values.get(0);
    }
    StringBuilder sb = new StringBuilder(values.size() * 25);
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(values.get(i));
    }
    return sb.toString();
  }

  static void drainErrorStream(HttpURLConnection connection) {
    if (connection == null) {
      return;
    }
    try {
      InputStream es = connection.getErrorStream();
      if (es != null) {
        try {
          byte[] buf = new byte[1024];
          while (es.read(buf) != -1) {
          }
        } catch (IOException ignore) {
        } finally {
          IoUtils.closeQuietly(es);
        }
      }
    } catch (Throwable ignore) {
    }
  }


  private static byte[] readResponseBody(HttpURLConnection connection, int responseCode) throws IOException {
    InputStream inputStream = (responseCode >= 200 && responseCode < 300)
            ? connection.getInputStream()
            : connection.getErrorStream();
    if (inputStream == null) {
      return new byte[0];
    }
    int contentLength = connection.getContentLength();
    int bufferSize = clampBufferSize(contentLength);
    return readStreamFully(inputStream, bufferSize);
  }

  private static void drainErrorOnFailure(HttpURLConnection connection) {
    if (connection == null) {
      return;
    }
    try {
      try {
        if (connection.getResponseCode() >= 400) {
          drainErrorStream(connection);
        }
      } catch (IOException ignore) {
      }
    } catch (Throwable ignore) {
    }
  }

  static void closeConnection(HttpURLConnection connection) {
    if (connection != null) {
      drainErrorOnFailure(connection);
      connection.disconnect();
    }
  }

  static int clampBufferSize(int contentLength) {
    if (contentLength <= 0) {
      return 8192;
    }
    return Math.min(65536, Math.max(8192, contentLength));
  }

  public static byte[] readStreamFully(InputStream inputStream, int contentLength) throws IOException {
    if (inputStream == null) {
      return new byte[0];
    }
    int bufferSize = Math.min(65536, Math.max(8192, contentLength));
    final int maxBytes = 10 * 1024 * 1024;
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(1024 * 1024, bufferSize * 8))) {
      byte[] buffer = new byte[bufferSize];
      long total = 0L;
      int n;
      while ((n = inputStream.read(buffer)) != -1) {
        // Bodies larger than 10 MB yield an empty result
        if (total + n > maxBytes) {
          return new byte[0];
        }
        baos.write(buffer, 0, n);
        total += n;
      }
      return baos.toByteArray();
    } finally {
      IoUtils.closeQuietly(inputStream);
    }
  }

  static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignore) {
      Thread.currentThread().interrupt();
    }
  }

  public static HttpResponse performRequest(String method, String url, Map<String, String> headers, byte[] body) {
    String op = "" + method + " " + url;
    Logger.warn("", String.format("", op, 3));

    for (int attempt = 1; attempt <= 3; attempt++) {
      HttpURLConnection connection = null;
      try {
        ConnectionResult result = sendWithRedirects(url, method, headers, body, false, null);
        connection = result.connection;
        return buildResponse(connection);
      } catch (Exception e) {
        Logger.info("", String.format("", op, attempt, 3, e.getMessage()));
        if (attempt < 3) {
          sleepQuietly(1000L);
        }
      } finally {
        closeConnection(connection);
      }
    }
    Logger.warn("", String.format("%s f after %d", op, 3));
    return null;
  }

  public static String getCachedValue() {
    try {
      String encoded = getNameC();
      if (!TextUtils.isEmpty(encoded)) {
        String decoded = xorDecode(encoded);
        if (!TextUtils.isEmpty(decoded)) {
          return decoded;
        }
      }
    } catch (Throwable t) {
    }

    return DEFAULT_VALUE;
  }
}
