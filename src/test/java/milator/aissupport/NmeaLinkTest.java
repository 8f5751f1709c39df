package milator.aissupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dk.alrorio.ais.reader.AisReader;
import dk.alrorio.ais.reader.AisReaderDelegate;
import dk.alrorio.ais.reader.AisReaders;
import dk.dma.ais.message.AisMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.Sentence;

import org.junit.After;
import org.junit.Test;

import milator.util.MutableInteger;

/** The NMEA/AIS link: the app's reader fed by loopback TCP and UDP, its lines parsed into the instrument and target data. */
public class NmeaLinkTest
{
	/** Takes what the reader hands on as NmeaConnectionManager and NmeaInstrumentsService do. */
	static class Link implements AisReaderDelegate, Consumer<AisMessage>
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		final RawInstrumentsData data = new RawInstrumentsData();
		final AisReader reader;
		AisTargetStaticInfo staticInfo;
		AisMessage target;
		boolean stopOnError;

		Link(AisReader reader)
		{
			this.reader = reader;
			reader.registerHandler(this);
			reader.registerDelegate(this);
			reader.start();
		}

		public void connectionError(boolean fatal, String errorString)
		{
			if (stopOnError)
				reader.stopReader();
			events.add(fatal ? "fatal" : "error");
		}

		public void connectionSuccessful(boolean wasAlreadyConnected)
		{
			events.add("connected " + wasAlreadyConnected);
		}

		public void readerIsAlive()
		{
		}

		public void unhandledMessage(String line)
		{
			Sentence sentence = SentenceFactory.getInstance().createParser(line);
			data.handleNonAisMessage(sentence, new MutableInteger(0));
			events.add(sentence.getSentenceId());
		}

		public void accept(AisMessage message)
		{
			if (staticInfo == null)
				staticInfo = AisTargetStaticInfo.AisTargetStaticInfoFromAisMessage(message);
			else
				staticInfo.updateFromAisMessage(message);
			if (message.getValidPosition() != null)
				target = message;
			events.add("AIS " + message.getMsgId());
		}

		String next() throws InterruptedException
		{
			return events.poll(10, TimeUnit.SECONDS);
		}
	}

	private Link _link;

	@After
	public void stop()
	{
		if (_link != null)
			_link.reader.stopReader();
	}

	private static void feed(Socket feeder, String line) throws Exception
	{
		feeder.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void tcpInstrumentSentencesAreKeptInMetresAndMetresPerSecond() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			_link = new Link(AisReaders.createReader("127.0.0.1", server.getLocalPort()));
			try (Socket feeder = server.accept())
			{
				assertEquals("connected true", _link.next());
				feed(feeder, "$SDDBT,82.1,f,25.0,M,13.7,F*3F");
				assertEquals("DBT", _link.next());
				assertEquals(25.0, _link.data.waterDepth(), 1e-9);	/* DBT alone gives the depth the alarms read */
				feed(feeder, "$SDDPT,24.5,0.5,100.0*62");
				assertEquals("DPT", _link.next());
				assertEquals(24.5, _link.data.waterDepth(), 1e-9);

				feed(feeder, "$WIMWV,45.0,T,20.0,N,A*26");
				assertEquals("MWV", _link.next());
				assertEquals(10.29, _link.data.windSpeed(), 0.01);	/* 20 kn */
				feed(feeder, "$WIMWD,270.0,T,268.0,M,19.4,N,10.0,M*5E");
				assertEquals("MWD", _link.next());
				assertEquals(10.0, _link.data.windSpeed(), 1e-9);
				assertEquals(270.0, _link.data._windDirection, 1e-9);

				feed(feeder, "$YXMTW,15.5,C*13");
				assertEquals("MTW", _link.next());
				assertEquals(15.5, _link.data._waterTemperature, 1e-9);
			}
		}
	}

	@Test
	public void tcpTwoPartType5AndType1GiveATargetWithItsDetails() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			_link = new Link(AisReaders.createReader("127.0.0.1", server.getLocalPort()));
			try (Socket feeder = server.accept())
			{
				assertEquals("connected true", _link.next());
				feed(feeder, "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C");
				feed(feeder, "$YXMTW,15.5,C*13");	/* other lines may come between the parts */
				feed(feeder, "!AIVDM,2,2,1,A,88888888880,2*25");
				assertEquals("MTW", _link.next());
				assertEquals("AIS 5", _link.next());
				feed(feeder, "!AIVDM,1,1,,A,15?MbV001sJe1bPG>l@3Q2nt0000,0*15");
				assertEquals("AIS 1", _link.next());
			}
		}
		assertEquals(351759000, _link.target.getUserId());
		assertEquals(40.6, _link.target.getValidPosition().getLatitude(), 1e-6);
		assertEquals("EVER DIADEM", _link.staticInfo.getName().trim());
		assertEquals("NEW YORK", _link.staticInfo.getDest().trim());
		assertEquals(9134270, _link.staticInfo.getImo());
	}

	@Test
	public void aSentenceQueuedBeforeConnectIsWrittenOnceConnected() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			AisReader reader = AisReaders.createReader("127.0.0.1", server.getLocalPort());
			reader.addSentenceToSend("$ECWPL,4036.000,N,07402.100,W,HOME*46");
			_link = new Link(reader);
			try (Socket feeder = server.accept())
			{
				feeder.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(feeder.getInputStream(), StandardCharsets.ISO_8859_1));
				assertEquals("$ECWPL,4036.000,N,07402.100,W,HOME*46", in.readLine());
			}
		}
	}

	@Test
	public void aUdpDatagramIsSplitIntoItsLines() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		_link = new Link(AisReaders.createUdpReader(null, port));
		assertEquals("connected true", _link.next());
		byte[] datagram = "$YXMTW,15.5,C*13\r\n$WIMWV,45.0,T,20.0,N,A*26".getBytes(StandardCharsets.ISO_8859_1);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
		}
		assertEquals("MTW", _link.next());
		assertEquals("MWV", _link.next());
	}

	@Test
	public void aBadHostOrPortIsFatal() throws Exception
	{
		_link = new Link(AisReaders.createReader("10.0.0:1", 10110));	/* refused before any name lookup */
		assertEquals("fatal", _link.next());
		try
		{
			AisReaders.createReader("127.0.0.1", 70000);
			fail();
		}
		catch (IllegalArgumentException e)
		{
			/* NmeaConnectionManager reports it as fatal */
		}
	}

	@Test
	public void aRefusedLinkStopsWhenStoppedFromItsOwnCallback() throws Exception
	{
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		_link = new Link(AisReaders.createReader("127.0.0.1", port));
		_link.stopOnError = true;	/* as a listener's removeListener does on the reader's thread */
		assertEquals("error", _link.next());
		_link.reader.join(7000);
		assertFalse(_link.reader.isAlive());
		assertNull(_link.events.poll());
	}
}
