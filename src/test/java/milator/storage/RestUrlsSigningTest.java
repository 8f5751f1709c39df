/*
 * Rebuilds the signatures of two REST URLs from their own query parameters and compares them with
 * what RestUrls produced. params splits the query after the first '?', decodes each value, returns
 * the pairs in order and fills a by-name map. The key-verify test sets the server through
 * UrlUtil.SERVER_SETTING, which clearServerSetting removes after every test, and recomputes sig as
 * hex MD5. The route test recomputes token as unpadded URL-safe Base64 MD5 over a fixed field
 * order.
 */
package milator.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import milator.util.UrlUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestUrlsSigningTest {
  @org.junit.Before
  public void prepareDevice() {
    DeviceContext.prepareDeviceContextNoUI(org.robolectric.RuntimeEnvironment.getApplication());
  }

  @After
  public void clearServerSetting() {
    System.clearProperty(UrlUtil.SERVER_SETTING);
  }

  private static byte[] md5(String s) throws Exception {
    return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
  }

  /** The query's key/value pairs in order; "sig" and the rest by name in the map. */
  private static List<String[]> params(String url, Map<String, String> byName) throws Exception {
    List<String[]> pairs = new ArrayList<>();
    for (String kv : url.substring(url.indexOf('?') + 1).split("&")) {
      // The limit of 2 keeps any '=' inside a value. With duplicate names, the map keeps the last
      // value while the list keeps every pair.
      String[] p = kv.split("=", 2);
      p[1] = URLDecoder.decode(p[1], "UTF-8");
      byName.put(p[0], p[1]);
      pairs.add(p);
    }
    return pairs;
  }

  @Test
  public void keyVerifyGoesToTheSetServerSignedOverItsSortedParameters() throws Exception {
    System.setProperty(UrlUtil.SERVER_SETTING, "127.0.0.1:8765");
    String url = RestUrls.getInstance().getKeyVerifyHttpUrl("KEY-1", "com.milator.pkg");
    assertTrue(url, url.startsWith("http://127.0.0.1:8765/stores/get_maps_status/?"));
    Map<String, String> byName = new HashMap<>();
    List<String[]> pairs = params(url, byName);
    // sig is left out because it cannot cover itself. The rest are sorted by name, and by value
    // when names are equal, so a=2, b=0, a=1 becomes a1 a2 b0. These are appended to the fixed
    // prefix with no separators.
    pairs.removeIf(p -> p[0].equals("sig"));
    pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
    StringBuilder signed = new StringBuilder("<signing-secret-part-1><signing-secret-part-2>");
    for (String[] p : pairs) {
      signed.append(p[0]).append(p[1]);
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : md5(signed.toString())) {
      // Two lowercase hex digits per byte turn the 16-byte digest into 32 characters, and sig is
      // lowercased before comparing so its case does not matter.
      hex.append(String.format("%02x", b));
    }
    assertEquals(hex.toString(), byName.get("sig").toLowerCase());
  }

  @Test
  public void routeTokenCoversExpiryPathLegAndDepth() throws Exception {
    Map<String, String> q = new HashMap<>();
    params(RestUrls.getInstance().getFetchAutoRouteUrl(-70.5, 41.25, -70.75, 41.5, 2.5, false, 0), q);
    // Unlike sig, token covers named fields in a fixed order: ts, the literal path, source lat and
    // lon, destination lat and lon, mindepth, and then a space and a fixed suffix.
    String signed = q.get("ts") + "/waterrouting" + q.get("srclat") + q.get("srclon")
        + q.get("destlat") + q.get("destlon") + q.get("mindepth") + " <route-token-secret>";
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(md5(signed)), q.get("token"));
  }
}
