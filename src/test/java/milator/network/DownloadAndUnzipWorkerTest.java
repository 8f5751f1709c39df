/*
 * Serves a small zip over a local HTTP server and checks that DownloadAndUnzipWorker either
 * unpacks it or reports an error. startServer builds one zip in memory holding a single 2000-byte
 * entry, then serves it whole at /good.zip and cut to half its length at every other path.
 * downloadAndUnzip points the worker at that server, overrides its pre-download hook and its
 * temporary zip path, and calls execute. The callback stores its error flag and message in result,
 * and the tests read result as soon as execute returns.
 */
package milator.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadAndUnzipWorkerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private Object[] result;

  @Before
  public void startServer() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("stations/top.top"));
      byte[] data = new byte[2000];
      // Seed 1 gives the same bytes on every run, and random bytes barely compress, so the entry
      // takes up most of the archive.
      new Random(1).nextBytes(data);
      out.write(data);
    }
    byte[] good = zip.toByteArray();
    // A zip's central directory sits at its end, so keeping only the first half leaves an archive
    // that cannot be read completely.
    byte[] broken = Arrays.copyOf(good, good.length / 2);
    // Port 0 lets the system choose a free port, which downloadAndUnzip reads back from
    // server.getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestURI().getPath().equals("/good.zip") ? good : broken;
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private File downloadAndUnzip(String path) throws Exception {
    File dir = tmp.newFolder();
    // The archive is downloaded to the temporary root, outside dir, so it never sits among the
    // extracted files.
    String zipFile = tmp.getRoot() + "/download.zip";
    new DownloadAndUnzipWorker("http://127.0.0.1:" + server.getAddress().getPort() + path,
        dir.getPath(), (url, err, msg) -> result = new Object[] {err, msg}) {
      // Returning true lets the download go ahead without any preparation.
      protected boolean preDownload() {
        return true;
      }

      protected String getTmpFileUrlForDownload() {
        return zipFile;
      }
    }.execute();
    return dir;
  }

  @Test
  public void goodZipIsUnzippedIntoTheFolder() throws Exception {
    File dir = downloadAndUnzip("/good.zip");
    assertFalse((Boolean) result[0]);
    // The extracted file must have all 2000 bytes that were written into the entry.
    assertEquals(2000, Files.size(new File(dir, "stations/top.top").toPath()));
  }

  @Test
  public void brokenZipIsReportedAsError() throws Exception {
    downloadAndUnzip("/broken.zip");
    assertTrue((Boolean) result[0]);
  }
}
