package cn.jiguang.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.HttpResponse;
import cn.jiguang.util.ContextHolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

  private HttpServer server;
  private String base;
  /** One line a request the server got: method, path and body. */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private volatile HttpExchange lastExchange;

  @Before
  public void setUp() throws IOException {
    ContextHolder.setContext(RuntimeEnvironment.getApplication());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ok", exchange -> answer(exchange, 200, "hello"));
    server.createContext("/missing", exchange -> answer(exchange, 404, "not here"));
    server.createContext("/relative", exchange -> redirect(exchange, 302, "ok"));
    server.createContext("/see-other", exchange -> redirect(exchange, 303, "/ok"));
    server.createContext("/loop", exchange -> redirect(exchange, 302, "/loop"));
    server.createContext("/md5", exchange -> {
      exchange.getResponseHeaders().add(HttpHeaders.HEADER_E, "e-sum");
      exchange.getResponseHeaders().add(HttpHeaders.HEADER_D, "d-sum");
      answer(exchange, 200, "");
    });
    server.createContext("/md5-after-redirect", exchange -> redirect(exchange, 302, "/md5"));
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange, int code, String body) throws IOException {
    byte[] received = exchange.getRequestBody().readAllBytes();
    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
        + new String(received, StandardCharsets.UTF_8));
    lastExchange = exchange;
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  private void redirect(HttpExchange exchange, int code, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    answer(exchange, code, "");
  }

  @Test
  public void performRequestSendsHeadersAndBodyAndReturnsTheAnswer() {
    HttpResponse response = HttpUtils.performRequest("POST", base + "/ok",
        Collections.singletonMap("X-Caller", "app"), "payload".getBytes(StandardCharsets.UTF_8));

    assertEquals(200, response.code);
    assertEquals("5", response.headers.get("Content-length"));
    assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), response.body);
    assertEquals(List.of("POST /ok payload"), requests);
    Headers sent = lastExchange.getRequestHeaders();
    assertEquals("app", sent.getFirst("X-Caller"));
    assertTrue(sent.getFirst(HttpHeaders.DEVICE_INFO)
        .contains(RuntimeEnvironment.getApplication().getPackageName()));
    assertTrue(Long.parseLong(sent.getFirst(HttpHeaders.TIMESTAMP)) > 0);
  }

  @Test
  public void redirectsAreFollowedUpToThreeTimes() {
    assertEquals(200, HttpUtils.performRequest("GET", base + "/relative", null, null).code);
    assertEquals(List.of("GET /relative ", "GET /ok "), requests);

    requests.clear();
    HttpResponse seeOther = HttpUtils.performRequest("POST", base + "/see-other", null,
        "form".getBytes(StandardCharsets.UTF_8));
    assertEquals(200, seeOther.code);
    assertEquals(List.of("POST /see-other form", "GET /ok "), requests);

    assertNull(HttpUtils.performRequest("GET", base + "/loop", null, null));
  }

  @Test
  public void errorAnswersComeBackAndRefusedConnectionsGiveNull() throws IOException {
    HttpResponse missing = HttpUtils.performRequest("GET", base + "/missing", null, null);
    assertEquals(404, missing.code);
    assertArrayEquals("not here".getBytes(StandardCharsets.UTF_8), missing.body);

    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertNull(HttpUtils.performRequest("GET", "http://127.0.0.1:" + closedPort + "/", null, null));
  }

  @Test
  public void sendRequestTakesTheFirstMd5HeaderUnlessOneIsGiven() {
    assertEquals("d-sum", HttpUtils.sendRequest(base + "/md5", "GET", null).md5);
    assertEquals("d-sum", HttpUtils.sendRequest(base + "/md5-after-redirect", "GET", null).md5);
    assertEquals("given", HttpUtils.sendRequest(base + "/md5", "GET", "given").md5);
  }

  @Test
  public void readStreamFullyGivesEmptyArrayOverTenMegabytes() throws IOException {
    byte[] tooLarge = new byte[10 * 1024 * 1024 + 1];
    assertEquals(0, HttpUtils.readStreamFully(new ByteArrayInputStream(tooLarge), 0).length);
  }

  @Test
  public void cachedValueIsTheDecodedStoredValueOrTheDefault() {
    assertEquals(HttpUtils.DEFAULT_VALUE, HttpUtils.getCachedValue());
    HttpUtils.setNameC(HttpUtils.xorDecode("cached"));
    assertEquals("cached", HttpUtils.getCachedValue());
  }
}
