// Stand-in for the boat's NMEA 0183 / AIS source (instruments, GPS, AIS receiver): plays a file of sentences to the
// app over a TCP server and as UDP datagrams on 127.0.0.1, and records the sentences the app writes back over TCP.
package localserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NmeaFeeder
{
	private final List<String> _lines = new ArrayList<>();
	private final List<String> _received = new CopyOnWriteArrayList<>();
	private final long _intervalMillis;
	private volatile boolean _stopped;
	private ServerSocket _server;
	private DatagramSocket _udp;
	private final List<Socket> _clients = new CopyOnWriteArrayList<>();

	/** Reads the sentences of a file (lines starting with '#' are comments); plays one every intervalMillis, in a loop. */
	public NmeaFeeder(File file, long intervalMillis) throws IOException
	{
		for (String l : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
			if (!l.startsWith("#") && !l.trim().isEmpty())
				_lines.add(l.trim());
		_intervalMillis = intervalMillis;
	}

	/** Listens on 127.0.0.1 at the port (0 picks a free one); each client gets the sentences and may write back. */
	public NmeaFeeder startTcp(int port) throws IOException
	{
		_server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		thread(() -> {
			while (!_stopped)
			{
				Socket s = _server.accept();
				_clients.add(s);
				thread(() -> play(s.getOutputStream(), null, 0));
				thread(() -> record(s));
			}
		});
		return this;
	}

	public int getTcpPort()
	{
		return _server.getLocalPort();
	}

	/** Sends the sentences as datagrams, one a sentence, to 127.0.0.1 at the port. */
	public NmeaFeeder startUdp(int port) throws IOException
	{
		_udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		thread(() -> play(null, _udp, port));
		return this;
	}

	/** The sentences the app wrote, in order. */
	public List<String> getReceived()
	{
		return _received;
	}

	public void stop()
	{
		_stopped = true;
		try
		{
			if (_server != null)
				_server.close();
			for (Socket s : _clients)
				s.close();
		}
		catch (IOException e)
		{
		}
		if (_udp != null)
			_udp.close();
	}

	private void play(OutputStream out, DatagramSocket udp, int port) throws Exception
	{
		while (!_stopped)
			for (String l : _lines)
			{
				if (_stopped)
					return;
				byte[] b = (l + "\r\n").getBytes(StandardCharsets.US_ASCII);
				if (out != null)
				{
					out.write(b);
					out.flush();
				}
				else
					udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(_intervalMillis);
			}
	}

	private void record(Socket s) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
		for (String l; (l = r.readLine()) != null; )
			if (!l.trim().isEmpty())
				_received.add(l.trim());
	}

	private interface Body
	{
		void run() throws Exception;
	}

	private void thread(Body b)
	{
		Thread t = new Thread(() -> {
			try
			{
				b.run();
			}
			catch (Exception e)
			{
				// a closed socket ends its thread
			}
		}, "nmea-feeder");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the feeder: [tcp port (default 10110)] [udp port (default 10111)] [file (default stubs/server/data/nmea.txt)]. */
	public static void main(String[] args) throws Exception
	{
		int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 10110;
		int udp = args.length > 1 ? Integer.parseInt(args[1]) : 10111;
		File f = new File(args.length > 2 ? args[2] : "stubs/server/data/nmea.txt");
		new NmeaFeeder(f, 200).startTcp(tcp).startUdp(udp);
		System.out.println("NMEA/AIS feeder: TCP 127.0.0.1:" + tcp + ", UDP to 127.0.0.1:" + udp + " (" + f + ")");
		Thread.currentThread().join();
	}
}
