/*
 * Static factories that only pick the transport flag; readers come back unstarted, so callers
 * register a delegate before calling start.
 */
package dk.alrorio.ais.reader;

/**
 * Creates AisReaders. A port outside 1..65535 throws IllegalArgumentException; a host that does not
 * resolve is reported by the started reader as a fatal connection error.
 */
public class AisReaders
{
	/** A TCP client of host:port. */
	public static AisReader createReader(String host, int port)
	{
		return new AisReader(host, port, false);
	}

	/** Listens for datagrams on port, on every interface when host is null. */
	public static AisReader createUdpReader(String host, int port)
	{
		return new AisReader(host, port, true);
	}
}
