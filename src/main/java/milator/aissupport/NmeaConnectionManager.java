/*
 * A single shared instance, obtained through getInstance, owns one AisReader and fans its events
 * out to the registered delegates. The first addListener opens the connection using the link type,
 * host and port from preferences, and the removal that empties the list stops the reader. Once
 * started, the reader runs on a separate thread. It delivers decoded AIS messages through accept
 * and other lines through unhandledMessage, which parses them into NMEA Sentence objects before
 * passing them on. _connected tracks the link so that listeners joining later can be told at once
 * that it is up.
 */
package milator.aissupport;

import java.util.function.Consumer;

import dk.dma.ais.message.AisMessage;
import dk.alrorio.ais.reader.AisReader;
import dk.alrorio.ais.reader.AisReaderDelegate;
import dk.alrorio.ais.reader.AisReaders;

import java.util.Vector;

import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.Sentence;

import milator.storage.TrackStorePreferences;
import milator.util.Dbg;

class NmeaConnectionManager implements Consumer<AisMessage>, AisReaderDelegate
{
	interface NmeaConnectionManagerDelegate
	{
		public void connectionError(boolean fatal, String errorString);
		public void connectionSuccessful(boolean wasAlreadyConnected);
		public void readerIsAlive();
		public void handleAisMessage(AisMessage aisMsg);
		public void handleNonAisMessage(Sentence nonAisMessage);
	}

	private static NmeaConnectionManager s_nmeaconnmanager = null;

	/**
	 * Null until the first listener is added. The Vector accepts duplicates, so a delegate added
	 * twice receives every event twice.
	 */
	private Vector _listenersV = null;	/* List of NmeaConnectionManagerDelegate */

	AisReader _reader = null;	/* The one interested in Ais and Nmea mesages */
	private boolean _connected = false;
	
	/**
	 * Starts the connection only when this listener is the first one. Otherwise a link that is
	 * already up is reported at once with wasAlreadyConnected true; if it is not up yet, the later
	 * connectionSuccessful callback reaches this listener along with the others.
	 */
	public synchronized void addListener(NmeaConnectionManagerDelegate listener)
	{
		boolean justCreated = false;	/* Listening for the first time */
		if (_listenersV == null)
		{
			_listenersV = new Vector();
			justCreated  = true;
		}
		
		_listenersV.addElement(listener);
		
		if (_listenersV.size() == 1)
			justCreated = true;
		
		if (justCreated == true)
		{
			startAisConnection();
		}
		else	
		{
			if (_connected)
				listener.connectionSuccessful(true /* already connected */);
		}
	}

	/**
	 * Holds the same lock as the distribute methods, so the reader is stopped only after any
	 * delivery in progress has finished.
	 */
	public synchronized void removeListener(NmeaConnectionManagerDelegate listener)
	{
		boolean justOneListener = false;	/* Last listener is being removed */
		if (_listenersV != null && _listenersV.size() == 1)
			justOneListener  = true;
		
		if (_listenersV != null)
			_listenersV.remove(listener);
		
		if (justOneListener == true)
		{
			endAisConnection();	/* Last connection is closing. Process shutdown and cleanup */
		}
	}

	
	/**
	 * Reads _reader once into a local, so a concurrent endAisConnection that sets it to null
	 * cannot cause a null dereference here. Sentences are dropped when no reader exists.
	 */
	public void sendSentence(String sentence)
	{
		AisReader reader = _reader;
		
		if (reader != null)
			reader.addSentenceToSend(sentence);
	}
	
	/**
	 * Synchronized like addListener and removeListener. Listeners are called while the lock is held,
	 * and may remove themselves, so each loop runs over a copy of the list.
	 */
	private synchronized void distributeConnectionError(boolean fatal, String errorString)
	{
		if (_listenersV != null)
		{
			for (Object listener : _listenersV.toArray())
				((NmeaConnectionManagerDelegate)listener).connectionError(fatal, errorString);
		}
	}

	private synchronized void distributeConnectionSuccessful(boolean wasAlreadyConnected)
	{
		if (_listenersV != null)
		{
			for (Object listener : _listenersV.toArray())
				((NmeaConnectionManagerDelegate)listener).connectionSuccessful(wasAlreadyConnected);
		}
	}

	private synchronized void distributeReaderIsAlive()
	{
		if (_listenersV != null)
		{
			for (Object listener : _listenersV.toArray())
				((NmeaConnectionManagerDelegate)listener).readerIsAlive();
		}
	}

	private synchronized void distributeHandleAisMessage(AisMessage aisMsg)
	{
		if (_listenersV != null)
		{
			for (Object listener : _listenersV.toArray())
				((NmeaConnectionManagerDelegate)listener).handleAisMessage(aisMsg);
		}
	}
	
	private synchronized void distributeHandleNonAisMessage(Sentence sentence)
	{
		if (_listenersV != null)
		{
			for (Object listener : _listenersV.toArray())
				((NmeaConnectionManagerDelegate)listener).handleNonAisMessage(sentence);
		}
	}
	
	/**
	 * Returns early if a reader already exists. A link type other than TCP or UDP returns without
	 * telling the listeners. A creation failure is reported as fatal to every listener and leaves
	 * _reader null, so a later start can try again.
	 */
	private void startAisConnection()
	{
		if (_reader != null)
		{
			Dbg.println("Already connected to AIS Server.");
			return;
		}
		
		_connected = false;
		
	    AisReader reader = null;
	    
	    TrackStorePreferences prefs = TrackStorePreferences.getInstance();
	    
	    int connectionType = prefs.getNmeaLinkType();
	    
	    int nmeaPort = prefs.getAisPort();
	    
	    try
	    {
	    	if (connectionType == NmeaConnectionConsts.TCP)
	    	{
	    		String hostName = prefs.getAisHostName();
	    		reader = AisReaders.createReader(hostName, nmeaPort);
	    	}
	    	else if (connectionType == NmeaConnectionConsts.UDP)
	    		reader = AisReaders.createUdpReader(null, nmeaPort);
	    	else
	    	{
	       		Dbg.println("Should be IllegaleStateException");
	       		return;
	    	}
	    		
	    }
	    catch (Exception e)
	    {
	    	/* Report the error to the listeners and return */
	    	distributeConnectionError(true, "Error ocurred creating AisReader. Please check the IP Address and port number." + e.toString());
	    	return;
	    }
	         
	    // The handler and the delegate are registered before start so the reader has both
	    // callbacks from its first message on.
	    _reader = reader;
	    // Register message handler
	    _reader.registerHandler(this);
	    
	    _reader.registerDelegate(this);

	  	// Start separate reader thread
	    _reader.start();    	
	}
	
	
	/**
	 * Clears _connected and drops the reader even if stopReader throws. When no reader was ever
	 * created, the resulting exception is absorbed by the catch.
	 */
	private void endAisConnection()
	{
		try
		{
			_connected = false;
			_reader.stopReader();
		}
		catch (Exception e)
		{
			
		}
		_reader = null;
	}
	
	/**
	 * Called by the reader for each decoded AIS message; it takes the manager lock to fan the
	 * message out.
	 */
	public void accept(AisMessage aisMsg)
	{
		distributeHandleAisMessage(aisMsg);
	}

	/**
	 * _connected is updated before the listeners are called, so an addListener made during or
	 * after the callback sees the new state.
	 */
	public void connectionError(boolean fatal, String errorString)
	{
		_connected = false;
		distributeConnectionError(fatal, errorString);
	}

	public void connectionSuccessful(boolean wasAlreadyConnected)
	{
		_connected = true;
		distributeConnectionSuccessful(wasAlreadyConnected);
	}

	public void readerIsAlive()
	{
		distributeReaderIsAlive();
	}
	
	/**
	 * Receives as raw text the lines the AIS reader does not decode. Each line is parsed with the
	 * marine NMEA library; a null result or a parse error is logged or skipped, and the line is
	 * dropped.
	 */
	public void unhandledMessage(String s)
	{
		Dbg.println(s);

		// e.g. $SDDBT,82.1,f,25.0,M,13.7,F*33

		SentenceFactory sf = SentenceFactory.getInstance();
		
		Sentence nmeaMessage = null;
		
		try
		{
			nmeaMessage = sf.createParser(s);

			if (nmeaMessage != null)
			{
				distributeHandleNonAisMessage(nmeaMessage);
			}
		}
		catch (IllegalArgumentException e)
		{
			Dbg.println("Error parsing" + e.toString());
		}
		catch (IllegalStateException e)
		{
			Dbg.println("Error parsing" + e.toString());
		}
		catch (Exception e)
		{
			Dbg.println("Error parsing" + e.toString());
		}
	}
	
	public static NmeaConnectionManager getInstance()
	{
		if (s_nmeaconnmanager == null)
			s_nmeaconnmanager = new NmeaConnectionManager();
		return s_nmeaconnmanager;
	}	
}
