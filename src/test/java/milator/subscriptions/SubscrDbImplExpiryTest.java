/*
 * Each test starts from an empty SubscrDbImpl, with the track directory set to a fresh temporary
 * folder. It adds subscriptions by product name, each starting now, with a duration in seconds.
 * YEAR is 365 × 86,400 = 31,536,000 s, and a duration of 0 gives a subscription that has already
 * expired. The tests then check which SubscrDb constant allowGpsFeature returns and whether tides
 * are allowed for a country.
 */
package milator.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscrDbImplExpiryTest {
  private static final double YEAR = 3.1536E07;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private SubscrDbImpl db;
  /**
   * A single timestamp shared by every add in a test.
   */
  private final long now = System.currentTimeMillis();

  @Before
  public void emptyDb() {
    DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
    TrackStorePreferences.getInstance().setTrackDirectory(tmp.getRoot().getPath());
    db = (SubscrDbImpl) SubscrDb.getInstance();
    db.clearSubs();
  }

  @Test
  public void expiredTrialBesideValidChartsAllowsGps() {
    db.addSubscriptionToDb("usmarine", now, YEAR);
    // An expired trial next to a valid chart subscription still allows GPS.
    db.addSubscriptionToDb("marine_trial", now, 0);
    assertEquals(SubscrDb.AllowGpsAccess, db.allowGpsFeature());
  }

  @Test
  public void expiredChartsAskToUpgradeAndAnExpiredTrialAloneDisallows() {
    db.addSubscriptionToDb("usmarine", now, YEAR);
    db.addSubscriptionToDb("gbmarine", now, 0);
    // An expired chart subscription next to a valid one gives the prompt to upgrade, while an
    // expired trial on its own disallows GPS.
    assertEquals(SubscrDb.AllowGpsAfterPromptToUpgrade, db.allowGpsFeature());
    db.clearSubs();
    db.addSubscriptionToDb("marine_trial", now, 0);
    assertEquals(SubscrDb.DisallowGpsAccess, db.allowGpsFeature());
  }

  @Test
  public void tidesNeedAValidCountryTideSubscriptionOrOnlyAValidTrial() {
    db.addSubscriptionToDb("marine_trial", now, YEAR);
    assertTrue(db.hasValidTideSubscriptionForCountry("GB"));
    db.addSubscriptionToDb("gbtides", now, 0);
    // An expired GB tide subscription turns GB tides off even with a valid trial, and a valid
    // record for the same product turns them back on.
    assertFalse(db.hasValidTideSubscriptionForCountry("GB"));
    db.addSubscriptionToDb("gbtides", now, YEAR);
    assertTrue(db.hasValidTideSubscriptionForCountry("GB"));
  }
}
