/*
 * Holds the app's user preferences, loads them from an XML options file and writes them back, and
 * turns the stored unit choices into formatted text and file paths. Callers usually reach it
 * through a shared instance that getInstance creates lazily. Construction and reload both run
 * initFromScratch, which first assigns every default and then lets setPreferencesFromFile
 * overwrite only the attributes present in the file; this lets savePreferences leave out many
 * values that equal their defaults. Many on/off settings are packed as bits into _boolFlags and
 * _nmeaBoolFlags through setOrUnsetBitFlagViaOr and isBitSetInVal. The formatting methods read the
 * distance, depth, weather and coordinate indices kept here, and the path methods join fixed names
 * under the track directory.
 */
package milator.storage;

import android.os.Environment;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.util.CalorieCalculator;
import milator.util.DateTimeUtil;
import milator.util.FileUtil;
import milator.util.MapConsts;
import milator.util.MathUtil;
import milator.util.StringUtil;
import milator.util.UnitUtil;
import milator.util.UnitUtilPptg;

public class TrackStorePreferences 
{	
	 /**
	  * Sentence indices run from 0 to 4, and each index is also the bit position of its enable
	  * flag in _nmeaBoolFlags. NUM_OUTPUT_NMEA_SENTENCES is 5, one past the last index, so loops
	  * over sentences must stop below it.
	  */
	 public static final int XXX_NMEA_SENTENCE_TYPE_UNKNOWN = -1;
	 public static final int RMB_NMEA_SENTENCE = 0;
	 public static final int RMC_NMEA_SENTENCE = 1;
	 public static final int APB_NMEA_SENTENCE = 2;
	 public static final int XTE_NMEA_SENTENCE = 3;
	 public static final int BWC_NMEA_SENTENCE = 4;
	 public static final int NUM_OUTPUT_NMEA_SENTENCES = BWC_NMEA_SENTENCE+1;
	 
	 /**
	  * Single-bit masks derived from the sentence indices: RMB is 1, RMC 2, APB 4, XTE 8 and BWC
	  * 16, so each sentence owns its own bit in _nmeaBoolFlags.
	  */
	 private static final int RMB_SEND_ENABLED = (1 << RMB_NMEA_SENTENCE);
	 private static final int RMC_SEND_ENABLED = (1 << RMC_NMEA_SENTENCE);
	 private static final int APB_SEND_ENABLED = (1 << APB_NMEA_SENTENCE);
	 private static final int XTE_SEND_ENABLED = (1 << XTE_NMEA_SENTENCE);
	 private static final int BWC_SEND_ENABLED = (1 << BWC_NMEA_SENTENCE);
	 
	 /**
	  * Distance unit indices stored in _metric, in the same order as the _supportedMetrics labels.
	  * NUM_SUPPORTED_UNITS (3) is the exclusive upper bound that getMetric and isValidMetricUnit
	  * check.
	  */
	 private static final int KM_UNIT =0;
	 private static final int MI_UNIT =1;
	 private static final int NM_UNIT =2;
	 private static final int NUM_SUPPORTED_UNITS = NM_UNIT + 1;
	 
     /**
      * A port of -1 marks an unset AIS port. savePreferences writes the ap attribute only when the
      * port differs from -1.
      */
     private static final int DEFAULT_AIS_PORT = -1;
     private static final double DEFAULT_AIS_LOST_THRESHOLD = 5.0;
     private static final String DEFAULT_AIS_HOST_NAME = "";
	 
	private static final String s_weatherdbFileName = "blcweather4.db";
	
	//Distance units
	static private String[] _supportedMetrics = {"km (Kilo Metres)", "mi (Miles)", "NM (Nautical Miles)"};
	
	//Depth units
	static String[] _supportedDepthUnits = { "ft", "m", "fathom"};

	//Network modes
	static private String[] _supportedMapNetworkModes = {"Offline+Net", "Offline (Strict)"};

	//Network modes - used for debug version
	static private String[] _supportedMapNetworkModes_debug = {"Offline+Net", "Offline", "Net Only"};
	
    /**
     * savePreferences compares against this value and writes sp and sv together, only when
     * _useSizeParam differs from it.
     */
    private static boolean DEFAULT_USE_SIZE_PARAM = false;

    private static final int DEFAULT_SIZE_TO_TRY = 32;

	/**
	 * A value of -1 means no sensitivity was chosen, and savePreferences writes the move attribute
	 * only for other values.
	 */
	int _movementSensitivity;
	boolean _disableRealtimeTrackOverlay;
	boolean _bearingToCenter;
	boolean _productExpired;
	int _coordinatesType;
	int _geolocatorProvider;
    boolean _showLatLon;
	boolean _backLitOnAllowed;
	boolean _courseUpDisabled;
    
	boolean _disableUploadProxy;
	int _nmeaLinkType;
	double _depthOffset = DEFAULT_DEPTH_OFFSET;

	String _baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
	
	// wind speeds are in metres per second, depths in metres
	private double _threshMinDepthAlarm;
	/**
	 * The four alarm thresholds are filled by initNmeaAlarmThreshDefaults from
	 * getDefaultValueForNmeaAlarm. They are read and written through the alarm type codes 1, 2, 4
	 * and 8.
	 */
	private double _threshMinWindSpeedAlarm;
	private double _threshMaxDepthAlarm;
	private double _threshMaxWindSpeedAlarm;
	
	/**
	 * The three shading depths are reset together by resetShadingDepthDefaults, and each is saved
	 * only when it differs from its own constant.
	 */
	private double _shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH;
	private double _safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
	private double _deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;
	
	/**
	 * initFromScratch overwrites these initializers with the DEFAULT_ constants, and
	 * savePreferences compares against those constants. To change what counts as a default, change
	 * the constants.
	 */
	private double _anchorAlarmRadius = 50.0;
	private double _boatDraft = 2.7;
	private double _comfortableWaveHeight = 1.5;
	
	/**
	 * setFuelUnit keeps this at 0 or 1, and the fu attribute is written only when it is not 1.
	 */
	private int _fuelUnit = 1;
	private double _cruisingSpeed = 1.28611; //2.5 knots -> metrepersec
	private double _fuelConsumption = 4.0;

	/**
	 * setMapNetworkMode keeps this between 0 and 2, and savePreferences always writes it as mnm.
	 */
	private int _mapNetworkMode = 0;

	// 0 = day scheme, 1 = dusk scheme
	private int _mapColorScheme = 0;
	
	//----- monitored unit type --------------------------------
	private int _precipitationUnit;
	/**
	 * Weather unit indices; their defaults depend on the start country. The setters accept 0 to 2
	 * for precipitation and temperature, and 0 to 3 for pressure.
	 */
	private int _pressureUnit;
	private int _temperatureUnit;
	
	//----- comfortable weather conditions --------------------------------
	private double _comfortableTemp = DEFAULT_COMFORTABLE_TEMP;
	/**
	 * When saving, the comfortable-weather values are compared against their DEFAULT_ constants.
	 * Code can also reach them by forecast type through getComfortableValue and
	 * setComfortableValue.
	 */
	private double _comfortablePres = DEFAULT_COMFORTABLE_PRES;
	
	//mm
	private double _comfortablePrec = 0.001;
	
	//m/sec
	private double _comfortableGust = DEFAULT_COMFORTABLE_GUST;

	//-------------------------------------------------------
	private boolean _voicePromptsEnabled = true;
	
	/**
	 * Assigned by loadPersistentStateFromFile on each initFromScratch. savePersistentMapState
	 * checks it for null before writing.
	 */
	private PersistentMapState _persMapState = null;

	// Generic bool flags need to be an int value to save to file...
	private int _boolFlags = 0;
	
	// Nmea output prefs
	private String _talkerid = DEFAULT_TALKER_ID;
	/**
	 * Both flag integers pack on/off settings as bits, so each set saves as one integer attribute.
	 * _nmeaBoolFlags holds one enable bit per output sentence.
	 */
	private int _nmeaBoolFlags = 0;
	
	/**
	 * Shared instance returned by getInstance and assigned on its first call.
	 */
	static TrackStorePreferences _singleton = null;

	/**
	 * Creating an instance reads both the options file and the persistent map state file at once,
	 * through initFromScratch.
	 */
	public TrackStorePreferences() {
		initFromScratch();
	}
	
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TrackStorePreferences getInstance() {		
		if (_singleton == null) {
			_singleton = new TrackStorePreferences();
		}
		return _singleton;
	}
	/**
	 * Discards every in-memory change that has not been saved: all fields return to their defaults
	 * and are then reread from the files.
	 */
	public void reload() 
	{
		initFromScratch();
	}
	
	/**
	 * The order of steps matters. Defaults are assigned first, then setPreferencesFromFile
	 * overwrites only what the file contains, then the map state is loaded. _trackDirectory is set
	 * first because the persistent state path is built from it.
	 */
	private void initFromScratch()
	{
		_trackDirectory = DeviceContext.getTopDirectory();
		_metric = getDefaultDistanceUnit();
		_depthUnit = getDefaultDepthUnit();
		_shallowDepth = getDefaultShallowDepth();
		_milatorType =0;
		_weight = 70;
		_tosAccepted = false;
		_interval = 1;
		_exportDirectory = null;
		_emailAddress = "";
		_exportToFile = false;
		
		_useSizeParam = DEFAULT_USE_SIZE_PARAM;
		_sizeValue = DEFAULT_SIZE_TO_TRY;
		_handleNegativeElevVals = false;
		_productExpired = false;
		_disableStatsExport = false;
		_disableUploadProxy = false;
		_showVertical = false;
		_lifeLongSummary = false;
		_digitalZoom = DEFAULT_DIGITAL_ZOOM_VALUE;
		_showLatLon = false;
		_backLitOnAllowed = true;
		_courseUpDisabled = false;
		_disableRealtimeTrackOverlay = false;
		_movementSensitivity = -1;
		_coordinatesType = 0;
		_bearingToCenter = false;
		_geolocatorProvider = 0;
		
		// Clears _boolFlags and also resets the highlight range fields. Both are replaced later if
		// the file has boolflags or hri and hrx attributes.
		setDefaultBoolFlags();
		
		_aisHostName = DEFAULT_AIS_HOST_NAME;
		_aisPort = DEFAULT_AIS_PORT;
		_aisLostThreshold = DEFAULT_AIS_LOST_THRESHOLD;
		_nmeaLinkType = DEFAULT_NMEA_LINK_TYPE;
		
		_depthOffset = DEFAULT_DEPTH_OFFSET;
		_baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
		
		resetShadingDepthDefaults();
		
		// Restores the default talker id and the default sentence mask of 15, with RMB, RMC, APB
		// and XTE on and BWC off.
		setDefaultNmeaOutputPrefs();
		
		_fuelUnit = 1;
		_cruisingSpeed = DEFAULT_CRUISING_SPEED;
		_fuelConsumption = 4.0;
		_anchorAlarmRadius = DEFAULT_ANCHOR_ALARM_RADIUS;
		_boatDraft = DEFAULT_BOAT_DRAFT;
		_comfortableWaveHeight = DEFAULT_COMFORTABLE_WAVE_HEIGHT;
		
		_comfortableTemp = DEFAULT_COMFORTABLE_TEMP;
		_comfortablePres = DEFAULT_COMFORTABLE_PRES;
		_comfortablePrec = DEFAULT_COMFORTABLE_PREC;
		_comfortableGust = DEFAULT_COMFORTABLE_GUST;
		
		_precipitationUnit = getDefaultPrecipitationUnit();
		_pressureUnit = getDefaultPressureUnit();
		_temperatureUnit = getDefaultTemperatureUnit();
		
		_mapNetworkMode = DEFAULT_MAP_NETWORK_MODE;
		_mapColorScheme = DEFAULT_MAP_COLOR_SCHEME;
		
		initNmeaAlarmThreshDefaults();
		
		// Must run after every default above. If the file is missing or unreadable, those defaults
		// stay in place.
		setPreferencesFromFile();
		
		loadPersistentStateFromFile();
	}

	public void setInterval (short interval)
	{
		_interval = interval;
	}

	public short getInterval ()
	{
		return _interval;
	}

	public void setTosAccepted (boolean tosAccepted)
	{
		_tosAccepted = tosAccepted;
	}

	public boolean getTosAccepted ()
	{
		return _tosAccepted;
	}

	public void setUseSizeParam (boolean useSizeParam)
	{
		_useSizeParam = useSizeParam;
	}

	public boolean getUseSizeParam ()
	{
		return _useSizeParam;
	}

	public void setSizeValue (int sizeValue)
	{
		_sizeValue = sizeValue;
	}

	public int getSizeValue ()
	{
		return _sizeValue;
	}

	public String[] getSupportedMetrics ()
	{		
		return _supportedMetrics;
	}
	
	public void setTrackDirectory (String filepath)
	{
		_trackDirectory = filepath;		
	}

	public String getTrackDirectory ()
	{
		return _trackDirectory;
	}
	
	public String getTrackDirectoryUrl () 
	{
		return _trackDirectory;
	}

	public String getBaseDirUrl ()
	{		
		return getTrackDirectoryUrl();
	}
	
	/**
	 * Each path helper adds a slash only when the base lacks one, so a base of "/data/app" and a
	 * base of "/data/app/" both give "/data/app/test.ser".
	 */
	public String getTestSerializeFileUrl ()
	{
        String baseDirUrl = getTrackDirectoryUrl();
		if (!baseDirUrl.endsWith("/")) 
		{
			baseDirUrl += "/";
        }
		
		return (baseDirUrl + "test.ser");		
	}

	public String getTestSerializeRunFileUrl ()
	{
       String baseDirUrl = getTrackDirectoryUrl();
		if (!baseDirUrl.endsWith("/")) 
		{
			baseDirUrl += "/";
        }
		
		return (baseDirUrl + "run.ser");		
	}

	public String getTmpGzipFileUrl ()
	{
		String baseDirUrl = getTrackDirectoryUrl();
		
		if (!baseDirUrl.endsWith("/")) 
		{
			baseDirUrl += "/";
        }

		return (baseDirUrl + "track.gpx.gz");
	}
	
	public String getTmpStatsFileUrl ()
	{
	   String baseDirUrl = getTrackDirectoryUrl();
	
		if (!baseDirUrl.endsWith("/")) 
		{
			baseDirUrl += "/";
	    }

		return (baseDirUrl + "stats.gpx.gz");
	}
	
	/**
	 * Unlike the data files, the options file location comes from DeviceContext and not from the
	 * track directory.
	 */
	private String getOptionsFileUrl ()
	{
		return DeviceContext.getOptionsFileUrl();	
	}
	
	/**
	 * Serialises the settings as attributes of a single options element, with the email, AIS host
	 * and basemap key as CDATA child elements. Some values are always written; most others are
	 * written only when they differ from their defaults. Because initFromScratch restores those
	 * defaults before reading, omitted values come back unchanged.
	 */
	public void savePreferences()
	{		
		StringBuffer sb = new StringBuffer();
		sb.append("<options ");
		sb.append(" kph=\""+ _metric+"\"");
		
		sb.append(" du=\""+ _depthUnit +"\"");
		sb.append(" sd=\""+ _shallowDepth+"\"");
		
		sb.append(" mnm=\"" + _mapNetworkMode +"\"");		
		sb.append(" weight=\""+ _weight +"\"");		
		sb.append(" type=\"" + _milatorType +"\"");
		sb.append(" tos=\"" + (_tosAccepted ? "1" : "0") +"\"");
		sb.append(" boolflags=\"" + _boolFlags +"\"");

		// getDefaultNmeaBoolFlags computes the default mask without changing _nmeaBoolFlags, so
		// this attribute appears only when the mask has been customised.
		if (_nmeaBoolFlags != getDefaultNmeaBoolFlags()) {
			sb.append(" nmeabflags=\"" + _nmeaBoolFlags +"\"");
		}
		
		if (_geolocatorProvider != 0) {
			sb.append(" gt=\"" + _geolocatorProvider +"\"");
		}
		if (!_talkerid.equals(DEFAULT_TALKER_ID)) {
			//Let us not pollute...
			sb.append(" ti=\"" + _talkerid +"\"");
		}
		if (_fuelUnit != 1) {
			sb.append(" fu=\"" + _fuelUnit +"\"");
		}
		
		if (_mapColorScheme != DEFAULT_MAP_COLOR_SCHEME) {
			sb.append(" mcs=\"" + _mapColorScheme +"\"");
		}

		// The range endpoints are stored only while the highlight bit (0x8000) is set in
		// _boolFlags. That bit is saved in boolflags, so on reload the flag and the range come
		// back together.
		if (getHighlightDepthRangeEnabled()) {
			sb.append(" hri=\"" + _highlightRangeMin +"\"");
			sb.append(" hrx=\"" + _highlightRangeMax +"\"");
		}
		
		if (_cruisingSpeed != DEFAULT_CRUISING_SPEED) {
			sb.append(" cs=\"" + _cruisingSpeed +"\"");
		}
		if (_fuelConsumption != DEFAULT_FUEL_CONSUMPTION) {
			sb.append(" fc=\"" + _fuelConsumption +"\"");
		}
		
		// negelev, statsexport, showvert, uploadproxy and interval are always written, whatever
		// their value.
		sb.append( " negelev=\"" + (_handleNegativeElevVals ? "1" : "0") +"\"");
		sb.append( " statsexport=\"" + (_disableStatsExport ? "1" : "0") + "\"");
		sb.append( " showvert=\"" + (_showVertical ? "1" : "0") + "\"");
		if (_aisPort != -1) {
			sb.append( " ap=\"" + _aisPort + "\"");
		}
		if (_aisLostThreshold != DEFAULT_AIS_LOST_THRESHOLD) {
			sb.append( " al=\"" + _aisLostThreshold + "\"");
		}
		if (_depthOffset != DEFAULT_DEPTH_OFFSET) {
			sb.append( " do=\"" + _depthOffset + "\"");
		}
		if (_shallowShadingDepth != DEFAULT_SHALLOW_SHADING_DEPTH) {
			sb.append( " sdsh=\"" + _shallowShadingDepth + "\"");
		}
		if (_safetyShadingDepth != DEFAULT_SAFETY_SHADING_DEPTH) {
			sb.append( " sfsh=\"" + _safetyShadingDepth + "\"");
		}
		if (_deepShadingDepth != DEFAULT_DEEP_SHADING_DEPTH) {
			sb.append( " dpsh=\"" + _deepShadingDepth + "\"");
		}
		if (_nmeaLinkType != DEFAULT_NMEA_LINK_TYPE) {
			sb.append( " nl=\"" + _nmeaLinkType + "\"");
		}
		
		// lifelong is written only when true, so a missing attribute means false.
		if (_lifeLongSummary) {
			sb.append( " lifelong=\"" + (_lifeLongSummary ? "1" : "0") + "\"");
		}

		if (_digitalZoom != DEFAULT_DIGITAL_ZOOM_VALUE) {
			sb.append( " " + DIGITAL_ZOOM_KEY + "=\"" + (_digitalZoom ? "1" : "0") + "\"");
		}

		// Switches that default to true, such as voice prompts and backlight, are written only
		// when false. Those that default to false are written only when true.
		if (!_voicePromptsEnabled) {
			sb.append( " vp=\"" + (_voicePromptsEnabled ? "1" : "0") + "\"");
		}

		if (_showLatLon) {
			sb.append( " sl=\"" + (_showLatLon ? "1" : "0") + "\"");
		}

		if (!_backLitOnAllowed) {
			sb.append( " bl=\"" + (_backLitOnAllowed ? "1" : "0") + "\"");
		}

		if (_courseUpDisabled) {
			sb.append( " cd=\"" + (_courseUpDisabled ? "1" : "0") + "\"");
		}

		if (_disableRealtimeTrackOverlay) {
			sb.append( " rt=\"" + (_disableRealtimeTrackOverlay ? "1" : "0") + "\"");
		}

		if (_bearingToCenter) {
			sb.append( " bc=\"" + (_bearingToCenter ? "1" : "0") + "\"");
		}

		sb.append( " uploadproxy=\"" + (_disableUploadProxy ? "1" : "0") + "\"");

		sb.append(" interval=\"" + _interval+"\"");
		
		if (_exportToFile) {
			sb.append(" exportfile=\"" + (_exportToFile ? "1" : "0") +"\"");
		}
		if (_useSizeParam != DEFAULT_USE_SIZE_PARAM) {
			sb.append(" sp=\""+ (_useSizeParam ? "1" : "0") +"\"");
			sb.append(" sv=\""+ _sizeValue +"\"");
		}
		
		if (_movementSensitivity != -1) {
			sb.append(" move=\""+ _movementSensitivity +"\"");
		}
		
		if (_anchorAlarmRadius != DEFAULT_ANCHOR_ALARM_RADIUS) {
			sb.append(" acr=\""+ _anchorAlarmRadius +"\"");
		}
		if (_boatDraft != DEFAULT_BOAT_DRAFT) {
			sb.append(" bdr=\""+ _boatDraft +"\"");
		}
		if (_comfortableWaveHeight != DEFAULT_COMFORTABLE_WAVE_HEIGHT) {
			sb.append(" cwh=\""+ _comfortableWaveHeight +"\"");
		}
		
		if (_comfortableTemp != DEFAULT_COMFORTABLE_TEMP) {
			sb.append(" ctm=\""+ _comfortableTemp +"\"");
		}

		if (_comfortablePres != DEFAULT_COMFORTABLE_PRES) {
			sb.append(" cps=\""+ _comfortablePres +"\"");
		}
		if (_comfortablePrec != DEFAULT_COMFORTABLE_PREC) {
			sb.append(" cpc=\""+ _comfortablePrec +"\"");
		}
		if (_comfortableGust != DEFAULT_COMFORTABLE_GUST) {
			sb.append(" cgu=\""+ _comfortableGust +"\"");
		}
		
		if (_precipitationUnit != getDefaultPrecipitationUnit()) {
			sb.append(" pcu=\""+ _precipitationUnit +"\"");
		}
		if (_pressureUnit != getDefaultPressureUnit()) {
			sb.append(" psu=\""+ _pressureUnit +"\"");
		}
		
		if (_temperatureUnit != getDefaultTemperatureUnit()) {
			sb.append(" tmu=\""+ _temperatureUnit +"\"");
		}
		
		// Each threshold is compared with its default using the same type codes as
		// initNmeaAlarmThreshDefaults: 1 for minimum depth, 2 for maximum depth, 4 for minimum
		// wind and 8 for maximum wind.
		if (_threshMinDepthAlarm != getDefaultValueForNmeaAlarm(1)) {
			sb.append(" mda=\"" + _threshMinDepthAlarm + "\"");
		}
		if (_threshMaxDepthAlarm != getDefaultValueForNmeaAlarm(2)) {
			sb.append(" xda=\"" + _threshMaxDepthAlarm + "\"");
		}
		if (_threshMinWindSpeedAlarm != getDefaultValueForNmeaAlarm(4)) {
			sb.append(" mws=\"" + _threshMinWindSpeedAlarm + "\"");
		}
		if (_threshMaxWindSpeedAlarm != getDefaultValueForNmeaAlarm(8)) {
			sb.append(" xws=\"" + _threshMaxWindSpeedAlarm + "\"");
		}
		
		if (_coordinatesType != 0) {
			sb.append(" coords=\""+ _coordinatesType +"\"");
		}
		// Closes the start tag. Only child elements whose text is not empty follow.
		sb.append( " >");
		
		// The text is placed inside CDATA, so characters such as < or & in the value need no
		// escaping.
		if (!_emailAddress.equals("")) {
			sb.append ("<email><![CDATA["+_emailAddress+"]]></email>");	
		}
		if (_aisHostName != null && !_aisHostName.equals("")) {
			sb.append ("<ah><![CDATA["+_aisHostName+"]]></ah>");
		}
		
		// The basemap key is written only when it is neither the default "basemap" nor empty. On
		// load, a missing bsk element restores the default.
		if (_baseMapSourceKey != null && !_baseMapSourceKey.equals(DEFAULT_BASEMAP_SOURCEKEY) && !_baseMapSourceKey.equals("")) {
			sb.append ("<bsk><![CDATA["+_baseMapSourceKey+"]]></bsk>");
		}
		sb.append("</options>");	
				
		String toWrite = sb.toString();
		// Any exception from the write is swallowed, so the caller is never told that a save
		// failed.
		try 
		{
			String pathName = getOptionsFileUrl ();
			FileUtil.writeStringToFile (pathName, toWrite);
		}catch (Exception ex) {
        }
	}
	
	/**
	 * Parses the options XML with a DOM parser and copies each attribute that is present into its
	 * field. A missing attribute comes back from getAttribute as an empty string, and the field
	 * keeps its default. Most values are parsed inside their own try, so a bad value skips only
	 * that field.
	 */
	private void setPreferencesFromFile() 
	{
		String fileName = getOptionsFileUrl ();
		
        // A null result leaves every default in place.
        String filedata = FileUtil.readStringFromFile (fileName);
		if (filedata == null)
			return;
		
		try 
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = domFactory.newDocumentBuilder();
	        // The string is turned back into UTF-8 bytes because DocumentBuilder.parse reads from
	        // a stream.
	        InputStream is = new ByteArrayInputStream(filedata.getBytes("UTF-8"));
	        Document doc = builder.parse(is);
	        Element element = doc.getDocumentElement();
	        element.normalize();
	        // All attributes are read up front, and the conversions below run in sequence inside
	        // the outer try.
	        final String kph = element.getAttribute("kph");
	        final String boolflags = element.getAttribute("boolflags");	        
	        final String nmeaboolflags = element.getAttribute("nmeabflags");
	        final String du = element.getAttribute("du");
	        final String sd = element.getAttribute("sd");
	        final String weight = element.getAttribute("weight");
	        final String type = element.getAttribute("type");
	        final String interval = element.getAttribute("interval");
	        final String tos = element.getAttribute("tos");
	        final String exportToFile = element.getAttribute("exportfile");
	        final String sp = element.getAttribute("sp");
	        final String sv = element.getAttribute("sv");
	        final String negElevEnabled = element.getAttribute("negelev");
	        final String disableStatsExport = element.getAttribute("statsexport");               
	        final String showVert = element.getAttribute("showvert");
	        final String lifelong = element.getAttribute("lifelong");            

	        final String uploadproxy = element.getAttribute("uploadproxy");
	        // Move settings
	        final String moveSensitivity = element.getAttribute("move");
	        final String coords =element.getAttribute("coords");
	        
	        final String digi = element.getAttribute(DIGITAL_ZOOM_KEY);
			final String voicePrompt = element.getAttribute(VOICE_PROMPTS_KEY);
			final String courseUpDisabled = element.getAttribute(COURSE_UP_DISABLED_KEY);
			final String disableRealtimeTrackOverlay = element.getAttribute(DISABLE_REALTIME_TRACK_OVERLAY_KEY);
			final String showLatLon = element.getAttribute(SHOW_LAT_LON_KEY);
			final String backLitOnAllowed = element.getAttribute(BACK_LIT_ON_OK_KEY);

			final String bearingCenterVal = element.getAttribute(BEARING_TO_CENTER_KEY);
			
			final String aisPort = element.getAttribute(AIS_PORT_KEY);
			final String aisTimeThreshold = element.getAttribute(AIS_LOST_THRESHOLD_KEY);
			final String nmeaLinkType = element.getAttribute(NMEA_LINK_TYPE_KEY);
			
			final String geoLocatorType = element.getAttribute(GEO_LOCATOR_PROVIDER_TYPE_KEY);
			
			final String talkerid = element.getAttribute(TALKER_ID_KEY);

			final String depthOffset = element.getAttribute(DEPTH_OFFSET_KEY);
			final String shallowShading = element.getAttribute(SHALLOW_SHADING_DEPTH_KEY);
			final String safetyShading = element.getAttribute(SAFETY_SHADING_DEPTH_KEY);
			final String deepShading = element.getAttribute(DEEP_SHADING_DEPTH_KEY);

			final String anchorRadiusVal = element.getAttribute(ANCHOR_ALARM_RADIUS_KEY);
			final String boatDraftVal = element.getAttribute(BOAT_DRAFT_KEY);
			final String fuelUnitVal = element.getAttribute(FUEL_UNIT_KEY);
			
			final String minRangeVal = element.getAttribute(MIN_HIGHLIGHT_RANGE_KEY);
			final String maxRangeVal = element.getAttribute(MAX_HIGHLIGHT_RANGE_KEY);
			
			final String cruisingSpeedVal = element.getAttribute(CRUISING_SPEED_KEY);
			final String fuelConsumptionVal = element.getAttribute(FUEL_CONSUMPTION_KEY);
			
			final String mnmodeVal = element.getAttribute(MAP_NETWORK_MODE_KEY);
			final String mcsVal = element.getAttribute(MAP_COLORSCHEME_KEY);
			
			final String comfortableWaveHeightVal = element.getAttribute(COMFORTABLE_WAVE_HEIGHT_KEY);
			final String precipitationUnitVal = element.getAttribute(PRECIPITATION_UNIT_KEY);
			final String pressureUnitVal = element.getAttribute(PRESSURE_UNIT_KEY);
			final String temperatureUnitVal = element.getAttribute(TEMPERATURE_UNIT_KEY);
			final String comfortableTemperatureVal = element.getAttribute(COMFORTABLE_TEMP_KEY);
			final String comfortablePrecVal = element.getAttribute(COMFORTABLE_PREC_KEY);
			final String comfortablePresVal = element.getAttribute(COMFORTABLE_PRES_KEY);
			final String comfortableGustVal = element.getAttribute(COMFORTABLE_GUST_KEY);
			
			final String minDepthAlarmVal = element.getAttribute(MIN_DEPTH_ALARM_KEY);
			final String maxDepthAlarmVal = element.getAttribute(MAX_DEPTH_ALARM_KEY);
			final String minWindSpeedAlarmVal = element.getAttribute(MIN_WINDSPEED_ALARM_KEY);
            final String maxWindSpeedAlarmVal = element.getAttribute(MAX_WINDSPEED_ALARM_KEY);
            
            // tos is parsed without an empty check. If the attribute is missing or not a number,
            // the exception reaches the outer catch, nothing after this line is loaded, and every
            // field keeps its default.
            _tosAccepted = Integer.parseInt(tos, 10) > 0 ? true : false;
                
			// boolflags restores all packed switches at once, including the highlight range bit,
			// and replaces the value set by setDefaultBoolFlags.
			if (boolflags != null && !boolflags.equals("")) 
			{
				try {
					_boolFlags = Integer.parseInt(boolflags, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (nmeaboolflags != null && !nmeaboolflags.equals("")) 
			{
				try {
					_nmeaBoolFlags = Integer.parseInt(nmeaboolflags, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (aisPort != null && !aisPort.equals("")) 
			{
				try {
					_aisPort = Integer.parseInt(aisPort, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (aisTimeThreshold != null && !aisTimeThreshold.equals("")) 
			{
				try {
					_aisLostThreshold = Double.parseDouble(aisTimeThreshold);
				}catch (Exception ex) {
					
				}
			}
			
			if (depthOffset != null && !depthOffset.equals("")) 
			{
				try {
					_depthOffset = Double.parseDouble(depthOffset);
				}catch (Exception ex) {
					
				}
			}
			
			if (nmeaLinkType != null && !nmeaLinkType.equals("")) 
			{
				try {
					_nmeaLinkType = Integer.parseInt(nmeaLinkType);
				}catch (Exception ex) {
					
				}
			}

			// kph has no inner try, so a non-numeric value stops the rest of the load. An
			// out-of-range number is kept, but getMetric reports it as km.
			if (kph != null && !kph.equals("")) {
				_metric = Integer.parseInt(kph, 10);
			}
			
			if (geoLocatorType != null && !geoLocatorType.equals("")) 
			{
				try {
					_geolocatorProvider = Integer.parseInt(geoLocatorType, 10);
				}catch (Exception ex) {
					
				}
			}			

			// The talker id from the file is accepted at any length, whereas setTalkerId requires
			// exactly two characters.
			if (talkerid != null && !talkerid.equals("")) 
			{
				_talkerid = talkerid;
			}
			
			
			if (du != null && !du.equals("")) 
			{
				try {
					_depthUnit = Integer.parseInt(du, 10);
				}catch (Exception ex) {
					
				}
			}

			if (sd != null && !sd.equals("")) 
			{
				try {
					_shallowDepth = Double.parseDouble(sd);
				}catch (Exception ex) {
					
				}
			}

			if (shallowShading != null && !shallowShading.equals("")) 
			{
				try {
					_shallowShadingDepth = Double.parseDouble(shallowShading);
				}catch (Exception ex) {
					
				}
			}
			
			if (safetyShading != null && !safetyShading.equals("")) 
			{
				try {
					_safetyShadingDepth = Double.parseDouble(safetyShading);
				}catch (Exception ex) {
					
				}
			}

			if (deepShading != null && !deepShading.equals("")) 
			{
				try {
					_deepShadingDepth = Double.parseDouble(deepShading);
				}catch (Exception ex) {
					
				}
			}

			if (anchorRadiusVal != null && !anchorRadiusVal.equals("")) 
			{
				try {
					_anchorAlarmRadius = Double.parseDouble(anchorRadiusVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (boatDraftVal != null && !boatDraftVal.equals("")) 
			{
				try {
					_boatDraft = Double.parseDouble(boatDraftVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (comfortableWaveHeightVal != null && !comfortableWaveHeightVal.equals("")) 
			{
				try {
					_comfortableWaveHeight = Double.parseDouble(comfortableWaveHeightVal);
				}catch (Exception ex) {
					
				}
			}
		
			if (comfortableTemperatureVal != null && !comfortableTemperatureVal.equals("")) 
			{
				try {
					_comfortableTemp = Double.parseDouble(comfortableTemperatureVal);
				}catch (Exception ex) {
					
				}
			}

			if (comfortablePrecVal != null && !comfortablePrecVal.equals("")) 
			{
				try {
					_comfortablePrec = Double.parseDouble(comfortablePrecVal);
				}catch (Exception ex) {
					
				}
			}

			if (comfortablePresVal != null && !comfortablePresVal.equals("")) 
			{
				try {
					_comfortablePres = Double.parseDouble(comfortablePresVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (comfortableGustVal != null && !comfortableGustVal.equals("")) 
			{
				try {
					_comfortableGust = Double.parseDouble(comfortableGustVal);
				}catch (Exception ex) {
					
				}
			}
			
			
			if (precipitationUnitVal != null && !precipitationUnitVal.equals("")) 
			{
				try {
					_precipitationUnit = Integer.parseInt(precipitationUnitVal, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (pressureUnitVal != null && !pressureUnitVal.equals("")) 
			{
				try {
					_pressureUnit = Integer.parseInt(pressureUnitVal, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (temperatureUnitVal != null && !temperatureUnitVal.equals("")) 
			{
				try {
					_temperatureUnit = Integer.parseInt(temperatureUnitVal, 10);
				}catch (Exception ex) {
					
				}
			}
			
			if (minDepthAlarmVal != null && !minDepthAlarmVal.equals("")) 
			{
				try {
					_threshMinDepthAlarm = Double.parseDouble(minDepthAlarmVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (maxDepthAlarmVal != null && !maxDepthAlarmVal.equals("")) 
			{
				try {
					_threshMaxDepthAlarm = Double.parseDouble(maxDepthAlarmVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (minWindSpeedAlarmVal != null && !minWindSpeedAlarmVal.equals("")) 
			{
				try {
					_threshMinWindSpeedAlarm = Double.parseDouble(minWindSpeedAlarmVal);
				}catch (Exception ex) {
					
				}
			}
			
			if (maxWindSpeedAlarmVal != null && !maxWindSpeedAlarmVal.equals("")) 
			{
				try {
					_threshMaxWindSpeedAlarm = Double.parseDouble(maxWindSpeedAlarmVal);
				}catch (Exception ex) {
					
				}
			}
			
			// weight and type are parsed without guards. An empty or bad value stops loading here,
			// leaving interval, the later switches, the range values and the three text elements
			// at their defaults.
			_weight = Double.parseDouble(weight);
			
			_milatorType = Integer.parseInt(type, 10);
			
			// interval and exportfile use Short.parseShort outside an inner try. A number beyond
			// the short range, such as 40000, also ends the load.
			if (interval != null && !interval.equals("")) {
				_interval = Short.parseShort(interval, 10);	
			}
			
			if (exportToFile != null && !exportToFile.equals("")) {
				int exportToFileInt = Short.parseShort(exportToFile, 10);	
				_exportToFile = (exportToFileInt > 0);
			}
			
			if (negElevEnabled != null && !negElevEnabled.equals("")) 
			{
				try {
					_handleNegativeElevVals = Integer.parseInt(negElevEnabled, 10)>0;
				}catch (Exception ex) {
					
				}
			}
			
			if (disableStatsExport != null && !disableStatsExport.equals("")) 
			{
				try {
					_disableStatsExport = Integer.parseInt(disableStatsExport, 10)>0;
				}catch (Exception ex) {
					
				}
			}
			
			if (showVert != null && !showVert.equals("")) 
			{
				try {
					_showVertical = Integer.parseInt(showVert, 10)>0;
				}catch (Exception ex) {
					
				}
			}
			
			if (lifelong != null && !lifelong.equals("")) 
			{
				try {
					_lifeLongSummary = Integer.parseInt(lifelong, 10)>0;
				}catch (Exception ex) {
					
				}
			}

			if (digi != null && !digi.equals("")) 
			{
				try {
					_digitalZoom = Integer.parseInt(digi, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (voicePrompt != null && !voicePrompt.equals("")) 
			{
				try {
					_voicePromptsEnabled = Integer.parseInt(voicePrompt, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (courseUpDisabled!= null && !courseUpDisabled.equals("")) 
			{
				try {
					_courseUpDisabled = Integer.parseInt(courseUpDisabled, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (disableRealtimeTrackOverlay!= null && !disableRealtimeTrackOverlay.equals("")) 
			{
				try {
					_disableRealtimeTrackOverlay = Integer.parseInt(disableRealtimeTrackOverlay, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (showLatLon!= null && !showLatLon.equals("")) 
			{
				try {
					_showLatLon = Integer.parseInt(showLatLon, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (backLitOnAllowed!= null && !backLitOnAllowed.equals("")) 
			{
				try {
					_backLitOnAllowed = Integer.parseInt(backLitOnAllowed, 10)>0;
				}catch (Exception ex) {					
				}
			}
			
			if (bearingCenterVal!= null && !bearingCenterVal.equals("")) 
			{
				try {
					_bearingToCenter = Integer.parseInt(bearingCenterVal, 10)>0;
				}catch (Exception ex) {					
				}
			}
				
			if (uploadproxy!= null && !uploadproxy.equals("")) 
			{
				try {
					_disableUploadProxy = Integer.parseInt(uploadproxy, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (sp != null && !sp.equals("")) 
			{
				try {
					_useSizeParam = Integer.parseInt(sp, 10)>0;
				}catch (Exception ex) {					
				}
			}

			if (sv != null && !sv.equals("")) 
			{
				try {
					_sizeValue = Integer.parseInt(sv, 10);
				}catch (Exception ex) {					
				}
			}

			if (moveSensitivity!= null && !moveSensitivity.equals("")) 
			{
				try {
					_movementSensitivity = Integer.parseInt(moveSensitivity, 10);
				}catch (Exception ex) {					
				}
			}

			if (coords!= null && !coords.equals("")) 
			{
				try {
					_coordinatesType = Integer.parseInt(coords, 10);
				}catch (Exception ex) {					
				}
			}

			if (fuelUnitVal!= null && !fuelUnitVal.equals("")) 
			{
				try {
					_fuelUnit = Integer.parseInt(fuelUnitVal, 10);
				}catch (Exception ex) {					
				}
			}
			
			if (mcsVal!= null && !mcsVal.equals("")) 
			{
				try {
					_mapColorScheme = Integer.parseInt(mcsVal, 10);
				}catch (Exception ex) {					
				}
			}

			if (minRangeVal!= null && !minRangeVal.equals("")) 
			{
				try {
					_highlightRangeMin = Double.parseDouble(minRangeVal);
				}catch (Exception ex) {					
				}
			}

			if (maxRangeVal!= null && !maxRangeVal.equals("")) 
			{
				try {
					_highlightRangeMax = Double.parseDouble(maxRangeVal);
				}catch (Exception ex) {					
				}
			}

			if (cruisingSpeedVal!= null && !cruisingSpeedVal.equals("")) 
			{
				try {
					_cruisingSpeed = Double.parseDouble(cruisingSpeedVal);
				}catch (Exception ex) {					
				}
			}

			if (fuelConsumptionVal!= null && !fuelConsumptionVal.equals("")) 
			{
				try {
					_fuelConsumption = Double.parseDouble(fuelConsumptionVal);
				}catch (Exception ex) {					
				}
			}
			
			if (mnmodeVal != null && !mnmodeVal.equals(""))
			{
				try {
					_mapNetworkMode = Integer.parseInt(mnmodeVal);
				}catch (Exception ex) {					
				}				
			}			
			
			
				 // The child elements are read last. getTextFieldOfATag returns null when an
				 // element is missing or empty, and each null falls back to its default.
				 _emailAddress = getTextFieldOfATag (element, "email");
				 if (_emailAddress == null) {
					 _emailAddress = "";
				 }
				 
				 _aisHostName = getTextFieldOfATag (element, "ah");
				 if (_aisHostName == null ) {
					 _aisHostName = DEFAULT_AIS_HOST_NAME;
				 }
				 
				 _baseMapSourceKey = getTextFieldOfATag (element, "bsk");
				 if (_baseMapSourceKey == null) {
					 _baseMapSourceKey = DEFAULT_BASEMAP_SOURCEKEY;
				 }
		
				 
		   } catch(Exception error) {
			      //we dont mind
		    }
	}
	
	/**
	 * An out-of-range stored value, which setPreferencesFromFile can load from kph, is reported as
	 * 0 (km); _metric itself is not changed.
	 */
	public int getMetric ()
	{
		if ((_metric < 0) || 
				(_metric >= NUM_SUPPORTED_UNITS)) {
			return 0;
		}
		
		return _metric;		
	}
	
	/**
	 * An invalid index is ignored, and the previous unit stays.
	 */
	public void setMetric (int metric) {
		if (isValidMetricUnit(metric)) {
			_metric = metric;
		}
	}

	/**
	 * Falls back to the country-based default when the stored index is outside 0 to 2.
	 */
	public int getDepthUnit () 
	{
		if ((_depthUnit >= 0) && (_depthUnit < getNumDepthUnits())){
			return _depthUnit;
		}else {
			return getDefaultDepthUnit();
		}
	}

	public void setDepthUnit (int depthUnit)
	{
		if ((depthUnit >= 0) && (depthUnit < getNumDepthUnits())) {
			_depthUnit = depthUnit;
		}
	}

	public double getWeight ()
	{
		return _weight;
	}
	
	public void setWeight (double weight)
	{
		_weight = weight;
	}

	
	/**
	 * Passed to CalorieCalculator as its type argument and saved as the type attribute.
	 */
	private int getMilaTorType ()
	{
		return _milatorType;
	}
	
	private void setMilaTorType (int type)
	{
		_milatorType = type;
	}
	
	/**
	 * Nautical miles are labelled "nmi" here, while getPace uses "NM" and
	 * getDistanceWithUnitsForNav spells out "nautical miles".
	 */
	public String getDistanceUnits () {
		int idx = getMetric();
		if (idx == KM_UNIT) {
			return "km";
		}else if (MI_UNIT == idx) {
			return "mi";
		}else if (NM_UNIT == idx) {
			return "nmi";
		}
		return "";
	}
	
	/**
	 * Every unit other than km gives feet, so miles and nautical miles share one vertical unit.
	 */
	public String getVerticalUnits () {
		int idx = getMetric();
		if (idx == KM_UNIT) {
			return "m";
		}
		return "ft";
	}
	
	public String getSpeedUnits () 
	{
		return getSpeedUnitsForMetric(getMetric());
	}
	
	/**
	 * Uses the same 0 to 2 bound that getMetric applies when reading.
	 */
	public static boolean isValidMetricUnit (int metric)
	{
		return ((metric >= KM_UNIT) && (metric < NUM_SUPPORTED_UNITS));
	}
	
	/**
	 * Returns the converted number with no unit, as Java's default double text without rounding.
	 */
	public String getDistance (double metres)
	{
		int idx = getMetric();
		
		if (idx == KM_UNIT)
			return ""+ UnitUtil.metresToKm(metres);
		else if (MI_UNIT == idx)
		{
			return ""+ UnitUtil.metresToMiles(metres);
		}else if (NM_UNIT == idx)
		{
			return ""+ UnitUtil.metresToNauticalMiles(metres);
		}
		
		return "";		
	}

	/**
	 * Reads _metric directly rather than through getMetric, so an index outside 0 to 2 yields an
	 * empty string. Short distances switch to a smaller unit. For km, 350 m gives "350.00 m" while
	 * 500 m gives the km value. For miles and nautical miles the cutoff is 303 m and the small
	 * unit is feet.
	 */
	public String getDistanceWithUnits (double metres)
	{
		int idx = _metric;
		
		String retVal = "";
		if (idx == KM_UNIT)
		{
			double dist_in_km = UnitUtil.metresToKm(metres);
			if (metres <= 400.0)
			{
				retVal = String.format(java.util.Locale.US, "%.2f", metres) + " m";
			}else
			{
				retVal = dist_in_km + " km";
			}
		}
		else if (MI_UNIT == idx)
		{
			double dist_in_miles = UnitUtil.metresToMiles(metres);
			//convert to feet
			if (metres <= 303.0)
			{
				double dist_in_feet = UnitUtil.metresToFeet(metres);
				retVal = String.format(java.util.Locale.US, "%.2f", dist_in_feet) + " ft";
			}else
			{
				retVal =  dist_in_miles + " mi";
			}
		}else if (NM_UNIT == idx)
		{
			double dist_in_nm = UnitUtil.metresToNauticalMiles(metres);
			if (metres <= 303.0)
			{
				double dist_in_feet = UnitUtil.metresToFeet(metres);
				retVal = String.format(java.util.Locale.US, "%.2f", dist_in_feet) + " ft";
			}else
			{
				retVal = dist_in_nm + " nmi";
			}
		}
		
		return retVal;		
	}

	/**
	 * Always returns a non-negative value. In km mode it truncates to two decimals: 12.3456
	 * becomes 1234 hundredths, then 12.34. Other units give feet without rounding.
	 */
	public String getVertical (double metres)
	{
		int idx = getMetric();
		if (idx == KM_UNIT) {
			double res =(long)(100.0 * Math.abs(metres));
			res = (res/100.0); 
			return ""+res;
		}else {
			return ""+Math.abs(UnitUtil.metresToFeet(metres));
		}
	}
	
	/**
	 * Static so that callers can format a speed in a unit other than the stored one. An unknown
	 * index returns an empty string.
	 */
	public static String getSpeedAsTextForMetric (double metresPerSecond, int metric)
	{
		if (metric == KM_UNIT)
		 return ""+ UnitUtil.metrespersecondToKmperhour(metresPerSecond);
		else if (MI_UNIT == metric)
		{
			return ""+ UnitUtil.metrespersecondTomilesperhour(metresPerSecond);
		}else if (NM_UNIT == metric)
		{
			return ""+ UnitUtil.metrespersecondToKnots(metresPerSecond);
		}
		
		return "";		
	}
	
	public String getSpeed (double metresPerSecond)
	{
		int idx = getMetric();
		return getSpeedAsTextForMetric(metresPerSecond, idx);
	}

	public static String getSpeedUnitsForMetric(int metric)
	{
		if (metric == KM_UNIT)
			return "kph";
		else if (MI_UNIT == metric)
			return "mph";
		else if (NM_UNIT == metric)
			return "knots";
	
		return "";
	}
	
	/**
	 * Reverses the speed formatting by converting a value in kph, mph or knots back to metres per
	 * second. An unknown index yields 0.0.
	 */
	public static double getSpeedInMetersPersecForMetric (double paceOfUnitVal, int metric)
	{
		double mpsec = 0.0;
		if (metric == KM_UNIT) {
			mpsec = UnitUtil.kphTometrespersecond(paceOfUnitVal);
		}else if (MI_UNIT == metric) {
			mpsec = UnitUtil.mphTometrespersecond(paceOfUnitVal);
		}else if (NM_UNIT == metric) {
			mpsec = UnitUtil.knotsTometrespersecond(paceOfUnitVal);	
		}
		
		return mpsec;		
	}
	
	/**
	 * Converts a speed in the current distance unit to metres per second.
	 */
	public double getSpeedInMetersPersec (double paceOfUnitVal)
	{
		// getMetric picks the input unit, and an invalid stored index is treated as km.
		int idx = getMetric();
		return getSpeedInMetersPersecForMetric(paceOfUnitVal, idx);
	}

	//This returns time per unit - depending on units
	public String getPace(double distance, long timetaken)
	{
		// Gives the time for one unit of distance, in the same time unit as timetaken, scaled by
		// the metres per unit: 1000, 1609.344 or 1852. For example, 5000 m in 1,500,000 gives 1000
		// × 1,500,000 / 5000 = 300,000 per km. A zero distance yields 0 instead of a division by
		// zero.
		int idx = getMetric();
		
		if (idx == KM_UNIT)
		{
			long timeTakenPerKm = 0;
			if (distance != 0.0)
				timeTakenPerKm = (long)(1000.0 * ((double)timetaken / distance ));
			return DateTimeUtil.getTimeInterval(timeTakenPerKm) + " per km";
		}
		else if (MI_UNIT == idx)
		{
			long min__permile = 0;
			if (distance != 0.0)
				min__permile = (long)(1609.344 * (((double)timetaken) / distance));
			return DateTimeUtil.getTimeInterval(min__permile) + " per mile";
		}else if (NM_UNIT == idx)
		{
			long min_permile = 0;
			if (distance != 0.0)  
				min_permile = (long)(1852.0 * (((double)timetaken) / distance));
			
			return DateTimeUtil.getTimeInterval(min_permile) + " per NM";
		}
		
		return "";		
	}

	/**
	 * Delegates to getAvgSpeed, so it returns a speed and not a time per distance.
	 */
	public String getPaceAsSpeed(double distance, long elapsedTime)
	{
		return getAvgSpeed(distance, elapsedTime);
	}
	
	/**
	 * timetaken is divided by 1000 to give seconds, so it is expected in milliseconds. For
	 * example, 5000 m over 1,500,000 ms is 3.33 m/s before conversion. A zero time gives a speed
	 * of 0.
	 */
	public String getAvgSpeed (double dist, long timetaken)
	{
		double speedMps = 0.0;
		
		if (timetaken != 0)
			speedMps = dist / (timetaken/1000.0);
		
		int idx = getMetric();
		
		if (idx == KM_UNIT)
		{
			//speed in kmph
			return ""+ UnitUtil.metrespersecondToKmperhour(speedMps);
		}else if (MI_UNIT == idx)
		{
			return ""+ UnitUtil.metrespersecondTomilesperhour(speedMps);
		}else if (NM_UNIT == idx)
		{
			//Here we return knots
			return ""+ UnitUtil.metrespersecondToKnots(speedMps);
		}
		
		return "";		
	}

	/**
	 * For any unit other than km, the stored weight is treated as pounds and converted to
	 * kilograms before the calculation. The result is truncated to two decimals, not rounded:
	 * 123.456 becomes 123.45.
	 */
	public String getCaloriesBurned(double dist, long timetaken)
	{		
		double weightInKgs = getWeight();
		int metric = getMetric();
	
		if (metric != 0) // pounds & miles
		{
			weightInKgs = UnitUtil.poundsToKg(weightInKgs);			
		}
		
		int ski_racer_type = getMilaTorType(); 
		CalorieCalculator calci = CalorieCalculator.getInstance();
		double calories = calci.getCaloriesBurned (dist, timetaken, weightInKgs, ski_racer_type);
		
		double result =(long) (100 * calories);
		result /= 100;
		
	    return ""+ result + " cal"; 
	}

	/**
	 * Computed lazily and cached once the directory exists. It stays null when external storage is
	 * not mounted or the directory cannot be created, and the next call then tries again.
	 */
	private String getExportDirectory ()
	{
		if (_exportDirectory != null)
			return _exportDirectory;
		
		if (getSdCardExists())
		{
			File rootFolder = Environment.getExternalStorageDirectory();
			_exportDirectory = rootFolder.getAbsolutePath();
			
			if (!_exportDirectory.endsWith("/"))
				_exportDirectory += "/";
			
			_exportDirectory += EXPORTED_TRACKS+"/";
		
			if (!FileUtil.createDirectory(_exportDirectory))
				_exportDirectory = null;
		}
		
		return _exportDirectory;
	}
	
	/**
	 * Requires both that a storage directory is reported and that its state is MEDIA_MOUNTED, so
	 * read-only or removed media count as absent.
	 */
	private static boolean getSdCardExists() 
	{	
		if (Environment.getExternalStorageDirectory() == null)
			return false;
		String state = Environment.getExternalStorageState();
		
		if (state.equals(Environment.MEDIA_MOUNTED))
			return true;
        
		return false;
	}

    private static String EXPORTED_TRACKS = "TrkExports";

    private static String WAYPT_EXPORT_FILE = "waypt.gpx.gz";

    /**
     * Turns a null from getExportDirectory into an IOException, so callers get an error instead of
     * a null path.
     */
    public String getExportDirectoryUrl () throws IOException {
		String retVal = getExportDirectory();
		if (retVal == null)
			throw new IOException ("Error creating export directory.");
			
		return retVal;
	}

	/**
	 * Appends the fixed waypoint file name to the export directory. getExportDirectory builds that
	 * directory with a trailing slash, so the slash check normally adds nothing.
	 */
	public String getWayPointExportFileUrl () throws IOException {
		String retVal = getExportDirectoryUrl();
		if (retVal == null)
			throw new IOException ("Error creating export directory.");
		if (!retVal.endsWith("/")) 
		{
			retVal += "/";			
		}
		retVal += WAYPT_EXPORT_FILE;
				
		return retVal;
	}

	public boolean getExportToFile() {
		return false;
	}

	public void setExportToFile(boolean exportToFile) {
		_exportToFile = exportToFile;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		_emailAddress = emailAddress;
	}
	
	private boolean _tosAccepted;	
	private short _interval;
	String _exportDirectory;
	String _emailAddress;
	boolean _exportToFile;
	int _sizeValue;

	//Debug and visual options
	boolean _useSizeParam;	
	boolean _handleNegativeElevVals;
	boolean _disableStatsExport;
	boolean _showVertical;
	boolean _lifeLongSummary;
	boolean _digitalZoom;
		
	/**
	 * Saved as the sd attribute, with a default of 5.0 from getDefaultShallowDepth.
	 */
	private double _shallowDepth;

	/**
     * 
     * @return depth greater than the result is "deep"
     * depth lesser than this result is "shallow"
	 */
	private double getShallowDepth ()
	{
		return _shallowDepth;
	}

	private void setShallowDepth (double val)
	{
		_shallowDepth = val;
	}

	private static float getDefaultShallowDepth() 
	{
		return (float) 5.0;
	}
	
	private int _depthUnit;
	private int _metric;
	
	private double _weight;
	private int _milatorType;

	String _trackDirectory; //this has top dir setting

	public int getHalfSquareWidthForRectSearchInMetres ()
	{
		return 50;
	}
	
	public String getModifiedUrl (String urlToRetrieve) {
		return urlToRetrieve;
	}

	public String getRatingParamsDbFileUrl()
	{
		String toRetVal = getBaseDirUrl();
   
		if (!toRetVal.endsWith("/"))
			toRetVal +="/";
		toRetVal += RPARAMS_FILE_NAME;
   
		return toRetVal;
	}	

    int _aisPort;
	double _aisLostThreshold;

	String _aisHostName;
	
	/**
	 * Uses setOrUnsetBitFlagViaOr, which changes only the bits in the mask and leaves all other
	 * bits as they are.
	 */
	private void setNmeaBooleanFlag (boolean enabled, int flag)
	{
		_nmeaBoolFlags = setOrUnsetBitFlagViaOr (_nmeaBoolFlags, enabled, flag);
	}

	boolean getNmeaBooleanFlag (int flag)
	{	
		return isBitSetInVal (_nmeaBoolFlags, flag);
	}
	

    /**
     * Attribute and element names used in the options XML. Renaming one means existing files lose
     * that setting on their next load.
     */
    private static final String FUEL_UNIT_KEY = "fu";
	private static final String MAX_HIGHLIGHT_RANGE_KEY = "hrx";
	private static final String MIN_HIGHLIGHT_RANGE_KEY = "hri";
	private static final String CRUISING_SPEED_KEY = "cs";
	private static final String FUEL_CONSUMPTION_KEY = "fc";
	private static final String MAP_NETWORK_MODE_KEY = "mnm";
	private static final String MAP_COLORSCHEME_KEY = "mcs";

	private static final String COMFORTABLE_WAVE_HEIGHT_KEY = "cwh";
	private static final String COMFORTABLE_TEMP_KEY = "ctm";
	private static final String COMFORTABLE_PRES_KEY = "cps";
	private static final String COMFORTABLE_PREC_KEY = "cpc";
	private static final String COMFORTABLE_GUST_KEY = "cgu";
	
	private static final String PRECIPITATION_UNIT_KEY = "pcu";
	private static final String PRESSURE_UNIT_KEY = "psu";
	private static final String TEMPERATURE_UNIT_KEY = "tmu";
	
	private static final String MIN_DEPTH_ALARM_KEY = "mda";
	private static final String MAX_DEPTH_ALARM_KEY = "xda";
	private static final String MIN_WINDSPEED_ALARM_KEY = "mws";
	private static final String MAX_WINDSPEED_ALARM_KEY = "xws";

	private static final String ANCHOR_ALARM_RADIUS_KEY = "acr";
	private static final String BOAT_DRAFT_KEY = "bdr";
	private static final String DEEP_SHADING_DEPTH_KEY = "dpsh";
	private static final String SAFETY_SHADING_DEPTH_KEY = "sfsh";
	private static final String SHALLOW_SHADING_DEPTH_KEY = "sdsh";
	private static final String DEPTH_OFFSET_KEY = "do";
	private static final String NMEA_LINK_TYPE_KEY = "nl";
	private static final String AIS_LOST_THRESHOLD_KEY = "al";
	private static final String AIS_PORT_KEY = "ap";
	private static final String SHOW_LAT_LON_KEY = "sl";
	private static final String GEO_LOCATOR_PROVIDER_TYPE_KEY = "gt";
	private static String DIGITAL_ZOOM_KEY = "dz";
	private static final String VOICE_PROMPTS_KEY = "vp";
	private static final String TALKER_ID_KEY = "ti";
	private static final String COURSE_UP_DISABLED_KEY = "cd";
	private static final String DISABLE_REALTIME_TRACK_OVERLAY_KEY = "rt";
	private static final String BEARING_TO_CENTER_KEY = "bc";
	private static final String AIS_HOST_KEY = "ah";
	private static final String BASEMAPKEY_TAG = "bsk";
	private static final String BACK_LIT_ON_OK_KEY = "bl";
	//--------------------------------------------------------------------
	/**
	 * 0 = RMB
	 * 1 = RMC
	 * 2 = APB
	 * 3 = XTE
	 * 4 = BWC
	 */
	public String tagForNmeaOutputSentenceType(int sentenceType){
		// An unknown sentence type returns an empty string.
		String tag = "";
		switch (sentenceType){
			case RMB_NMEA_SENTENCE : tag = "RMB";
									 break;
			case RMC_NMEA_SENTENCE : tag = "RMC";
									 break;
			case APB_NMEA_SENTENCE : tag = "APB";
									 break;
			case XTE_NMEA_SENTENCE : tag = "XTE";
									 break;
			case BWC_NMEA_SENTENCE : tag = "BWC";
									break;
		}
		return tag;
	}
    
	/**
	 * Maps a sentence index to its bit mask. An index outside 0 to 4 changes nothing.
	 */
	public void setEnabledFlagForOutputNmea (int sentenceType, boolean enabled)
	{
		switch (sentenceType)
		{
			case RMB_NMEA_SENTENCE : setNmeaBooleanFlag (enabled, RMB_SEND_ENABLED);
									 break;
			case RMC_NMEA_SENTENCE : setNmeaBooleanFlag (enabled, RMC_SEND_ENABLED);
									 break;
			case APB_NMEA_SENTENCE : setNmeaBooleanFlag (enabled, APB_SEND_ENABLED);
									 break;
			case XTE_NMEA_SENTENCE : setNmeaBooleanFlag (enabled, XTE_SEND_ENABLED);
									 break;
			case BWC_NMEA_SENTENCE:
									 setNmeaBooleanFlag(enabled, BWC_SEND_ENABLED);
									 break;
		}
	}
	
	/**
	 * An unknown index reports the sentence as disabled.
	 */
	public boolean getEnabledFlagForOutputNmea (int sentenceType)
	{
		switch (sentenceType)
		{
			case RMB_NMEA_SENTENCE : return getNmeaBooleanFlag (RMB_SEND_ENABLED);
			case RMC_NMEA_SENTENCE : return getNmeaBooleanFlag (RMC_SEND_ENABLED);
			case APB_NMEA_SENTENCE : return getNmeaBooleanFlag (APB_SEND_ENABLED);
			case XTE_NMEA_SENTENCE : return getNmeaBooleanFlag (XTE_SEND_ENABLED);
			case BWC_NMEA_SENTENCE : return getNmeaBooleanFlag(BWC_SEND_ENABLED);
		}
		return false;
	}

	// All sentences enabled except BWC
	private void setDefaultNmeaBoolFlags ()
	{
		// Clears the mask, enables indices 0 to 3 and disables index 4, which gives 1 + 2 + 4 + 8
		// = 15.
		_nmeaBoolFlags = 0;
		for (int sentenceType = RMB_NMEA_SENTENCE; sentenceType <= XTE_NMEA_SENTENCE; sentenceType++)
		{
			setEnabledFlagForOutputNmea (sentenceType, true);
		}
		setEnabledFlagForOutputNmea (BWC_NMEA_SENTENCE, false);
	}

	// Computes the default flags while keeping the current ones
	private int getDefaultNmeaBoolFlags ()
	{
		// Runs setDefaultNmeaBoolFlags on the live field to compute the default mask, then
		// restores the saved value, so the field ends up unchanged.
		int currentFlags = _nmeaBoolFlags;
		setDefaultNmeaBoolFlags();
		int defaultFlags = _nmeaBoolFlags;
		_nmeaBoolFlags = currentFlags;
		return defaultFlags;
	}

	/**
	 * Called from initFromScratch before the file is read, so the bits set here are replaced if
	 * the file has a boolflags attribute.
	 */
	void setDefaultBoolFlags ()
	{
		_boolFlags = 0;
 
  		//Starts off disabled
  		setLiteVerSplashScreenShown (false);

        setHighlightDepthRange(false, DEFAULT_HIGHLIGHT_RANGE_MIN, DEFAULT_HIGHLIGHT_RANGE_MAX);
	}
	
	// modifing liteVer splashscreen
	private static final int USING_LITEVER_SPLASH_SCREEN = 1;
	/**
	 * The flag masks in this class are single bits from 1 through 0x8000, sixteen in all, so no
	 * two settings share a bit in _boolFlags. A new flag needs an unused bit, such as 0x10000.
	 */
	public void setBooleanFlag (boolean enabled, int flag)
	{
		_boolFlags = setOrUnsetBitFlagViaOr (_boolFlags, enabled, flag);
	}

	public boolean getBooleanFlag (int flag)
	{	
		return isBitSetInVal (_boolFlags, flag);
	}

	public boolean getLiteVerSplashScreenShown ()
	{
		return getBooleanFlag (USING_LITEVER_SPLASH_SCREEN);
	}


	public void setLiteVerSplashScreenShown (boolean screenShown)
	{
		setBooleanFlag (screenShown, USING_LITEVER_SPLASH_SCREEN);
	}

	private static final int CUSTOM_DEPTH_SHADING_ENABLED = 2;
	/**
	 * Disabling also returns the three shading depths to their defaults, so any custom values are
	 * lost and will not be saved.
	 */
	public void setCustomDepthShadingEnabled (boolean enabled)
	{
		setBooleanFlag (enabled, CUSTOM_DEPTH_SHADING_ENABLED);
		if (!enabled)
			resetShadingDepthDefaults();
	}
	
	public boolean getCustomDepthShadingEnabled ()
	{
		return getBooleanFlag (CUSTOM_DEPTH_SHADING_ENABLED);
	}

	private static final int RASTER_SOURCES_DISABLED = 4;
	public void setDisabledRasterSources (boolean enabled)
	{
		setBooleanFlag (enabled, RASTER_SOURCES_DISABLED);
	}
	
	public boolean getDisabledRasterSources ()
	{
		return getBooleanFlag (RASTER_SOURCES_DISABLED);
	}

	private static final int TIDE_CURRENTS_ENABLED = 8;
	public void setTideCurrentsEnabled (boolean enabled)
	{
		setBooleanFlag (enabled, TIDE_CURRENTS_ENABLED);
	}
	
	public boolean getTideCurrentsEnabled ()
	{
		return getBooleanFlag (TIDE_CURRENTS_ENABLED);
	}

	private static final int AUTO_PILOT_ENABLED = 16;
	public void setAutoPilotEnabled (boolean enabled)
	{
		setBooleanFlag (enabled, AUTO_PILOT_ENABLED);
	}
	
	// Only available when no NMEA link is configured
	public boolean getAutoPilotEnabled ()
	{
		// When the NMEA link type is anything other than 0, this reports false even if the stored
		// bit is set. The bit itself is kept.
		if (_nmeaLinkType == 0)
			return getBooleanFlag (AUTO_PILOT_ENABLED);
		else
			return false;
	}
	

	private static final int DISABLE_FISHING_AI = 0x1000;
    
    public void setDisableFishingAI (boolean enabled)
    {
	  setBooleanFlag (enabled, DISABLE_FISHING_AI);
    }
	
	public boolean getDisableFishingAI ()
	{
		return getBooleanFlag (DISABLE_FISHING_AI);
	}

	
	private static final int DISABLE_WEATHER_SHADING = 0x2000;
    
    public void setDisableWeatherShading (boolean enabled)
    {
	  setBooleanFlag (enabled, DISABLE_WEATHER_SHADING);
    }
	
	public boolean getDisableWeatherShading ()
	{
		return getBooleanFlag (DISABLE_WEATHER_SHADING);
	}

	
	private static final int MAGNIFY_TEXT_ICONS_ENABLED = 32;
    
    public void setMagnifyTextIconsEnabled (boolean enabled)
    {
	  setBooleanFlag (enabled, MAGNIFY_TEXT_ICONS_ENABLED);
    }
	
	public boolean getMagnifyTextIconsEnabled ()
	{
		return getBooleanFlag (MAGNIFY_TEXT_ICONS_ENABLED);
	}
	
	private static final int MAGNETIC_BEARING_ENABLED = 64;
    
    public void setMagneticBearingEnabled (boolean enabled)
    {
	  setBooleanFlag (enabled, MAGNETIC_BEARING_ENABLED);
    }
	
	public boolean getMagneticBearingEnabled ()
	{
		return getBooleanFlag (MAGNETIC_BEARING_ENABLED);
	}
	
	private static final int DISABLE_LIGHT_ARCS = 128;
    
    public void setDisableLightArcs (boolean enabled)
    {
	  setBooleanFlag (enabled, DISABLE_LIGHT_ARCS);
    }
	
	public boolean getDisableLightArcs ()
	{
		return getBooleanFlag (DISABLE_LIGHT_ARCS);
	}
	
	private static final int DISABLE_REC_TRC_IN_AUTO_ROUTE = 256;
    
    public void setDisableRecTrcAutoRoute (boolean enabled)
    {
	  setBooleanFlag (enabled, DISABLE_REC_TRC_IN_AUTO_ROUTE);
    }
	
	public boolean getDisableRecTrcAutoRoute ()
	{
		return getBooleanFlag (DISABLE_REC_TRC_IN_AUTO_ROUTE);
	}
	
	private static final int DISABLE_OBJECT_QUERY = 512;
    public void setDisableObjectQuery (boolean enabled)
    {
	  setBooleanFlag (enabled, DISABLE_OBJECT_QUERY);
    }
	
	public boolean getDisableObjectQuery ()
	{
		return getBooleanFlag (DISABLE_OBJECT_QUERY);
	}
	

	private static final int RELIEF_SHADING_ENABLED = 0x4000;
    
    public void setReliefShadingEnabled (boolean enabled)
    {
	  setBooleanFlag (enabled, RELIEF_SHADING_ENABLED);
    }
	
	public boolean getReliefShadingEnabled ()
	{
		return getBooleanFlag (RELIEF_SHADING_ENABLED);
	}
	
	private static final int USE_HTTP_URLS = 1024;
    
    public void setUseHttpUrls (boolean enabled)
    {
	  setBooleanFlag (enabled, USE_HTTP_URLS);
    }
	
	public boolean getUseHttpUrls ()
	{
		return getBooleanFlag (USE_HTTP_URLS);
	}
	
	private static final int ROTATION_GESTURE_DISABLED = 2048;
    
    public void setRotationGestureDisabled (boolean enabled)
    {
	  setBooleanFlag (enabled, ROTATION_GESTURE_DISABLED);
    }
	
	public boolean getRotationGestureDisabled ()
	{
		return getBooleanFlag (ROTATION_GESTURE_DISABLED);
	}

	public void setAisPort(int aisPort) {
    	_aisPort = aisPort;
    }

    public int getAisPort() {
    	return _aisPort;
    }

    public void setAisHostName (String hostName) {
    	_aisHostName = hostName;
    }
    
    public String getAisHostName () {
    	return _aisHostName;
    }

	// Emitter lost threshold
	public void setAisTargetLostThreshold (double timeInMinutes)
	{
		_aisLostThreshold = timeInMinutes;
	}
	
	public double getAisTargetLostThreshold ()
	{
		return _aisLostThreshold;
	}
	
	private void setDefaultNmeaOutputPrefs()
	{
		_talkerid = DEFAULT_TALKER_ID;
		this.setDefaultNmeaBoolFlags();
	}

    public void setGeolocatorType (int geoLocatorType)
    {
    	_geolocatorProvider = geoLocatorType;
    }
    
    public int getGeolocatorType ()
    {
    	return _geolocatorProvider;
    }
    
    public void setNmeaLinkType (int nmeaLinkType)
    {
    	_nmeaLinkType = nmeaLinkType;
    }
    
    public int getNmeaLinkType ()
    { 
    	return _nmeaLinkType;
    }

	/**
	 * Skips each part whose input is NaN and joins the two parts with a comma. For example, a
	 * bearing of 270.567 with type 0 gives "270.56°T" after the speed part. If both inputs are
	 * NaN, the result is an empty string.
	 */
	public String getWindText(double windSpeed, double windBearing, int bearingTempType)
	{
		String retVal = "";
		boolean append = false;
		
		if (!Double.isNaN(windSpeed))
		{
			retVal = getSpeed(windSpeed) + " " + getSpeedUnits();
			append = true;
		}
    	
		if (!Double.isNaN(windBearing))
		{
			if (append)
				retVal += ", ";
			append = true;
      
			retVal += getBearing(windBearing);
			retVal += directionTypeSuffix(bearingTempType);
		}
		
		return retVal;
	}

	/**
	 * Truncates toward zero to two decimals, so -3.456 becomes -3.45. The result is always
	 * labelled in Celsius, without consulting _temperatureUnit.
	 */
	public String getTemperatureWithUnit(double temperatureVal)
	{
		double temp_in_doub = (temperatureVal * 100);
		long temp_in_long = (long)temp_in_doub;
		temp_in_doub = (double)temp_in_long/100.0;
      
		return temp_in_doub+ " \u00B0C";
	}

	public void setDepthOffset (double depthOffset)
	{
		_depthOffset = depthOffset;
	}

	public double getDepthOffset ()
	{
		return _depthOffset;
	}

	private static String DEFAULT_TALKER_ID = "EC";
	public String getTalkerId()
	{
		return this._talkerid;
	}
	
	/**
	 * Only a non-null id of exactly two characters is accepted; anything else is ignored.
	 */
	public void setTalkerId (String talkerId)
	{
		if (talkerId != null && talkerId.length() == 2){
			_talkerid = talkerId;
		}
	}

	public double getAnchorAlarmRadius ()
	{
		return _anchorAlarmRadius;
	}

	public void setAnchorAlarmRadius (double anchorAlarmRadius)
	{
		_anchorAlarmRadius = anchorAlarmRadius;
	}

	public double getBoatDraft ()
	{
		return _boatDraft;
	}

	public void setBoatDraft (double boatDraft)
	{
		_boatDraft = boatDraft;
	}

	/**
	 * Truncates to a whole number. The mile and nautical mile units both show feet.
	 */
	public String getAnchorDistanceWithUnits ()
	{
		double anchorRadius = getAnchorAlarmRadius();
		int distUnit = getMetric();

		if (distUnit == KM_UNIT)
		{
			return ((int)anchorRadius + " metres");
		}
		else if (MI_UNIT == distUnit)
		{
			return ((int)UnitUtil.metresToFeet(anchorRadius) + " feet");
		}else if (NM_UNIT == distUnit)
		{
			return ((int)UnitUtil.metresToFeet(anchorRadius) + " feet");
		}

		return "";
	}
	
	/**
	 * Each default here serves both as the reset value in initFromScratch and as the comparison in
	 * savePreferences. Changing one changes how files that omitted the value read back.
	 */
	private static final int DEFAULT_NMEA_LINK_TYPE = 0;
	private static final double DEFAULT_ANCHOR_ALARM_RADIUS = 50.0; //metres
	private static final double DEFAULT_BOAT_DRAFT = 2.7;

	private static final double DEFAULT_HIGHLIGHT_RANGE_MIN = 9.99999999e8;
	private static final double DEFAULT_HIGHLIGHT_RANGE_MAX = -9.99999999e8;

	private static final int DEFAULT_MAP_NETWORK_MODE = 0;
	private static final int DEFAULT_MAP_COLOR_SCHEME = 0;

	private static final double DEFAULT_COMFORTABLE_WAVE_HEIGHT = 1.5;
	//Kelvin
	private static final double DEFAULT_COMFORTABLE_TEMP = 294.261;
	private static final double DEFAULT_COMFORTABLE_PRES = 100575.68574;
	private static final double DEFAULT_COMFORTABLE_PREC= 0.001; //mm
	private static final double DEFAULT_COMFORTABLE_GUST= 11.176;  //metre_sec

	private static final double DEFAULT_DEPTH_OFFSET = 0.0;
	private static final boolean DEFAULT_SHOW_LAT_LON = false;

   public static final String DEFAULT_BASEMAP_SOURCEKEY = "basemap";
	private static final boolean DEFAULT_BACK_LIT_ON_OK = true;
	
	private static final boolean DEFAULT_COURSE_UP_DISABLED = false;
	
	private static boolean DEFAULT_DIGITAL_ZOOM_VALUE = true;
	private static final boolean DEFAULT_VOICE_PROMPTS_ENABLED_VALUE = true;

	private static final boolean DEFAULT_BEARING_TO_CENTER = false;
	/**
	 * Zoom controls and bearing-to-centre are one stored value, saved as bc.
	 */
	public void setZoomControls (boolean bearingToCenter)
	{
		setBearingToCenter (bearingToCenter);
	}

	public boolean getZoomControls ()
	{
		return getBearingToCenter();
	}

	private void setBearingToCenter (boolean bearingToCenter)
	{
		_bearingToCenter = bearingToCenter;
	}

	private boolean getBearingToCenter ()
	{
		return _bearingToCenter;
	}
	
	//--------------------------------------------------------------------------------
	public void setProductExpired (boolean productExpired)
	{
		_productExpired = productExpired;
	}
	
	public boolean getProductExpired ()
	{
		return _productExpired;
	}
	
	public void setDisableUploadProxy (boolean proxySetting)
	{
		_disableUploadProxy = proxySetting;
	}
	
	public boolean getDisableUploadProxy ()
	{
		return _disableUploadProxy;
	}

	/**
	 * Starts from the country's default state, where -1 means no start country and maps to index
	 * 0. The file's contents then update that state if the file can be read.
	 */
	private void loadPersistentStateFromFile ()
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
	
		// no start country -> use the first one
		if (countryIdx == -1) 
		{
			countryIdx = 0;
  	    }
		
		_persMapState = PersistentMapState.DefaultPersistentMapStateForCountry (countryIdx);
  	   String fileName = getPersMapStateFileUrl();
		
        String filedata = FileUtil.readStringFromFile (fileName);
		if (filedata == null) {
			return;
		}
		
		_persMapState.parseFromString (filedata);
	}
	
	private String getPersMapStateFileUrl()
	{
		String baseDirUrl = getBaseDirUrl ();
		if (!baseDirUrl.endsWith("/")) 
		{
			baseDirUrl += "/";
		}
		return baseDirUrl + PERS_STATE_FILE_NAME+"/";
	}
	
	/**
	 * Exceptions from serialising or writing the state are swallowed.
	 */
	public void savePersistentMapState ()
	{
		if (_persMapState != null)
		{
			try
			{
				String toWrite = _persMapState.toString();
				FileUtil.writeStringToFile (getPersMapStateFileUrl(), toWrite);
			}catch (Exception ex){}
		}
	}
	
	public PersistentMapState getPersistentMapState ()
	{
		return _persMapState;
	}
	
	private static String PERS_STATE_FILE_NAME = "persstate.db";
	private static final String RPARAMS_FILE_NAME = "rparams.db";
		
	/**
	 * Country index 0 defaults to feet (0), and every other country to metres (1).
	 */
	private static int getDefaultDepthUnit() 
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
		if (countryIdx == 0)
			return 0;
		
		return 1;
	}
	
	/**
	 * Country index 0 defaults to nautical miles (2), and every other country to km (0).
	 */
	private static int getDefaultDistanceUnit() 
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
		
		if (countryIdx == 0)
			return 2;
		
		return 0;
	}
	
	/**
	 * The weather unit defaults also depend only on whether the start country index is 0. These
	 * numbers are the unit indices later passed to UnitUtilPptg.
	 */
	private static int getDefaultPrecipitationUnit() 
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
		
		if (countryIdx == 0)
			return 1;
		
		return 2;
	}
	
	static int getDefaultPressureUnit() 
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
		
		if (countryIdx == 0)
			return 3;
		
		return 2;
	}
	
	static int getDefaultTemperatureUnit() 
	{
		int countryIdx = AppType.getStartCountryWhenAppIsLaunched();
		
		if (countryIdx == 0)
			return 1;
		
		return 2;
	}
	
	/**
	 * Heights share the depth unit and the depth formatting.
	 */
	String getHeight (double res)
	{
		return getDepth (res);
	}

	String getHeightUnitName () 
	{
		return getDepthUnitName();
	}
	
	public String getHeightWithUnit (double res)
	{
		return getHeight (res)+ " "+  getHeightUnitName();
	}

	// depth in metres to string in the current depth unit
	public String getDepth (double res)
	{
		// Reads _depthUnit directly, so an index outside 0 to 2 gives an empty string. Feet come
		// out unrounded, while metres and fathoms use two decimals with a US locale, so the
		// decimal separator is always a dot.
		int depthUnitIndex = _depthUnit;
		
		if (depthUnitIndex == 0)
			return ""+UnitUtil.metresToFeet(res);
		else if (1 == depthUnitIndex)
		{
			//metres
			return String.format(java.util.Locale.US, "%.2f", res);
		}else if (2 == depthUnitIndex)
		{
			//fathoms
			double depth_in_fathoms = UnitUtil.metresToFathom(res);
			return String.format(java.util.Locale.US,"%.2f",depth_in_fathoms);
		}
		
		return "";
	}
	
	/**
	 * Fathoms are shown as "ftm" here, while getDepthUnitName(int) returns the "fathom" label from
	 * _supportedDepthUnits.
	 */
	public String getDepthUnitName ()
	{
		int depthUnitIndex = _depthUnit;
		
		String retVal = "";
		if (depthUnitIndex == 0)
		{
			retVal = "ft";
		}
		else if (1 == depthUnitIndex)
		{
			retVal = "m";
		}else if (2 == depthUnitIndex)
		{
			retVal = "ftm";
		}
		
		return retVal;		
	}
	
	public String getDepthWithUnit (double res)
	{
		return getDepth (res)+ " "+  getDepthUnitName();
	}

	public boolean getShowDepths() 
	{
		return true;
	}
	
	public String getBlcRasterSqliteTableName ()
	{
		return "blcraster";
	}
	
	public String getBlcReliefSqliteTableName ()
	{
		return "blcrelief";
	}

	public String getBlcVectorSqliteTableName ()
	{
		return "blcvector";
	}
	
	/**
	 * The type codes match getThresholdForNmeaAlarm: 1 and 2 are the depth limits, and 4 and 8 are
	 * the wind speed limits.
	 */
	private void initNmeaAlarmThreshDefaults()
	{
		_threshMinDepthAlarm = getDefaultValueForNmeaAlarm (1);
		_threshMaxDepthAlarm = getDefaultValueForNmeaAlarm (2);
		_threshMinWindSpeedAlarm = getDefaultValueForNmeaAlarm (4);
		_threshMaxWindSpeedAlarm = getDefaultValueForNmeaAlarm (8);
	}

	public boolean getHighlightDepthRangeEnabled ()
	{
		return getBooleanFlag (HIGHLIGHT_DEPTH_RANGE);
	}
	
	/**
	 * Disabling stores the pair DEFAULT_HIGHLIGHT_RANGE_MIN (about 1e9) and
	 * DEFAULT_HIGHLIGHT_RANGE_MAX (about -1e9), so the stored minimum exceeds the stored maximum.
	 */
	public void setHighlightDepthRange(boolean highlightDepthRangeEnabled, double highlightRangeMin, double highlightRangeMax)
	{
		setBooleanFlag (highlightDepthRangeEnabled, HIGHLIGHT_DEPTH_RANGE);
		if (highlightDepthRangeEnabled) 
		{
		   _highlightRangeMin = highlightRangeMin;
		   _highlightRangeMax = highlightRangeMax;
		}else 
		{
		   _highlightRangeMin = DEFAULT_HIGHLIGHT_RANGE_MIN;
		   _highlightRangeMax = DEFAULT_HIGHLIGHT_RANGE_MAX;
		}
	}
	
	/**
	 * While the range is disabled, the getters ignore the stored fields and return 15 and 20 feet
	 * converted to metres by UnitUtil.feetToMetres.
	 */
	public double getHighlightDepthRangeMinimum ()
	{
		double retVal  = UnitUtil.feetToMetres (15);

		if (getHighlightDepthRangeEnabled())
		{
			retVal = _highlightRangeMin;
		}
		return retVal;
	}

	public double getHighlightDepthRangeMaximum ()
	{
		double retVal  = UnitUtil.feetToMetres (20);

		if (getHighlightDepthRangeEnabled())
		{
			retVal = _highlightRangeMax;
		}
		return retVal;
	}

	private double _highlightRangeMin;
	private double _highlightRangeMax;
	private static final int HIGHLIGHT_DEPTH_RANGE = 0x8000;

	////////////////////////////	
	public int getNumDepthUnits() {
		// Must match the length of _supportedDepthUnits, because the depth setters and
		// getDepthUnitName(int) use this as their bound.
		return 3;
	}

	private boolean getHandleNegativeElevVals() {
		return _handleNegativeElevVals;
	}

	private void setHandleNegativeElevVals (boolean fVal) {
		_handleNegativeElevVals = fVal;
	}
	
	/**
	 * These edge-distance methods read and write _handleNegativeElevVals, so they share its
	 * negelev attribute in the options file.
	 */
	public boolean getDisableEdgeDistDirectionDisplay() {
		return getHandleNegativeElevVals();
	}
	
	public void setDisableEdgeDistDirectionDisplay (boolean fVal) {
		setHandleNegativeElevVals (fVal);
	}
	
	public boolean getDrawEdgeDistAndDirection () {
		return !getDisableEdgeDistDirectionDisplay ();
	}
	
	public void setDisableStatsExport (boolean fVal) {
		_disableStatsExport = fVal;
	}
	
	public boolean getDisableStatsExport () {
		return _disableStatsExport;
	}
	
	public void setShowVertical (boolean fVal) {
		_showVertical = fVal;
	}
	
	public boolean getShowVertical() {
		return _showVertical;
	}

	public void setLifeLongSummary (boolean fVal) {
		_lifeLongSummary = fVal;
	}
	
	public boolean getLifeLongSummary() {
		return _lifeLongSummary;
	}
	
	// Debug options share the lifelong summary setting
	public void setEnableDebugOpts (boolean showDebugOpts) {
		_lifeLongSummary = showDebugOpts;
	}
	
	public boolean getEnableDebugOpts() {
		return _lifeLongSummary;
	}

   public void setDigitalZoom (boolean digitalZoom) {
      _digitalZoom = digitalZoom;
   }

   public boolean getDigitalZoom() {
      return _digitalZoom;
   }

	public boolean getShowLatLon() {
		return _showLatLon;
	}

	public void setShowLatLon(boolean showLatLon) {
		_showLatLon = showLatLon;
	}

	public boolean getBackLitOnAllowed () {
		return _backLitOnAllowed;
	}
	
	public void setBackLitOnAllowed (boolean backLitOnOk) {
		_backLitOnAllowed = backLitOnOk;
	}


	public boolean getCourseUpDisabled () {
		return _courseUpDisabled;
	}
	
	public void setCourseUpDisabled (boolean courseUpDisabled) {
		_courseUpDisabled = courseUpDisabled;
	}

	public boolean getVoicePromptsEnabled () {
		return _voicePromptsEnabled;
	}
	
	public void setVoicePromptsEnabled (boolean voicePromptsEnabled) {
		_voicePromptsEnabled = voicePromptsEnabled;
	}
	
   public boolean getDisableRealtimeTrackOverlay() {
      return _disableRealtimeTrackOverlay;
   }

   public void setDisableRealtimeTrackOverlay(boolean disableRealtimeTrackOverlay) {
      _disableRealtimeTrackOverlay = disableRealtimeTrackOverlay;
   }
	
   public int getMoveSensitivity() {
		return _movementSensitivity;
	}

	public void setMoveSensitivity(int moveSensitivity) {
		_movementSensitivity = moveSensitivity;
	}

	public int getCoordinateType()
	{
		return _coordinatesType;
	}
	
	public void setCoordinateType(int coordType)
	{
		_coordinatesType = coordType;
	}

	/**
	 * Searches all descendants for the tag and returns the value of the first match's first child.
	 * For the CDATA sections written by savePreferences, that value is the text itself. Returns
	 * null when there is no match or the element has no child.
	 */
	public static String getTextFieldOfATag(Element edElem, String tagName)
	{
		String retVal = null;
		NodeList nodeList = edElem.getElementsByTagName (tagName);
		
		if ((nodeList != null) && (nodeList.getLength() > 0))
		{
			 Node node = (nodeList.item(0)).getFirstChild();
			 if (node != null)
			 {
				 retVal = node.getNodeValue();
			 }
		}
		
		return retVal;		
	}

	public int getShowBaseMapType() {
		return _movementSensitivity; 
	}

	public void setShowBaseMapType(int basemapType) {
		_movementSensitivity = basemapType;
	}
	
	public static final int MIN_SCROLL =4;
	public static final int MAX_SCROLL =128;
	public static final int FLING_SCROLL =64;
	
	// coordinate types: 0 = decimal, 1 and 2 = degree/minute/second variants
	public String getLatitude(float latiVal)
	{
		// Type 0 and any unknown type give decimal degrees. Types 1 and 2 pass false or true as
		// the second argument of degreesToDegreesMinSec, and the third argument is true here and
		// false in getLongitude.
		int coordinatesType = getCoordinateType(); 
		String retVal = "";
		
		if (coordinatesType == 0)
		  retVal = MathUtil.formatDouble(latiVal);
		else if (coordinatesType == 1)
		  retVal = UnitUtil.degreesToDegreesMinSec(latiVal, false, true);
		else if (coordinatesType == 2)
			  retVal = UnitUtil.degreesToDegreesMinSec(latiVal, true, true);
		else
		{
			retVal = MathUtil.formatDouble(latiVal);
		}
		return retVal;
	}
	
	public String getLongitude (float longiVal)
	{
		int coordinatesType = getCoordinateType(); 
		
		String retVal = "";
		
		if (coordinatesType == 0)
	      retVal = MathUtil.formatDouble(longiVal);
		else if (coordinatesType == 1)
	      retVal = UnitUtil.degreesToDegreesMinSec(longiVal, false, false);
		else if (coordinatesType == 2)
		  retVal = UnitUtil.degreesToDegreesMinSec(longiVal, true, false);
		else
		{
			retVal = MathUtil.formatDouble(longiVal);
		}
		return retVal;
	}

	/**
	 * Returns an empty string when vertical display is off or the altitude is NaN. A negative
	 * altitude is shown as its absolute value.
	 */
	public String getAltitude(float alti) {	  

		if (this.getShowVertical() && !Float.isNaN(alti))
		{
	  	   return (getVertical(Math.abs(alti))+ " " + getVerticalUnits());
		}
		else
	  	   return "";   
	}
	
	public String getLocationString (float lati, float longi, float alti)
	{
		// Decimal output here uses Java's default float text, not MathUtil.formatDouble as
		// getLatitude does, so the digits shown can differ.
		int coordinatesType = getCoordinateType(); 
		
		String latiString = "";
		String longiString = "";
		
		if (coordinatesType == 0)
		{
		  latiString = ""+lati;
		  longiString = ""+longi;
		}else if (coordinatesType == 1)
		{
		  latiString = UnitUtil.degreesToDegreesMinSec(lati, false, true);
		  longiString = UnitUtil.degreesToDegreesMinSec(longi, false, false);
		}else if (coordinatesType == 2)
		{
		  latiString = UnitUtil.degreesToDegreesMinSec(lati, true, true);
		  longiString = UnitUtil.degreesToDegreesMinSec(longi, true, false);
		}else
		{
		  latiString = ""+lati;
		  longiString = ""+longi;
		}
		
		String locationString = latiString + ", " + longiString;

		if (this.getShowVertical() && !Float.isNaN(alti))
		{
	  	   locationString = locationString + ", " + getVertical(Math.abs(alti)) + " " + getVerticalUnits(); 
		}
		
		return locationString;
	}
	
	/**
	 * Truncates toward zero to two decimals: 123.456 becomes 12345 hundredths, then 123.45.
	 */
	public String getBearing (double bearing)
	{
		double bearing_in_doub = (bearing * 100);
		long bearing_in_long = (long)bearing_in_doub;
        bearing_in_doub = (double)bearing_in_long/100.0;
         
        return bearing_in_doub + "\u00b0";
	}

	public String getBearingTypeSuffix ()
	{
		if (getMagneticBearingEnabled())
    	{
			return " M";
    	}else
    	{
			return "";
    	}
	}
	
	/**
	 * The comparison is strictly greater-than, so exactly 400 m still reads "400 metres". Whole
	 * metres and feet are truncated.
	 */
	public String getDistanceWithUnitsForNav (float distInMetres)
	{
		int distUnit = getMetric();
		
		if (distUnit == KM_UNIT)
		{
		  if (distInMetres > 400)
		  {
		     return (UnitUtil.metresToKm(distInMetres) + " kilo metres");
		  }else
		  {
		     return ((int)distInMetres + " metres");
		  }
		}
		else if (MI_UNIT == distUnit)
		{
		  if (distInMetres > 303)
		  {
		     return (UnitUtil.metresToMiles(distInMetres) + " miles");
		  }else
		  {
		     return ((int)UnitUtil.metresToFeet(distInMetres) + " feet");
		  }
		}else if (NM_UNIT == distUnit)
		{
		  if (distInMetres > 303)
		  {
		     return (UnitUtil.metresToNauticalMiles(distInMetres) + " nautical miles");
		  }else
		  {
		     return ((int)UnitUtil.metresToFeet(distInMetres) + " feet");
		  }		
		}
		
		return "";
	}
	
	/**
	 * The input is in centimetres. It is converted to metres and then formatted in the current
	 * depth unit like any other depth.
	 */
	public String getTidalHeight(float heightVal)
	{
		return getDepth (UnitUtil.centimetresToMetres (heightVal));
	}
	
	public String getTidalHeightUnits()
	{
	  return this.getDepthUnitName();
	}
	
	private static String MGL_TOPDIR_NAME = "mgldir";
	
	/////////////////////////////////////
    public String getTopDirForMGLMapFiles () 
	{
		// Base for the map database paths: the track directory plus "mgldir/", always ending with
		// a slash.
		String toRetVal = getBaseDirUrl ();
		if (!toRetVal.endsWith("/"))
			toRetVal += "/";
		
		toRetVal += MGL_TOPDIR_NAME	+ "/";

		return toRetVal;
	}

	//----------------------Cruising Speed--------------------------------------------------
	private static final double DEFAULT_CRUISING_SPEED = 1.28611;

	public double getCruisingSpeed ()
	{
		return _cruisingSpeed;
	}
	
	public void setCruisingSpeed (double cruising_speed)
	{
		_cruisingSpeed = cruising_speed;
	}

	//--------------------------------Fuel Consumption----------------------------------------------	
	private static final double DEFAULT_FUEL_CONSUMPTION = 4.0;
	
	public double getFuelConsumption ()
	{
		return _fuelConsumption;
	}
	
	public void setFuelConsumption (double fuel_consumption)
	{
		_fuelConsumption = fuel_consumption;
	}	
	
	public String getDepthUnitName (int depthUnit)
	{
		if ((depthUnit >= 0) && (depthUnit < getNumDepthUnits()))
			return _supportedDepthUnits[depthUnit];
		else
			return "";
	}
	
	public String[] getSupportedDepthUnits ()
	{
		return _supportedDepthUnits;
	}
	
	//Fuel units
	public void setFuelUnit (int fuelUnit)
	{
		// Only the values 0 and 1 are accepted.
		if ((fuelUnit >= 0) && (fuelUnit < 2))
		{
			_fuelUnit = fuelUnit;		
		}
	}
	
	//-------------------------------Fuel Unit-------------------------------------------------------------------------------	
	public int getFuelUnit ()
	{
		return _fuelUnit;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	public String getFuelVolumeAsText (double fuelvolume)
	{
		// When the unit is 0, the value is passed through UnitUtil.gallonToLiters before it is
		// formatted to two decimals. With unit 1 the value is printed unchanged.
		if (_fuelUnit == 0)
		  fuelvolume = UnitUtil.gallonToLiters (fuelvolume);

		return String.format(java.util.Locale.US,"%.2f",fuelvolume);
	}
	
	public String getFuelVolumeWithUnits (double fuelvolume)
	{
		String volumeDisplay = getFuelVolumeAsText (fuelvolume);
		
		String fuelUnit = UnitUtil.getFuelUnitAsText (_fuelUnit); 
		
		return (volumeDisplay + " " +fuelUnit);
	}
		
	/**
	 * Accepts 0 to 2 whether or not debug options are enabled, even though the non-debug list
	 * offers only two modes.
	 */
	public void setMapNetworkMode (int mapNetworkMode)
	{
		if ((mapNetworkMode == 0) || (mapNetworkMode == 1) || (2 == mapNetworkMode))
		{
			_mapNetworkMode = mapNetworkMode;
		}
	}

	public int getMapNetworkMode ()
	{
		return _mapNetworkMode;		
	}

	/**
	 * The debug build offers a third mode. getNumMapNetworkModes must stay in step with the
	 * lengths of these arrays.
	 */
	public String[] getSupportedMapNetworkModes ()
	{
		if (FileUtil.ALLOW_DEBUG_OPTIONS)
		{
			return _supportedMapNetworkModes_debug;
		}else
		{
			return _supportedMapNetworkModes;
		}
	}
	
	public int getNumMapNetworkModes ()
	{
		if (FileUtil.ALLOW_DEBUG_OPTIONS)
		{
			return 3;
		}else
		{
			return 2;
		}
	}

	/**
	 * The weather database sits in a blcweather subfolder of the map directory.
	 */
	public String getBlcWeatherSqliteDbFileUrl() 
	{
 		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += "blcweather/";
		retVal += s_weatherdbFileName;
 
		return retVal;
	}
	
	private static final String DEFAULT_EMAIL_ADDRESS = "";
	
	private static final int DEFAULT_GEOLOCATOR_PROVIDER = 0; //0 Internal, 1 external
	private static final int DEFAULT_METRIC_UNIT = KM_UNIT;
	private static final boolean DEFAULT_DISABLE_REALTIME_TRACK_OVERLAY = false;
	
	//--------------Generic macro for setting and unsetting bits ------------------------------------------
	private static int setOrUnsetBitFlagViaOr (int oldVal, boolean bitsetting, int bitnum)
	{
		// Setting ORs the mask in, and clearing ANDs with its complement. With oldVal 0b0110 and
		// mask 0b0100, clearing gives 0b0010 and setting leaves 0b0110.
		if (bitsetting)
	  	   return (oldVal | bitnum);
	  	else
	  	   return (oldVal & (~bitnum));
	}
	
	/**
	 * Returns true only when every bit of the mask is set, so a multi-bit mask needs all of its
	 * bits.
	 */
	private static boolean isBitSetInVal (int bitval, int bitpos)
	{
		return  ((bitval & bitpos) == bitpos);
	}

	public String getBaseMapSourceKey() {
		return _baseMapSourceKey;
	}

	/**
	 * A null key is ignored but an empty one is kept. savePreferences then leaves the empty key
	 * out, so after a reload the default key returns.
	 */
	public void setBaseMapSourceKey(String baseMapSourceKey) {
		if (baseMapSourceKey != null)
			_baseMapSourceKey = baseMapSourceKey;
	}

  private static final double DEFAULT_SHALLOW_SHADING_DEPTH = 3.0;
  private static final double DEFAULT_SAFETY_SHADING_DEPTH = 8.0;
  private static final double DEFAULT_DEEP_SHADING_DEPTH = 20.0;
	
	private void resetShadingDepthDefaults() {
		_shallowShadingDepth = DEFAULT_SHALLOW_SHADING_DEPTH;
		_safetyShadingDepth = DEFAULT_SAFETY_SHADING_DEPTH;
		_deepShadingDepth = DEFAULT_DEEP_SHADING_DEPTH;
	}

	public double getShallowShadingDepth () {
		return _shallowShadingDepth;
	}

	public void setShallowShadingDepth (double shallowShadingDepth) {
		_shallowShadingDepth = shallowShadingDepth;
	}

	
	public double getSafetyShadingDepth () {
		return _safetyShadingDepth;
	}

	public void setSafetyShadingDepth (double safetyShadingDepth) {
		_safetyShadingDepth = safetyShadingDepth;
	}

	public double getDeepShadingDepth () {
		return _deepShadingDepth;
	}

	public void setDeepShadingDepth (double deepShadingDepth) {
		_deepShadingDepth = deepShadingDepth;
	}
	
	public float getAverageSpeedForInitETA () {
		return 2.5722f;
	}

	/**
	 * A source key maps to its database file by appending ".db". getDbPathAndTableName also uses
	 * the key as the table name, so key "x" gives "<map dir>x.db" and table "x".
	 */
	static String sourceKeyToDbFileName(String sourceKey) {
		return sourceKey + ".db";
	}

	public String getBlcVectorSqliteDbPath() {
		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += sourceKeyToDbFileName("blcvector");

		return retVal;
	}

	public String getBlcRasterSqliteDbPath() {
		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += sourceKeyToDbFileName("blcraster");

		return retVal;
	}
	
	public Pair<String, String> getDbPathAndTableName(String sourceKey){
		String retvalPath = getTopDirForMGLMapFiles();
		if (!retvalPath.endsWith("/")) {
			retvalPath += "/";
		}
		retvalPath = retvalPath + sourceKeyToDbFileName(sourceKey);

		String retvalTable = sourceKey;

		return new Pair<String, String>(retvalPath, retvalTable);
	}
	
	public String getLegacyBlcVectorDirUrl() {
		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += "blcvector";
		return retVal;
	}

	/**
	 * The tile JSON file names come from MapConsts for each forecast type and sit directly under
	 * the base directory, not under the map directory.
	 */
	public String getGribTilesetJsonFilePath(int forecastType) {

		String baseDirUrl = getBaseDirUrl();
		if (!baseDirUrl.endsWith("/"))
			baseDirUrl += "/";

		return baseDirUrl + MapConsts.WeatherForecastConsts.getLocalTileJsonFileNameForForecastType(forecastType);
	}


	public String getBlcWindPredictionSqliteTableName(int forecastType) {

		return MapConsts.WeatherForecastConsts.getSourceNameForForecastType(forecastType);
	}


	/**
	 * The forecast's source name serves both as the table name in
	 * getBlcWindPredictionSqliteTableName and as the database file name here.
	 */
	public String getBlcWindPredictionSqliteDbPath(int forecastType) {

		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += sourceKeyToDbFileName(MapConsts.WeatherForecastConsts.getSourceNameForForecastType(forecastType));

		return retVal;
	}

	public String getLakeTempTilesetJsonFilePath(int lakeTempType) {

		String baseDirUrl = getBaseDirUrl();
		if (!baseDirUrl.endsWith("/"))
			baseDirUrl += "/";

		return baseDirUrl + MapConsts.WeatherForecastConsts.getLocalTileJsonFileNameForLakeTemp(lakeTempType);
	}

	public String getBlcLakeTempSqliteTableName(int lakeTempType) {

		return MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(lakeTempType);
	}

	public String getBlcLakeTempSqliteDbPath(int lakeTempType) {

		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += sourceKeyToDbFileName(MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(lakeTempType));

		return retVal;
	}
		
	public String getReliefShadingTilesetJsonFilePath(){

		String retVal = getBaseDirUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		return retVal + "blc_relief.json";
	}


	
	public String getMbglFileUrlReliefShadingTilesetJson(){

		return "file://" + getReliefShadingTilesetJsonFilePath();
	}

	public String getBlcReliefSqliteDbPath() {
		String retVal = getTopDirForMGLMapFiles();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		retVal += sourceKeyToDbFileName("blcrelief");
		return retVal;
	}

	public String getWmmCoeffsFilePath() {
		String retVal = getWmmCoeffsDirPath();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		return retVal + "WMM.COF";
	}

	/**
	 * The geomagnetic coefficients file and the geoid file share the geomag directory. This path
	 * has no trailing slash, and the callers add one.
	 */
	public String getWmmCoeffsDirPath() {
		String retVal = getBaseDirUrl();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		return retVal + "geomag";
	}

	public String getGeoidHeightsFilePath() {
		String retVal = getWmmCoeffsDirPath();
		if (!retVal.endsWith("/")) {
			retVal += "/";
		}

		return retVal + "geoidarr.txt";
	}
	
	
	/**
	 * Velocity units read _metric directly: km gives kph, miles give mph, and any other value
	 * gives knots. An unknown depth unit index falls back to feet.
	 */
	public String getTidePredictionUnit(boolean isVelocityUnit){
	
		if (isVelocityUnit) {
			int metric = _metric;
			if (metric == KM_UNIT){
				return "kph";
			}else if (MI_UNIT == metric){
				return "mph";
			}
			return "knots";
	  }else {
		  int depthUnit = _depthUnit;
			if (depthUnit == 1){
				return "m";
			}else if (depthUnit == 0){
				return "ft";
			}else if (depthUnit == 2){
				return "ftm";
			}else {
				return "ft";
			}
		}
	}

	/**
	 * UnitUtil.isValidMapColorScheme decides validity, and an invalid value leaves the scheme
	 * unchanged.
	 */
	public void setMapColorScheme(int val){
		if (UnitUtil.isValidMapColorScheme(val)){
			_mapColorScheme = val;
		}
	}

	public int getMapColorScheme(){
		return _mapColorScheme;
	}

	/**
	 * Scheme 1 selects the dusk style, and 0 or any other value uses the default style.
	 * isDarkSchemeOn, however, treats every nonzero value as dark.
	 */
	public String getStyleUrl() {
		if (_mapColorScheme == 0) {
			return PersistentMapState.DEFAULT_STYLE_URL;
		} else if (_mapColorScheme == 1) {
			return PersistentMapState.DUSK_STYLE_URL;
		}else {
			return PersistentMapState.DEFAULT_STYLE_URL;
		}
	}


	public boolean isDarkSchemeOn(){
		return _mapColorScheme != 0;
	}

	/**
	 * The cast truncates: 1.5 gives 150, and 1.234 gives 123.
	 */
	public int getComfWaveHeightX100(){
		return (int)(100 * _comfortableWaveHeight);
	}

	public void setComfortableWaveHeight(double comWaveHeight_msec){
		_comfortableWaveHeight = comWaveHeight_msec;
	}

	public double getComfortableWaveHeight(){
		return _comfortableWaveHeight;
	}

	public double getComfortableTemperature(){
		return _comfortableTemp;
	}

	public int getComfortableTemperatureX100(){
		return (int)(100.0 * _comfortableTemp);
	}

	public void setComfortableTemperature(double comfortableTemp){
		_comfortableTemp = comfortableTemp;
	}

	public void setPrecipitationUnit(int unit) {
		if ((unit >= 0) && (unit <= 2)) {
			_precipitationUnit = unit;
		}
	}
	
	public int getPrecipitationUnit() {
		return _precipitationUnit;
	}


	public void setPressureUnit(int unit) {
		if ((unit >= 0) && (unit <= 3)) {
			_pressureUnit = unit;
		}
	}

	public int getPressureUnit() {
		return _pressureUnit;
	}

	public void setTemperatureUnit(int unit) {
		if ((unit >= 0) && (unit <= 2)) {
			_temperatureUnit = unit;
		}
	}
	
	public int getTemperatureUnit() {
		return _temperatureUnit;
	}


	// Speed unit as used by UnitUtilPptg
	public int getSpeedUnit(){

		// Maps the distance unit to a speed unit code for UnitUtilPptg: km gives 2, miles give 1,
		// and nautical miles or any other value give 3. getUnitForType and setUnitForType use the
		// same mapping.
		int meticInd = _metric;

		if (meticInd == TrackStorePreferences.KM_UNIT){
			return 2;
		} else if (TrackStorePreferences.MI_UNIT == meticInd) {
			return 1;
		} else {
			return 3;
		}
	}


	// Weather unit types: 0 = temperature, 1 = speed, 2 = pressure, 3 = precipitation
	public int getUnitForType(int weatherunittype) {

		// An unknown type, or a speed request while _metric is out of range, returns -1.
		if (weatherunittype == 3){
			return _precipitationUnit;
		} else if (weatherunittype == 2){
			return _pressureUnit;
		} else if (weatherunittype == 0){
			return _temperatureUnit;
		} else if (weatherunittype == 1){

			if (_metric == TrackStorePreferences.MI_UNIT){
				return 1;
			} else if (_metric == TrackStorePreferences.KM_UNIT){
				return 2;
			} else if (_metric == TrackStorePreferences.NM_UNIT){
				return 3;
			}
		}

		return -1;
	}

	/**
	 * For speed, the new code changes _metric, so the weather speed unit and the track distance
	 * unit are one setting. Speed codes other than 1 to 3 are ignored. The other types store
	 * newUnit without the range checks done by setPressureUnit and the related setters.
	 */
	public void setUnitForType(int newUnit, int weatherunittype) {

		if (weatherunittype == 3){
			_precipitationUnit = newUnit;
		} else if (weatherunittype == 2){
			_pressureUnit = newUnit;
		} else if (weatherunittype == 0){
			_temperatureUnit = newUnit;
		} else if (weatherunittype == 1){

			if (newUnit == 1){
				_metric = TrackStorePreferences.MI_UNIT;
			} else if (newUnit == 2){
				_metric = TrackStorePreferences.KM_UNIT;
			} else if (newUnit == 3){
				_metric = TrackStorePreferences.NM_UNIT;
			}
		}
	}

	/**
	 * Forecast types 2, 3 or 8, 4 or 9, and 5 map to precipitation, pressure, temperature and
	 * speed. Every other type maps to -1, including 1 and 7, which getComfortableValue accepts.
	 */
	private static int forecastTypeToUnitType(int windforecastType) {

		if (windforecastType == 2) {
			return 3;
		} else if (windforecastType == 3 || windforecastType == 8) {
			return 2;
		} else if (windforecastType == 4 || windforecastType == 9) {
			return 0;
		} else if (windforecastType == 5) {
			return 1;
		}else {
			return -1;
		}
	}

	/**
	 * Converts the value from unit index 0 of its weather type into the user's unit and appends
	 * that unit's suffix, with a degree sign for temperature. A forecast type with no mapping
	 * returns "IllegalState".
	 */
	public String getPredictionWithUnit(double metVal, int weatherforecastType) {

		int weatherunittype = forecastTypeToUnitType (weatherforecastType);

		if (weatherunittype == -1){
			return "IllegalState";
		}

		if (weatherunittype == 3){
			double newVal = UnitUtilPptg.convertValueAcrossUnits(metVal,
					0, _precipitationUnit, weatherunittype);
			String unitName = UnitUtilPptg.getSuffixForUnit(_precipitationUnit, weatherunittype);
			return StringUtil.doubleToStringAutoPrec (newVal) + " " + unitName;
		} else if (weatherunittype == 2){

			double newVal = UnitUtilPptg.convertValueAcrossUnits (metVal,
					0, _pressureUnit, weatherunittype);
			String unitName = UnitUtilPptg.getSuffixForUnit(_pressureUnit, weatherunittype);

			return StringUtil.doubleToStringAutoPrec(newVal)+" "+unitName;
		} else if (weatherunittype == 0){
			double newVal = UnitUtilPptg.convertValueAcrossUnits (metVal
					, 0, _temperatureUnit
					, weatherunittype);
			String unitName = UnitUtilPptg.getSuffixForUnit(_temperatureUnit, weatherunittype);

			return StringUtil.doubleToStringAutoPrec(newVal)+" "+ "\u00b0"+unitName;
		} else if (weatherunittype == 1){
			int unitType = getSpeedUnit();
			double newVal = UnitUtilPptg.convertValueAcrossUnits (metVal
					, 0, unitType, weatherunittype);
			String unitName = UnitUtilPptg.getSuffixForUnit(unitType, weatherunittype);
			return StringUtil.doubleToStringAutoPrec(newVal)+" "+ unitName;
		}

		return "IllegalUnit";
	}

	/**
	 * Returns the same suffixes as getPredictionWithUnit, without a value.
	 */
	public String getUnitName(int weatherforecastType) {

		int weatherunittype = forecastTypeToUnitType (weatherforecastType);

		if (weatherunittype == -1){
			return "IllegalState";
		}

		if (weatherunittype == 3){
			return UnitUtilPptg.getSuffixForUnit(_precipitationUnit, weatherunittype);
		}else if (weatherunittype == 2){

			return UnitUtilPptg.getSuffixForUnit(_pressureUnit, weatherunittype);
		}else if (weatherunittype == 0){

			String unitName = UnitUtilPptg.getSuffixForUnit(_temperatureUnit, weatherunittype);
			return "\u00b0"+unitName;
		}else if (weatherunittype == 1){
			return UnitUtilPptg.getSuffixForUnit(getSpeedUnit(), weatherunittype);
		}

		return "IllegalUnit";
	}

	/**
	 * Types 1 and 7 share the wave height, 3 and 8 the pressure, and 4 and 9 the temperature. An
	 * unknown type gives 99999.
	 */
	public double getComfortableValue (int weatherforecastType){

		switch (weatherforecastType){
			case 1:
			case 7:
				return _comfortableWaveHeight;
			case 2:
				return _comfortablePrec;
			case 3:
			case 8:
				return _comfortablePres;
			case 4:
			case 9:
				return _comfortableTemp;
			case 5:
				return _comfortableGust;
		}

		return 99999;
	}

	/**
	 * The cast truncates; for an unknown type, 99999 becomes 9999900.
	 */
	public int getComfortableValueX100 (int weatherforecastType) {
		return (int)(100.0 * getComfortableValue(weatherforecastType));
	}


	/**
	 * Only codes 1 to 5 are stored. Any other code changes nothing, including 7, 8 and 9, which
	 * getComfortableValue reads.
	 */
	public void setComfortableValue (double val, int weatherforecastType){

		switch (weatherforecastType){
			case 1:
					_comfortableWaveHeight = val;
					return;
			case 2:
					_comfortablePrec = val;
					return;
			case 3:
					_comfortablePres = val;
					return;
			case 4:
					_comfortableTemp = val;
					return;
			case 5:
					_comfortableGust = val;
					return;
		}

	}

	/**
	 * Types 0, 1 and 2 give T, R and M; any other value adds nothing.
	 */
	private String directionTypeSuffix(int directionType)
	{
		if (directionType == 0)
			return "T";
		else if (directionType == 1)
			return "R";
		else if (directionType == 2)
			return "M";

		return "";
	}
	
	// Alarm types: 1 = min depth, 2 = max depth, 4 = min wind speed, 8 = max wind speed
	public double getThresholdForNmeaAlarm(int nmeaAlarmType) {
		// An unknown type code returns 0.
		double retVal = 0;
		switch (nmeaAlarmType){
			case 1:
				retVal = _threshMinDepthAlarm;
				break;
			case 4:
				retVal = _threshMinWindSpeedAlarm;
				break;
			case 2:
				retVal = _threshMaxDepthAlarm;
				break;
			case 8:
				retVal = _threshMaxWindSpeedAlarm;
				break;
		}
		return retVal;
	}

	public void setThresholdForNmeaAlarm(int nmeaAlarmType, double newThreshold) {
		switch (nmeaAlarmType){
			case 1:
				_threshMinDepthAlarm = newThreshold;
				break;
			case 4:
				_threshMinWindSpeedAlarm = newThreshold;
				break;
			case 2:
				_threshMaxDepthAlarm = newThreshold;
				break;
			case 8:
				_threshMaxWindSpeedAlarm = newThreshold;
				break;
		}
	}

	/**
	 * An unknown code gives 0. savePreferences compares each stored threshold with this value to
	 * decide whether to write it.
	 */
	private double getDefaultValueForNmeaAlarm(int nmeaAlarmType) {
		double retVal = 0;
		switch (nmeaAlarmType){
			case 1:
				retVal = 5.0;
				break;
			case 4:
				retVal = 0.22352;
				break;
			case 2:
				retVal = 2000.0;
				break;
			case 8:
				retVal = 21.0109;
				break;
		}
		return  retVal;
	}


}
