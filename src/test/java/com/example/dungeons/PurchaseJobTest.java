/*
 * Robolectric tests of the purchase screen against a local MarineServer on a free port, whose host
 * and port are published through the UrlUtil.SERVER_SETTING system property. Each test opens the
 * screen from the home screen, clicks Refresh, waits with idle, then reads the text of the whole
 * window. The finally blocks clear the property and stop the server, so later tests never reach a
 * stopped server.
 */
package com.example.dungeons;

import static milator.view.HomeAndChartJobsTest.dialog;
import static milator.view.HomeAndChartJobsTest.home;
import static milator.view.HomeAndChartJobsTest.idle;
import static milator.view.HomeAndChartJobsTest.message;
import static milator.view.HomeAndChartJobsTest.open;
import static milator.view.HomeAndChartJobsTest.clickRow;
import static milator.view.HomeAndChartJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import localserver.MarineServer;
import milator.util.UrlUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

  /** Home "Purchase Chart Folios" lists the server's catalog; the billing stand-in sells nothing. */
  @Test
  public void purchaseScreenListsCatalogAndBillingAnswersUnpaid() throws Exception {
    // Port 0 lets the server pick any free port, which getHostAndPort then reports.
    MarineServer server = new MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
    try {
      Activity purchase = open(home(), "Purchase Chart Folios");
      purchase.findViewById(milator.view.R.id.refresh).performClick();
      // The refresh completes in the background, so the test waits before it reads the list.
      idle(1000);
      assertTrue(text(purchase.getWindow().getDecorView()).contains("Canada Charts, one year"));
      // The billing side sells nothing here, so choosing any row ends in the not-available dialog.
      clickRow(purchase, "United States Charts, one year");
      assertEquals("Purchase of United States Charts, one year is not available at this time.",
          message(dialog()));
    } finally {
      System.clearProperty(UrlUtil.SERVER_SETTING);
      server.stop();
    }
  }

  /** The catalog refreshed once is listed again when the purchase screen is reopened, without another Refresh. */
  @Test
  public void reopenedPurchaseScreenListsTheRefreshedCatalog() throws Exception {
    MarineServer server = new MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty(UrlUtil.SERVER_SETTING, server.getHostAndPort());
    try {
      open(home(), "Purchase Chart Folios").findViewById(milator.view.R.id.refresh).performClick();
      idle(1000);
      // This is a new activity instance and no Refresh is clicked, so the catalog it lists must be
      // the one kept from the earlier refresh.
      Activity again = open(home(), "Purchase Chart Folios");
      idle(1000);
      assertTrue(text(again.getWindow().getDecorView()).contains("Canada Charts, one year"));
    } finally {
      System.clearProperty(UrlUtil.SERVER_SETTING);
      server.stop();
    }
  }
}
