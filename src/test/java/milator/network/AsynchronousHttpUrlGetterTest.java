/*
 * Tests AsynchronousHttpUrlGetter against an in-process JDK HttpServer on a free local port. The
 * receiver records each callback as a string in calls, and each test compares that list with the
 * expected order. Because the asserts come straight after execute, they rely on every callback
 * having run by the time execute returns.
 */
package milator.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import milator.util.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsynchronousHttpUrlGetterTest {
  private HttpServer server;
  private String base;
  /**
   * Holds tag:text, tag:error, all and exception in the order they arrive; shared by every getter
   * a test makes.
   */
  private final List<String> calls = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /echo answers the request's method and form body; every other path is 404
    server.createContext("/", exchange -> {
      byte[] body = (exchange.getRequestMethod() + " "
          + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
      boolean found = exchange.getRequestURI().getPath().equals("/echo");
      // -1 sends the 404 with no body; the getter reports that URL through the error flag.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (found) {
          out.write(body);
        }
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private AsynchronousHttpUrlGetter getter(boolean cancelOnFirstText) {
    // A one-element array lets the anonymous receiver reach the getter it is handed to, so it can
    // cancel that getter from its first callback.
    AsynchronousHttpUrlGetter[] self = new AsynchronousHttpUrlGetter[1];
    self[0] = new AsynchronousHttpUrlGetter(new HttpUrlTextReceiver() {
      public void setUrlText(Object tag, String url, String text, boolean err, String errMsg) {
        calls.add(tag + ":" + (err ? "error" : text));
        if (cancelOnFirstText) {
          self[0].cancel();
        }
      }

      public void allUrlsFetched() {
        calls.add("all");
      }

      public void unforeSeenException(String msg) {
        calls.add("exception");
      }
    });
    return self[0];
  }

  @Test
  public void postsEachUrlInOrderThenReportsAllFetched() {
    AsynchronousHttpUrlGetter ahug = getter(false);
    Vector params = new Vector();
    params.add(new Pair("k", "a b"));
    ahug.setUsePost(true);
    ahug.addPostUrl("first", base + "/echo", params);
    ahug.addPostUrl("second", base + "/missing", params);
    ahug.execute();
    // The value "a b" is form-encoded as a+b; the 404 on /missing still lets the queue go on and
    // report all.
    assertEquals(List.of("first:POST k=a+b", "second:error", "all"), calls);
  }

  @Test
  public void reportsNothingAfterCancel() {
    AsynchronousHttpUrlGetter ahug = getter(true);
    ahug.addUrl("first", base + "/echo");
    ahug.addUrl("second", base + "/echo");
    ahug.execute();
    // Cancelling in the first callback stops both the second URL and the all callback. A GET has
    // an empty body, hence the trailing space.
    assertEquals(List.of("first:GET "), calls);
  }

  /** An answer with accented letters: the letter across the 256-byte read boundary comes out whole, by GET and POST. */
  @Test
  public void lettersAcrossReadChunksComeThroughWhole() throws Exception {
    // One ASCII byte followed by 300 two-byte letters makes 601 bytes. Bytes 255 and 256 are the
    // two halves of the 128th letter, so a 256-byte read splits that letter.
    String text = "x" + "\u00e9".repeat(300);
    server.createContext("/text", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] body = text.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    AsynchronousHttpUrlGetter get = getter(false);
    get.addUrl("get", base + "/text");
    get.execute();
    AsynchronousHttpUrlGetter post = getter(false);
    post.setUsePost(true);
    post.addPostUrl("post", base + "/text", new Vector());
    post.execute();
    assertEquals(List.of("get:" + text, "all", "post:" + text, "all"), calls);
  }
}
