/*
 * run() keeps one connection at a time: readTcp or readUdp opens a socket, publishes it in _socket
 * so stopReader on another thread can close it, then loops on short read timeouts so _stopped and
 * the send queue are checked often. Bytes pass through received, endLine and handleLine, which
 * share _line and _vdm across reads; connected clears both for every new socket. The delegate is
 * called on every connect and error, so it must be registered before the thread starts; delegate
 * calls are skipped once stopped.
 */
package dk.alrorio.ais.reader;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import dk.dma.ais.message.AisMessage;
import dk.dma.ais.sentence.Vdm;

/**
 * Reads NMEA 0183 lines on its own thread, from a TCP server or from UDP datagrams. !AIVDM/!AIVDO
 * sentences, the parts of a multi-part one joined, go to the handlers as AisMessages; every other
 * line goes to the delegate's unhandledMessage. A lost TCP link is retried; an unknown host or a
 * port that cannot be bound ends the reader. Sentences to send wait until the TCP link is up.
 */
public class AisReader extends Thread
{
	/**
	 * Each timeout returns zero bytes and loops back to check _stopped, flush queued sentences and
	 * test the alive timer.
	 */
	private static final int READ_TIMEOUT_MS = 200;
	private static final int CONNECT_TIMEOUT_MS = 10000;
	/**
	 * readerIsAlive fires at most once per interval, and only when a read returns, with data or by
	 * timeout.
	 */
	private static final int ALIVE_INTERVAL_MS = 1000;
	/**
	 * Pause before the next attempt after a non-fatal error; the interrupt from stopReader cuts it
	 * short.
	 */
	private static final int RETRY_DELAY_MS = 5000;

	private final String _host;
	private final int _port;
	private final boolean _udp;

	/**
	 * Copy-on-write, so handlers can be added from another thread while the reader iterates over
	 * them.
	 */
	private final List<Consumer<AisMessage>> _handlers = new CopyOnWriteArrayList<>();
	private AisReaderDelegate _delegate = null;
	/**
	 * Any thread may add; only the reader thread drains it.
	 */
	private final ConcurrentLinkedQueue<String> _toSend = new ConcurrentLinkedQueue<>();

	/**
	 * Set by stopReader on the caller's thread and read by the loops on the reader thread, hence
	 * volatile.
	 */
	private volatile boolean _stopped = false;
	/**
	 * The current socket, published so stopReader can close it and unblock a pending connect or
	 * read.
	 */
	private volatile Closeable _socket = null;

	/**
	 * Accumulates the parts of a multi-part sentence; replaced after each complete or failed
	 * message.
	 */
	private Vdm _vdm = new Vdm();
	/**
	 * Survives across reads, so a line split over two TCP reads is joined.
	 */
	private final StringBuilder _line = new StringBuilder();
	private long _lastAlive = 0;

	AisReader(String host, int port, boolean udp)
	{
		// For example, 0 and 65536 are rejected; 1 and 65535 are accepted.
		if (port < 1 || port > 0xFFFF)
			throw new IllegalArgumentException("Port out of range: " + port);
		_host = host;
		_port = port;
		_udp = udp;
		// Daemon, so a reader left running does not keep the JVM alive.
		setDaemon(true);
		setName("AisReader " + (udp ? "UDP " : "TCP ") + host + ":" + port);
	}

	public void registerHandler(Consumer<AisMessage> handler)
	{
		_handlers.add(handler);
	}

	public void registerDelegate(AisReaderDelegate delegate)
	{
		_delegate = delegate;
	}

	/** Written, with CRLF, once the TCP link is up. A UDP reader only listens and drops them. */
	public void addSentenceToSend(String sentence)
	{
		_toSend.add(sentence);
	}

	/** Ends the reader without waiting for it, so it may be called from a callback on the reader's thread. */
	public void stopReader()
	{
		// The flag is set first so every loop and catch sees it, then the socket is closed to
		// unblock I/O, then a retry sleep is interrupted.
		_stopped = true;
		closeSocket();
		interrupt();
	}

	public void run()
	{
		try
		{
			while (!_stopped)
			{
				try
				{
					if (_udp)
						readUdp();
					else
						readTcp();
				}
				catch (UnknownHostException | BindException e)
				{
					// These end the thread after one report instead of retrying.
					if (!_stopped)
						_delegate.connectionError(true, e.toString());
					return;
				}
				catch (IOException e)
				{
					// Closed so the next attempt opens a fresh socket; if _stopped is already set
					// the reader ends without reporting the error.
					closeSocket();
					if (_stopped)
						return;
					_delegate.connectionError(false, e.toString());
					try
					{
						Thread.sleep(RETRY_DELAY_MS);
					}
					catch (InterruptedException ie)
					{
					}
				}
			}
		}
		finally
		{
			closeSocket();
		}
	}

	private void readTcp() throws IOException
	{
		// Resolved again on every attempt; failure here is the fatal case in run.
		InetAddress address = InetAddress.getByName(_host);
		Socket socket = new Socket();
		// Published before connect so stopReader can abort a connect still in progress.
		_socket = socket;
		socket.connect(new InetSocketAddress(address, _port), CONNECT_TIMEOUT_MS);
		socket.setSoTimeout(READ_TIMEOUT_MS);
		connected();
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] buffer = new byte[4096];
		while (!_stopped)
		{
			// Queued sentences are written before each read, so one waits at most about one read
			// timeout; ISO-8859-1 writes one byte per char.
			for (String sentence; (sentence = _toSend.poll()) != null; )
				out.write((sentence.trim() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			int count = 0;
			try
			{
				count = in.read(buffer);
			}
			catch (SocketTimeoutException e)
			{
			}
			// A count of -1 means the peer closed the stream; as an IOException it makes run
			// retry.
			if (count < 0)
				throw new EOFException("Connection closed by " + _host + ":" + _port);
			received(buffer, count, false);
		}
	}

	private void readUdp() throws IOException
	{
		// A null host gives InetSocketAddress the wildcard address, so the socket binds every
		// interface.
		InetAddress address = _host == null ? null : InetAddress.getByName(_host);
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, _port));
		_socket = socket;
		socket.setSoTimeout(READ_TIMEOUT_MS);
		connected();
		byte[] buffer = new byte[65536];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		while (!_stopped)
		{
			// UDP never sends, so queued sentences are discarded to keep the queue from growing.
			_toSend.clear();
			// receive shrinks the packet length to each datagram's size; resetting it lets the
			// next datagram use the whole buffer.
			packet.setLength(buffer.length);
			int count = 0;
			try
			{
				socket.receive(packet);
				count = packet.getLength();
			}
			catch (SocketTimeoutException e)
			{
			}
			// Also runs on a timeout with count 0; the empty line that endsLine then flushes is
			// dropped by endLine.
			received(buffer, count, true);
		}
	}

	private void connected()
	{
		// A new socket must not continue a half line or half a multi-part message left by the
		// previous one.
		_line.setLength(0);
		_vdm = new Vdm();
		_lastAlive = System.currentTimeMillis();
		if (!_stopped)
			_delegate.connectionSuccessful(true);
	}

	/** Splits the bytes into lines at CR or LF; a datagram also ends the line it holds. */
	private void received(byte[] buffer, int count, boolean endsLine)
	{
		for (int i = 0; i < count; i++)
		{
			// Masking gives 0 to 255, the ISO-8859-1 reading that matches the encoding used for
			// sending.
			char c = (char)(buffer[i] & 0xFF);
			// CRLF ends the line at CR, and the LF then yields an empty line, which endLine drops.
			if (c == '\r' || c == '\n')
				endLine();
			else
				_line.append(c);
		}
		if (endsLine)
			endLine();
		long now = System.currentTimeMillis();
		if (now - _lastAlive >= ALIVE_INTERVAL_MS && !_stopped)
		{
			_lastAlive = now;
			_delegate.readerIsAlive();
		}
	}

	private void endLine()
	{
		String line = _line.toString();
		_line.setLength(0);
		if (line.length() > 0 && !_stopped)
			handleLine(line);
	}

	private void handleLine(String line)
	{
		if (!Vdm.isVdm(line))
		{
			_delegate.unhandledMessage(line);
			return;
		}
		AisMessage message = null;
		try
		{
			// A non-zero return means this part was accepted and more are expected; _vdm keeps it
			// for the next line.
			if (_vdm.parse(line) != 0)
				return;	/* more parts to come */
			message = AisMessage.getInstance(_vdm);
		}
		catch (Exception e)
		{
			/* a bad sentence or message is dropped, with the parts before it */
		}
		// Reset after every complete message and after any failure, so the next sentence starts a
		// new message.
		_vdm = new Vdm();
		if (message != null)
			for (Consumer<AisMessage> handler : _handlers)
				handler.accept(message);
	}

	private void closeSocket()
	{
		// The volatile field is read once, so the null check and the close act on the same socket;
		// errors from close are ignored.
		Closeable socket = _socket;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
