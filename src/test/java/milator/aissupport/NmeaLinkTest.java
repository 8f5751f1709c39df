/*
 * Robolectric tests run NmeaInstrumentsService against loopback feeders: either a ServerSocket the
 * service connects to over TCP, or a datagram sent to the UDP port it listens on. Screen turns
 * every callback into one string on a blocking queue, and await drains that queue until the
 * expected string arrives. That lets tests keep in step with the service's threads without sleeps.
 * start stores the link type, host and port in TrackStorePreferences and registers the static
 * listener before it calls startAis. The @After method removes the GPS listener and stops the
 * service if it is still on, so no state carries over between tests.
 */
package milator.aissupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.mapbox.mapboxsdk.maps.MapView;

import dk.dma.ais.message.AisMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.storage.DeviceContext;
import milator.storage.TrackStorePreferences;
import milator.util.Pair;

/** The NMEA/AIS link: loopback TCP and UDP feeders through NmeaConnectionManager and NmeaInstrumentsService. */
@RunWith(RobolectricTestRunner.class)
public class NmeaLinkTest
{
	/** Listens where NmeaInstrumentsUI and the track manager do. */
	static class Screen implements NmeaInstrumentsUIListener, LocationListener
	{
		/**
		 * Events are consumed in arrival order, and await discards anything it skips, so waiting
		 * twice for the same string needs two separate occurrences.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		/**
		 * These are volatile because callbacks can run on a thread other than the test's, which
		 * reads them after await returns.
		 */
		volatile RawInstrumentsData data;
		volatile Location location;

		public void targetAddedOrUpdated(String mmsi, AisMessage aisMessage, long currentRelativeTime, boolean isOld)
		{
			events.add("target " + mmsi);
		}

		public void targetRemovedDueToOverflow(String mmsi)
		{
		}

		public void connectionSuccessful(boolean b)
		{
			events.add("connected " + b);
		}

		public void connectionError(boolean fatal, String message)
		{
			// Only whether the error is fatal is recorded; the message is dropped.
			events.add(fatal ? "fatal" : "error");
		}

		public void nonAisInstrumentsData(RawInstrumentsData parsedData)
		{
			data = parsedData;
			events.add("instruments");
		}

		public void wayPointLocation(NmeaWayPoint newWayPoint)
		{
		}

		public void onLocationChanged(Location newLocation)
		{
			location = newLocation;
			events.add("location");
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			events.add("status " + status);
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}

		/** Skips other events, e.g. the instruments the service replays once after it starts. */
		void await(String expected) throws InterruptedException
		{
			// Each poll waits up to 10 seconds. A null result means nothing arrived in that time,
			// which ends the loop and fails the test.
			for (String event; (event = events.poll(10, TimeUnit.SECONDS)) != null; )
				if (event.equals(expected))
					return;
			fail("no " + expected);
		}
	}

	private final Screen _screen = new Screen();
	private NmeaInstrumentsService _service;

	@Before
	public void createService()
	{
		DeviceContext.prepareDeviceContextNoUI(RuntimeEnvironment.getApplication());
		_service = Robolectric.buildService(NmeaInstrumentsService.class).create().get();
	}

	private void start(int linkType, String host, int port)
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		prefs.setNmeaLinkType(linkType);
		prefs.setAisHostName(host);
		prefs.setAisPort(port);
		// The listener is held statically by the service, so it is set before startAis and cleared
		// again in stop.
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(_screen);
		_service.startAis();
	}

	/** Connected, and the service's one replay of the instruments has passed. */
	private Socket startTcp(ServerSocket server) throws Exception
	{
		start(NmeaConnectionConsts.TCP, "127.0.0.1", server.getLocalPort());
		// accept blocks until the service connects; a backlog of 1 is enough for its single
		// connection.
		Socket feeder = server.accept();
		_screen.await("connected true");
		// This consumes the replay, so the tests' own awaits for instruments match their own
		// sentences.
		_screen.await("instruments");
		return feeder;
	}

	private static void feed(Socket feeder, String line) throws Exception
	{
		// NMEA lines end in CR LF, and ISO-8859-1 writes each char as one byte.
		feeder.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	private LocationManagerInterface nmeaGps()
	{
		return LocationManagerFactory.getLocationManager(RuntimeEnvironment.getApplication(), LocationManagerConsts.NMEA_OVER_WIFI_GEOLOCATOR);
	}

	@After
	public void stop()
	{
		nmeaGps().removeUpdates(_screen);
		// The service may already have stopped itself, as it does after a fatal error.
		if (NmeaInstrumentsService.getNmeaInstrumentsOn())
			_service.stopAis();
		NmeaInstrumentsService.setNmeaInstrumentsUIListener(null);
	}

	@Test
	public void instrumentSentencesAreKeptInMetresAndMetresPerSecondAndGgaGivesAFix() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket feeder = startTcp(server))
		{
			feed(feeder, "$SDDBT,82.1,f,25.0,M,13.7,F*3F");
			_screen.await("instruments");
			assertEquals(25.0, _screen.data.waterDepth(), 1e-9);	/* DBT alone gives the depth the alarms read */
			feed(feeder, "$SDDPT,24.5,0.5,100.0*62");
			_screen.await("instruments");
			assertEquals(24.5, _screen.data.waterDepth(), 1e-9);

			// MWV gives the speed in knots (N), and it is kept in metres per second: 20 × 1852 /
			// 3600 ≈ 10.29 m/s.
			feed(feeder, "$WIMWV,45.0,T,20.0,N,A*26");
			_screen.await("instruments");
			assertEquals(10.29, _screen.data.windSpeed(), 0.01);	/* 20 kn */
			assertEquals(45.0, NmeaInstrumentsService.getWindDirection(), 1e-9);
			feed(feeder, "$WIMWD,270.0,T,268.0,M,19.4,N,10.0,M*5E");
			_screen.await("instruments");
			// MWD carries both 19.4 kn and 10.0 M. The metres-per-second field is the one kept,
			// since 19.4 kn converted would be about 9.98.
			assertEquals(10.0, _screen.data.windSpeed(), 1e-9);
			assertEquals(270.0, NmeaInstrumentsService.getWindDirection(), 1e-9);

			feed(feeder, "$YXMTW,15.5,C*13");
			_screen.await("instruments");
			assertEquals(15.5, _screen.data._waterTemperature, 1e-9);

			// The listener is registered before the GGA arrives so that it receives the fix; the
			// AVAILABLE status shows the registration has taken effect.
			nmeaGps().requestLocationUpdates("gps", 0, 0, _screen);
			_screen.await("status " + LocationProvider.AVAILABLE);
			// 4036.0000 N is 40° 36.0' = 40.6, 07402.1000 W is 74° 2.1' = 74.035, negated for
			// west, and 12.0 M is the altitude.
			feed(feeder, "$GPGGA,120044,4036.0000,N,07402.1000,W,1,08,0.9,12.0,M,-34.0,M,,*4A");
			_screen.await("location");
			assertEquals(40.6, _screen.location.getLatitude(), 1e-9);
			assertEquals(-74.035, _screen.location.getLongitude(), 1e-9);
			assertEquals(12.0, _screen.location.getAltitude(), 1e-9);
		}
	}

	@Test
	public void aTwoPartType5AndAType1GiveATargetWithItsDetails() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket feeder = startTcp(server))
		{
			// These two fragments share sequence id 1 and must be joined before the type 5 report
			// can be decoded.
			feed(feeder, "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C");
			feed(feeder, "$YXMTW,15.5,C*13");	/* other lines may come between the parts */
			feed(feeder, "!AIVDM,2,2,1,A,88888888880,2*25");
			feed(feeder, "!AIVDM,1,1,,A,15?MbV001sJe1bPG>l@3Q2nt0000,0*15");
			// The wait happens inside the try, so the feeder stays open until the target is
			// reported.
			_screen.await("target 351759000");
		}
		// The pair holds the target overlay as first and its static info as second; each details
		// row is itself a Pair of label and value.
		Pair target = NmeaInstrumentsService.getStaticDataAboutMmsi("351759000");
		AisTargetOverlay overlay = (AisTargetOverlay)target.first;
		Map<Object, Object> details = new HashMap<>();
		for (Object row : AisUtils.AisMessageToKeyValuePairs(overlay.aisMessage, (AisTargetStaticInfo)target.second, overlay))
			details.put(((Pair)row).first, ((Pair)row).second);
		// AIS text fields are padded to a fixed width, hence the trim.
		assertEquals("EVER DIADEM", details.get("Name").toString().trim());
		assertEquals("NEW YORK", details.get("Dest.").toString().trim());
		assertEquals("9134270", details.get("IMO Number"));
		assertEquals("Class A", details.get("Ais Target Type"));
		assertEquals("styles/naut_images/classa_ais_extended.png", AisUtils.get_ais_target_icon_path(overlay.aisMessage, false));
	}

	@Test
	public void aWaypointSentQueuesUntilTheLinkIsUp() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The waypoint is sent before accept is called, so the sentence must be held until the
			// connection is taken.
			start(NmeaConnectionConsts.TCP, "127.0.0.1", server.getLocalPort());
			SendToAutoPilot pilot = new SendToAutoPilot();
			pilot.startAutoPilot();
			// Longitude comes first, then latitude, as the expected 4036 N and 07402 W show.
			pilot.sendWplSentence(-74.035, 40.6, "HOME", new MapView(RuntimeEnvironment.getApplication()));
			try (Socket feeder = server.accept())
			{
				// This bounds readLine at 10 seconds, so a sentence that never comes fails the
				// test instead of hanging it.
				feeder.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(feeder.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
				// The pattern accepts any two-letter talker id, any number of trailing zeros in
				// the coordinates, and any two-hex-digit checksum.
				assertTrue(line, line.matches("\\$..WPL,4036\\.0+,N,07402\\.10*,W,HOME\\*[0-9A-F]{2}"));
			}
			finally
			{
				pilot.stopAutoPilot();
			}
		}
	}

	@Test
	public void aUdpDatagramIsSplitIntoItsSentences() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// The probe is closed before start so that the service can bind this port itself.
			port = probe.getLocalPort();
		}
		// UDP only listens, so no host is passed.
		start(NmeaConnectionConsts.UDP, null, port);
		_screen.await("connected true");
		_screen.await("instruments");
		// One datagram holds two sentences, and the second has no trailing CR LF.
		byte[] datagram = "$YXMTW,12.5,C*14\r\n$SDDBT,82.1,f,25.0,M,13.7,F*3F".getBytes(StandardCharsets.ISO_8859_1);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
		}
		// One instruments event arrives per sentence; the one consumed earlier was the replay.
		_screen.await("instruments");
		_screen.await("instruments");
		assertEquals(12.5, _screen.data._waterTemperature, 1e-9);
		assertEquals(25.0, _screen.data.waterDepth(), 1e-9);
	}

	@Test
	public void aBadHostOrPortIsFatalForEveryListener() throws Exception
	{
		synchronized (NmeaConnectionManager.getInstance())	/* the error waits until both listen */
		{
			start(NmeaConnectionConsts.TCP, "10.0.0:1", 10110);	/* refused before any name lookup */
			nmeaGps().requestLocationUpdates("gps", 0, 0, _screen);
		}
		_screen.await("fatal");	/* the service stops itself within the callback */
		// The NMEA location provider tells its listener it is out of service once the link has
		// failed fatally.
		_screen.await("status " + LocationProvider.OUT_OF_SERVICE);
		nmeaGps().removeUpdates(_screen);

		// 70000 is above 65535, the largest TCP port, so this setting is fatal as well.
		start(NmeaConnectionConsts.TCP, "127.0.0.1", 70000);
		_screen.await("fatal");
		assertTrue(!NmeaInstrumentsService.getNmeaInstrumentsOn());
	}

	@Test
	public void depthAndWindAlarmsFireAtTheirThresholds() throws Exception
	{
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		// Both thresholds are in the units the data is kept in: metres for depth and metres per
		// second for wind.
		prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MinDepthNmeaAlarm, 3.0);
		prefs.setThresholdForNmeaAlarm(NmeaAlarmTypes.MaxWindSpeedNmeaAlarm, 10.0);
		NotificationManager notifications = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket feeder = startTcp(server))
		{
			NmeaInstrumentsService.enableNmeaAlarms(NmeaAlarmTypes.MinDepthNmeaAlarm | NmeaAlarmTypes.MaxWindSpeedNmeaAlarm);
			// 4.0 m is above the 3.0 minimum, so the notification still shows the connection
			// status.
			feed(feeder, "$SDDBT,13.1,f,4.0,M,2.2,F*31");
			_screen.await("instruments");
			// Idling the main looper runs anything posted there before the notification is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("CONNECTED", title(notifications));
			// 3.0 m equals the threshold and still trips the alarm, so reaching the limit counts
			// as a breach.
			feed(feeder, "$SDDBT,9.8,f,3.0,M,1.6,F*03");
			_screen.await("instruments");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Minimum Depth Breached", title(notifications));

			feed(feeder, "$WIMWV,45.0,T,19.0,N,A*2C");	/* 9.8 m/s */
			_screen.await("instruments");
			shadowOf(Looper.getMainLooper()).idle();
			// 19 kn is under 10 m/s, so the depth notification is still the latest.
			assertEquals("Minimum Depth Breached", title(notifications));
			// Unit M means 10.0 m/s is taken as is; it equals the threshold and trips the wind
			// alarm.
			feed(feeder, "$WIMWV,45.0,T,10.0,M,A*26");
			_screen.await("instruments");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Maximum Wind Speed Breached", title(notifications));
		}
	}

	private static String title(NotificationManager notifications)
	{
		// The connection status and the alarms share notification id 6, and each post with that id
		// replaces the previous one, so the title always shows the latest state.
		Notification notification = shadowOf(notifications).getNotification(6);
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}
}
