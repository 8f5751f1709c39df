/*
 * Builds the options screen: it inflates a layout, fills each spinner, text field and checkbox
 * from the shared TrackStorePreferences instance, and writes validated values back when the user
 * saves. buildView must run before a save, because it snapshots the current preferences into
 * _optionsBefore, and the save path compares that snapshot with the new values to decide on a map
 * restart, on map control updates and on a rating event. A save click goes through saveAction,
 * which may first run an asynchronous base map verification, then saveActionBody, which validates
 * every field, writes the preferences, persists them and reports the result through the caller's
 * OptionsClickListener. The same instance also serves as the callback for helpers that delete
 * stored data, refresh the base map list, download the tide database or download magnetic model
 * coefficients, and it adjusts the screen or the map when they finish.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import milator.appirater.FeatureFlag;
import milator.backgroundmaps.BaseMapSources;
import milator.backgroundmaps.RefreshBaseMapSources;
import milator.backgroundmaps.VerifyNetworkBaseMap;
import milator.geomag.DownloadWmmCoeffsUtil;
import milator.mbglintf.LengthEntryViewBuilder;
import milator.mbglintf.TrackListScreenNavigator;
import milator.mbglintf.TrackNavigatorActivity;
import milator.storage.AppType;
import milator.storage.DeviceContext;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.tidegraph.DownloadTideDbUtil;
import milator.util.FileUtil;
import milator.util.MGLMapHelper;
import milator.util.Triplet;
import milator.util.UnitUtil;
import milator.util.UrlUtil;

/**
 * The implemented listener interfaces let this object pass itself to the background helpers; their
 * results come back through postOperBuildView, refreshBaseMapSourceFinished,
 * networkBaseMapVerified, tideDbRefreshed and wmmCoeffsRefreshed further down.
 */
public class OptionsViewBuilder 
    implements RouteDbOperationUtil.RouteDbOperationUtilClient, 
      RefreshBaseMapSources.RefreshBaseMapSourcesListener, 
      VerifyNetworkBaseMap.VerifyNetworkBaseMapListener,
      DownloadTideDbUtil.DownloadTideDbUtilListener,
      DownloadWmmCoeffsUtil.DownloadWmmCoeffsUtilListener
{
	/**
	 * Inclusive bounds for the recording interval checked in validateOptions: 1 and 6 are
	 * accepted, 0 and 7 are rejected.
	 */
	static private short MAX_INTERVAL = 6;
	static private short MIN_INTERVAL = 1;
	/**
	 * Positions in the two-entry export spinner; the labels array is filled through these
	 * constants, so a selected position maps straight back to the _exportToFile boolean.
	 */
	static private short EXPORT_TO_WEBSITE_INDEX = 0;
	static private short EXPORT_TO_FILE_INDEX = 1;
  /**
   * Entry counts used as exclusive upper bounds on spinner positions in validateOptions.
   */
  private int _numMetricTypes;
	private int _numRacerTypes;
	/**
	 * The _set fields start from the stored preferences, are overwritten by validateOptions as
	 * each input passes, and are written to the preferences by saveActionBody.
	 */
	private double _setWeight;
  private EditText _weightField;
  private int _setMetric;
  private int _setRacerType;
  private int _setCoordinateType;
  private int _setMapNetworkMode;
  private int _setScrollSensitvity;
  private Spinner _metricTypeField;
  private Spinner _skierTypeField;
  private Spinner _coordinateTypeField;
  private Spinner _mapNetworkModeField;
  private Spinner _mcSchemeField;
  private EditText _intervalField;
  /**
   * The spinner and the Vector run in parallel: spinner position i shows element i of the Vector,
   * a Triplet whose first is the source key and whose second is the display name.
   */
  private Spinner _availableBackgroundMaps = null;
  private Vector _availableBackgroundMapsV = null;
 
  private EditText _emailField;
  private Spinner _exportToField;
  private CheckBox _showVerticalField;
  private CheckBox _enableDigitalZoom;
  private EditText _scrollSensitvityField;
  private CheckBox _bearingToCenterField;
  private CheckBox _backLitOnOkField;
  private CheckBox _showLatLon;
  private CheckBox _courseUpDisabled;
  private CheckBox _enableDebugOptsField;
  private CheckBox _disableLightArcsField;
  private CheckBox _disableFishingAIField;
	private CheckBox _disableObjectQueryField;
  private CheckBox _disableRotationGestureField;
  private CheckBox _useHttpUrlsField;
  private CheckBox _disableRealtimeTrackOverlayField;
  private CheckBox _disableRasterSourcesField;
  private CheckBox _tideCurrentsField;
	private CheckBox _showMagneticBearingField;
  private CheckBox _enableBackgroundMapField;
  private EditText _domainField = null;
  /**
   * The depth offset is always held in metres here; the text field shows it in whatever unit
   * _shownDepthOffsetUnitPos names.
   */
  private double _currDepthOffsetInMetres;
  // The unit position the depth offset text is shown in.
  private int _shownDepthOffsetUnitPos;
  private Spinner _unitFieldForDepthOffset;
  private EditText _editTextDepthOffset;

  /**
   * Re-expresses the typed depth offset in the unit just chosen, so switching units converts the
   * number instead of reinterpreting it.
   */
  private OnItemSelectedListener _depthOffsetUnitSelectionChanged = new OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
        long id) {
      updateDepthOffsetToSelectedUnit(position);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
  };
  /**
   * Pending interval, email and export choice; they start from the preferences and are replaced
   * only by values that pass validateOptions.
   */
  private short _interval;
  private String _email;
  private boolean _exportToFile;

  /**
   * Snapshot of the preferences taken in buildView; after a save, mapRequiresRestart,
   * updateMapControlsIfNecessary and setAskReviewLaterFlag compare it with the new values.
   * forceReStart is set only by postOperBuildView.
   */
  class OptionsBeforeUserChanges {
    public int metric;
    public int depthUnit;
    public boolean showLatLon;
    public boolean showZoomControls;
    public double depthOffset;
    public String sourceKeyBackgroundMap;
    public boolean depthShadingEnabled;
    public double shallowShadingDepth;
    public double safetyShadingDepth;
    public double deepShadingDepth;
    int mapNetworkMode;
    public boolean rasterSourcesDisabled;
    public boolean tideCurrentsEnabled;
    public boolean magnifyTextIcons;
		public boolean lightArcsDisabled;
		public int mapColorScheme;

		public boolean rotationGestureDisabled;
		public boolean highlightDepthRangeEnabled;
		public double minDepthHighlight;
		public double maxDepthHighlight;
		public boolean forceReStart;
    public boolean fishingAIDisabled;
  }
  /**
   * Stays null until buildView runs; the save path and postOperBuildView dereference it, so
   * buildView must be called before the user can save.
   */
  private OptionsBeforeUserChanges _optionsBefore = null;

  /**
   * Called with isError true and the exception text when validation fails, and with isError false
   * and an empty message after a successful save or a cancel.
   */
  public interface OptionsClickListener
  {
    void onClick(View v, boolean isError, String errorMsg);
  }
  
  /**
   * _context must be an ActivityWithBuiltInDialogs for dialogs and deletes; the map is restarted
   * and updated only when it is a TrackNavigatorActivity. Field initializers, including _prefs and the listeners declared further down, run
   * before this body, so they exist when the views are built.
   */
  public OptionsViewBuilder(Context context)
  {
    // The context is stored before the views are built because initInidiviualViews needs it for
    // the inflater and for every ArrayAdapter.
    _context = context;
    
    initInidiviualViews();
    // No caller callbacks exist until setSaveClickListener or setCancelClickListener is called;
    // both click paths check for null.
    _userSaveClick = null;
    _userCancelClick = null;
  }
  
  // Unit positions: 0 = feet, 1 = metres, 2 = fathom.
  private void updateDepthOffsetToSelectedUnit(int position)
  {
    // The typed number is first stored in metres in the unit it was shown in; if it does not
    // parse, the last validated value is kept. The text is then rebuilt from
    // _currDepthOffsetInMetres. Locale.US keeps the decimal separator a '.', which
    // Double.parseDouble reads back; 1.5 m shows as "1.50".
    try
    {
      evalDepthOffsetInMetres();
    }
    catch (IOException e)
    {
    }
    // The new unit is recorded only after evalDepthOffsetInMetres has read the old text, since
    // that method interprets the text in _shownDepthOffsetUnitPos; reversing the order would read,
    // for example, "10" feet as 10 fathom.
    _shownDepthOffsetUnitPos = position;
    String str = "";
    double depthOffetInMetres = _currDepthOffsetInMetres;
    // A position outside 0 to 2 leaves str empty, which clears the field.
    switch(position)
    {
      case 1:
        str = String.format (Locale.US, "%.2f", depthOffetInMetres);
        break;
      case 0:
        // Feet use plain concatenation rather than a two-decimal format, so the full double digits
        // appear.
        str = ""+UnitUtil.metresToFeet(depthOffetInMetres);
        break;
      case 2:
        double offsetInFathom = UnitUtil.metresToFathom(depthOffetInMetres);
        str = String.format (Locale.US, "%.2f", offsetInFathom);
        break;
    }
    _editTextDepthOffset.setText(str);

  }

  /**
   * Parses the text in the unit it is currently shown in, converts it to metres, stores the result
   * in _currDepthOffsetInMetres and returns it. Any failure, including empty or non-numeric text,
   * is turned into an IOException reading "Invalid depth offset.", which validateOptions passes on
   * to the user. An unknown unit position is read as metres.
   */
  private double evalDepthOffsetInMetres() throws IOException {
    try
    {
      String depthOffsetString =_editTextDepthOffset.getText().toString();
      double offset = Double.parseDouble(depthOffsetString);
      switch(_shownDepthOffsetUnitPos)
      {
        case 1:
          _currDepthOffsetInMetres = offset;
          break;
        case 0:
          _currDepthOffsetInMetres = UnitUtil.feetToMetres(offset);
          break;
        case 2:
          _currDepthOffsetInMetres = UnitUtil.fathomToMetres(offset);
          break;
        default:
          _currDepthOffsetInMetres = offset; 
      }
      return _currDepthOffsetInMetres;
    }
    catch (Exception e)
    {
      throw new IOException("Invalid depth offset.");
    }
  }
  
  /**
   * Sets up the unit spinner and the text field for the depth offset. The text comes from
   * _prefs.getDepth, and _shownDepthOffsetUnitPos is set to the stored depth unit, so the first
   * evalDepthOffsetInMetres reads that text in that unit. The listener is attached after the
   * initial selection.
   */
  private void setUpDepthOffsetField()
  {
    _unitFieldForDepthOffset = (Spinner)_mainPanel.findViewById(R.id.unit_for_depth_offset);
    String[] supportedUnits = _prefs.getSupportedDepthUnits();
    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, supportedUnits);
    spinnerArrayAdapter2
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _unitFieldForDepthOffset.setAdapter(spinnerArrayAdapter2);
    int depthUnit = _prefs.getDepthUnit();
    _shownDepthOffsetUnitPos = depthUnit;
    try
    {

      // Any exception from setSelection is ignored and the spinner keeps its default position; the
      // same pattern is used for every spinner on this screen.
      _unitFieldForDepthOffset.setSelection(depthUnit);
    }
    catch (Exception e)
    {

    }
    
    _unitFieldForDepthOffset.setOnItemSelectedListener(_depthOffsetUnitSelectionChanged);
    
    _editTextDepthOffset = (EditText)_mainPanel.findViewById(R.id.depth_offset);
    double depthOffset = _prefs.getDepthOffset();
    // Seeding the metres value from the preferences means a unit switch before any edit, or with
    // unparsable text, still has a number to show.
    _currDepthOffsetInMetres = depthOffset;
    String str = _prefs.getDepth(depthOffset);
    _editTextDepthOffset.setText(str);
  }
  
  
  /**
   * Builds every widget in order: the panel is inflated first because each lookup and each setUp
   * helper searches _mainPanel. Each control is filled from _prefs and, where needed, given its
   * listener; the save and cancel buttons are wired last.
   */
  private void initInidiviualViews()
  {
    LayoutInflater inflater = (LayoutInflater) _context
    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent; callers attach the panel through getView.
    _mainPanel= (LinearLayout) inflater.inflate(R.layout.options_view, null);

		// The debug panel, and with it _domainField, exists only when this flag is set; otherwise
		// _domainField stays null, which saveActionBody checks before reading it.
		if (FileUtil.ALLOW_DEBUG_OPTIONS) {
			final LinearLayout mainDebugOptsPanel= (LinearLayout) inflater.inflate(R.layout.debug_opt_views, null);
			mainDebugOptsPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_domainField = (EditText)mainDebugOptsPanel.findViewById(R.id.domain);
			LinearLayout allViewsContainer = (LinearLayout)_mainPanel.findViewById(R.id.allViewsContainer);
			allViewsContainer.addView(mainDebugOptsPanel);
		}

    _metricTypeField = (Spinner)_mainPanel.findViewById(R.id.metric);
    String[] supportedMetrics = _prefs.getSupportedMetrics();
    // The count is kept so validateOptions can reject a position past the last metric.
    _numMetricTypes = supportedMetrics.length;
    ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, supportedMetrics);
    spinnerArrayAdapter1
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _metricTypeField.setAdapter(spinnerArrayAdapter1);
    int metric = _prefs.getMetric();
    _setMetric = metric;
    try
    {
      _metricTypeField.setSelection(metric);
    }
    catch (Exception e)
    {

    }
    
    // Metric changes are forwarded to the fuel and cruising speed helper as a distance unit
    // change; that helper is created near the end of this method, which is why
    // distanceUnitSelectionChanged checks it for null.
    _metricTypeField.setOnItemSelectedListener(_metricFieldSelectionChanged);

    _weightField = (EditText)_mainPanel.findViewById(R.id.weight);
    _setWeight = _prefs.getWeight();
    // The weight is shown by concatenating the double, so 70 is shown as "70.0".
    String str = ""+_setWeight;
    _weightField.setText(str);
    
    // The depth unit spinner is bounded in validateOptions by getNumDepthUnits while its entries
    // come from getSupportedDepthUnits.
    _numRacerTypes = _prefs.getNumDepthUnits();
    String[] supportedUnits = _prefs.getSupportedDepthUnits();
    _skierTypeField = (Spinner)_mainPanel.findViewById(R.id.skiertype);
    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, supportedUnits);
    spinnerArrayAdapter2
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _skierTypeField.setAdapter(spinnerArrayAdapter2);
    int depthUnit = _prefs.getDepthUnit();
    _setRacerType = depthUnit; 
    try
    {
      
      _skierTypeField.setSelection(depthUnit);
    }
    catch (Exception e)
    {

    }
    
    // Coordinate formats come from UnitUtil.DEGREE_UNITS, whose length also bounds the position in
    // validateOptions.
    _coordinateTypeField = (Spinner)_mainPanel.findViewById(R.id.coordinatetype);
    ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, UnitUtil.DEGREE_UNITS);
    spinnerArrayAdapter3
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _coordinateTypeField.setAdapter(spinnerArrayAdapter3);
    int coordinateType = _prefs.getCoordinateType();
    _setCoordinateType = coordinateType;
    try
    {
      
      _coordinateTypeField.setSelection(coordinateType);
    }
    catch (Exception e)
    {

    }
    
    _mapNetworkModeField = (Spinner)_mainPanel.findViewById(R.id.map_network_mode);
    String[] supportedModes = _prefs.getSupportedMapNetworkModes();
    int numModes = supportedModes.length;
    ArrayAdapter<String> spinnerArrayAdapter4 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, supportedModes);
    spinnerArrayAdapter4
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _mapNetworkModeField.setAdapter(spinnerArrayAdapter4);
    int mapNetworkMode = _prefs.getMapNetworkMode();
    _setMapNetworkMode = mapNetworkMode; 
    try
    {
      
      _mapNetworkModeField.setSelection(mapNetworkMode);
    }
    catch (Exception e)
    {

    }

		// These helpers each find their own views inside _mainPanel and read their starting values
		// from the preferences.
		setMapColorSchemeField();

    setUpDepthOffsetField();

    setUpDepthShadingControls();

    setUpAlarmRadiusControls();

    setHighlightDepthRangeControls();

    _intervalField = (EditText)_mainPanel.findViewById(R.id.interval);
    _interval = _prefs.getInterval();
    String intervalStr = ""+_interval;
    _intervalField.setText(intervalStr);
    
    
    _emailField = (EditText)_mainPanel.findViewById(R.id.email);
    _email = _prefs.getEmailAddress();
    _emailField.setText(_email);
    
    // The array is filled through the index constants, so the label order follows
    // EXPORT_TO_WEBSITE_INDEX and EXPORT_TO_FILE_INDEX rather than the order of these statements.
    String[] supportedExportTo = new String[2];
    String exportToWebSite = "Via Email";
    String exportToFile = "SDCard";
    supportedExportTo[EXPORT_TO_FILE_INDEX] = exportToFile;
    supportedExportTo[EXPORT_TO_WEBSITE_INDEX] = exportToWebSite; 

    _exportToField = (Spinner)_mainPanel.findViewById(R.id.exportto);
    ArrayAdapter<String> spinnerArrayAdapter5 = new ArrayAdapter<String>(_context,
        android.R.layout.simple_spinner_item, supportedExportTo);
    spinnerArrayAdapter5
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _exportToField.setAdapter(spinnerArrayAdapter5);
    _exportToFile = _prefs.getExportToFile();
    try
    {
      
      if (_exportToFile)
        _exportToField.setSelection(EXPORT_TO_FILE_INDEX);
      else
        _exportToField.setSelection(EXPORT_TO_WEBSITE_INDEX);
    }
    catch (Exception e)
    {

    }
    
    // The spinner is filled before the listener is attached, so setting the initial selection
    // during the fill does not go through backgroundMapSelectionChanged.
    _availableBackgroundMaps = (Spinner) _mainPanel
      .findViewById(R.id.mapbackground);
    setUpAvailableBackgroundMapsSpinner();
    _availableBackgroundMaps
      .setOnItemSelectedListener(_availableBackgroundMapsSelectionChanged);
 
    _setScrollSensitvity = _prefs.getMoveSensitivity();
    _scrollSensitvityField = (EditText)_mainPanel.findViewById(R.id.sensitivity);
    String wtStr = ""+_setScrollSensitvity;
    _scrollSensitvityField.setText(wtStr);

    _showVerticalField = (CheckBox)_mainPanel.findViewById(R.id.showvertstats);
    boolean showVert = _prefs.getShowVertical();
    _showVerticalField.setChecked(showVert);

    _enableDigitalZoom = (CheckBox)_mainPanel.findViewById(R.id.enabledigitalzoom);
    boolean magnifyTextIcons = _prefs.getMagnifyTextIconsEnabled();
    _enableDigitalZoom.setChecked(magnifyTextIcons);

    // The checkbox is on only for geolocator type 2; saveActionBody writes 2 when it is ticked and
    // resets to 0 only if the stored type was 2, so any other stored type is left alone when the
    // box stays clear.
    _fusedLocationProvider = (CheckBox)_mainPanel.findViewById(R.id.fused_location_provider);
    int geolocatorType = _prefs.getGeolocatorType();
    // geolocator type 2 is the fused location provider
    if(geolocatorType==2)
    {
      _fusedLocationProvider.setChecked(true);
    }
    else
    {
      _fusedLocationProvider.setChecked(false);
    }

    _enableVoicePrompts = (CheckBox)_mainPanel.findViewById(R.id.enablevoiceprompts);
    boolean voicePromptsEnabled = _prefs.getVoicePromptsEnabled();
    _enableVoicePrompts.setChecked(voicePromptsEnabled);
    _enableVoicePrompts.setVisibility(View.VISIBLE);

    _showLatLon = (CheckBox)_mainPanel.findViewById(R.id.showlatlon);
    boolean showLatLon = _prefs.getShowLatLon();
    _showLatLon.setChecked(showLatLon);

    _courseUpDisabled = (CheckBox)_mainPanel.findViewById(R.id.courseupdisabled);
    boolean courseUpDisabled = _prefs.getCourseUpDisabled();
    _courseUpDisabled.setChecked(courseUpDisabled);

    _backLitOnOkField = (CheckBox)_mainPanel.findViewById(R.id.backlitonallowed);
    boolean backLitOn = _prefs.getBackLitOnAllowed();
    _backLitOnOkField.setChecked(backLitOn);
    // On Playbook builds a note is appended to the checkbox label.
    if(AppType.isPlaybook())
    {
      String label = _backLitOnOkField.getText().toString()+
          "(BB 10 and higher only)";
      _backLitOnOkField.setText(label);
    }

    _bearingToCenterField = (CheckBox)_mainPanel.findViewById(R.id.bearingtocenter);
    // This checkbox reads and writes the zoom-controls preference, and
    // updateMapControlsIfNecessary shows or hides the map's zoom controls from it.
    boolean bearToCenter= _prefs.getZoomControls();
    _bearingToCenterField.setChecked(bearToCenter);

    _disableRealtimeTrackOverlayField = (CheckBox)_mainPanel.findViewById(R.id.disablerealtimetrackoverlay);
    boolean disableRealtimeTrackOverlay = _prefs.getDisableRealtimeTrackOverlay();
    _disableRealtimeTrackOverlayField.setChecked(disableRealtimeTrackOverlay);
    
    _enableDebugOptsField = (CheckBox)_mainPanel.findViewById(R.id.enabledebugopts);
    boolean enableDebugOpts= _prefs.getEnableDebugOpts();
    _enableDebugOptsField.setChecked(enableDebugOpts);

    _disableRasterSourcesField = (CheckBox)_mainPanel.findViewById(R.id.disablerastersources);
    boolean rasterSourcesDisabled = _prefs.getDisabledRasterSources();
    _disableRasterSourcesField.setChecked(rasterSourcesDisabled);

    _tideCurrentsField= (CheckBox)_mainPanel.findViewById(R.id.enabletidecurrents);
    boolean tideCurrentsEnabled = _prefs.getTideCurrentsEnabled();
    _tideCurrentsField.setChecked(tideCurrentsEnabled);
    // The listener is attached after setChecked, so restoring the stored state does not start a
    // tide database download; reinitUI later calls setChecked with the listener attached, so it
    // starts one when the stored value ticks a clear box.
    _tideCurrentsField.setOnCheckedChangeListener(_tidesEnabledChangeListener);

    _showMagneticBearingField= (CheckBox)_mainPanel.findViewById(R.id.showmagbearing);
    boolean magneticBearingEnabled = _prefs.getMagneticBearingEnabled();
    _showMagneticBearingField.setChecked(magneticBearingEnabled);
    // As with the tide checkbox, attaching after setChecked keeps the initial state from starting
    // a coefficient download.
    _showMagneticBearingField.setOnCheckedChangeListener(_magneticBearingEnabledChangeListener);

    _disableLightArcsField = (CheckBox)_mainPanel.findViewById(R.id.disablelightarcs);
    boolean lightArcsDisabled = _prefs.getDisableLightArcs();
    _disableLightArcsField.setChecked(lightArcsDisabled);

    _disableFishingAIField = (CheckBox)_mainPanel.findViewById(R.id.disablefishingai);
    boolean fishingAIDisabled = _prefs.getDisableFishingAI();
    _disableFishingAIField.setChecked(fishingAIDisabled);

		_disableObjectQueryField = (CheckBox)_mainPanel.findViewById(R.id.disableobjectquery);
		boolean objectQueryDisabled = _prefs.getDisableObjectQuery();
		_disableObjectQueryField.setChecked(objectQueryDisabled);

		_disableRotationGestureField = (CheckBox)_mainPanel.findViewById(R.id.disablerotationgesture);
		boolean rotationGestureDisabled = _prefs.getRotationGestureDisabled();
		_disableRotationGestureField.setChecked(rotationGestureDisabled);

    _useHttpUrlsField = (CheckBox)_mainPanel.findViewById(R.id.use_http_urls);
    boolean useHttpUrls = _prefs.getUseHttpUrls();
    _useHttpUrlsField.setChecked(useHttpUrls);

    _enableBackgroundMapField = (CheckBox)_mainPanel.findViewById(R.id.enablebackgroundmap);
    int showBaseMapType = _prefs.getShowBaseMapType();
    // A base map type of -1 means the checkbox starts clear; the box is hidden and its state is
    // never saved.
    boolean showBackgroundMap = showBaseMapType != -1 ? true : false;
    _enableBackgroundMapField.setChecked(showBackgroundMap);
    _enableBackgroundMapField.setVisibility(View.GONE);

    setupFuelUnitField();

    setupFuelAndCruisingSpeedFields();

    // The three delete buttons each create a RouteDbOperationUtil with this object as client;
    // finished operations report back through postOperBuildView.
    Button deleteAllMapsButton = (Button) _mainPanel
        .findViewById(R.id.delete_all_maps);
    deleteAllMapsButton.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        deleteAllMaps();
      }
    });

    Button deleteAllBackgroundMapsButton = (Button) _mainPanel
        .findViewById(R.id.delete_all_background_maps);
    deleteAllBackgroundMapsButton.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        deleteAllBackgroundMaps();
      }
    });

    Button deleteAllWindPredictionsButton = (Button) _mainPanel
      .findViewById(R.id.delete_wind_predictions);
    deleteAllWindPredictionsButton.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        deleteWindPredictions();
      }
    });

    Button nmeaSettingsButton = (Button) _mainPanel.findViewById(R.id.nmea_instrument_settings);
    nmeaSettingsButton.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        showNmeaSettings();
      }
    });

    Button autoRouteSettingsButton = (Button) _mainPanel.findViewById(R.id.auto_route_settings);
    // Without the auto route feature the button is hidden and gets no listener.
    if (FileUtil.ENABLE_AUTO_ROUTE)
        {
            autoRouteSettingsButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        showAutoRouteSettings();
                    }
                });
        }
    else
        {
            autoRouteSettingsButton.setVisibility(View.GONE);
        }

    // A manual refresh passes true so prompts are shown on success; ticking the tide checkbox
    // passes false.
    Button refreshTideDatabase = (Button) _mainPanel.findViewById(R.id.refresh_tide_database);
    refreshTideDatabase.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        refreshBlcWeatherDb(true);
      }
    });

    Button refreshWmmCoeffs = (Button) _mainPanel.findViewById(R.id.refresh_magnetic_model);
    refreshWmmCoeffs.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        refreshWmmCoeffs(true);
      }
    });

    Button saveButton = (Button) _mainPanel.findViewById(R.id.save);
    saveButton.setOnClickListener(_saveClickListener);

    Button cancelButton = (Button) _mainPanel.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(_cancelClickListener);
  }

  /**
   * Checks every input in order and stops at the first failure with an IOException whose text
   * reaches the user through the save callback. Each check that passes writes its _set or pending
   * field at once, so after a failure the earlier fields hold new values while the preferences are
   * untouched, because saveActionBody returns before writing anything.
   */
  private void validateOptions() throws IOException
  {
    int metric = _metricTypeField.getSelectedItemPosition();
    // With three metrics, positions 0 to 2 pass; -1, which AdapterView returns when nothing is
    // selected, fails.
    if((metric<0)||(metric>=_numMetricTypes))
    {
      throw new IOException("Invalid metric type.");
    }
    _setMetric = metric;
    
    int racer = _skierTypeField.getSelectedItemPosition();
    if((racer<0)||(racer>=_numRacerTypes))
    {
      throw new IOException("Invalid ski racer type.");
    }
    _setRacerType = racer;

    int coordinateType = _coordinateTypeField.getSelectedItemPosition();
    if((coordinateType<0)||(coordinateType>=UnitUtil.DEGREE_UNITS.length))
    {
      throw new IOException("Invali coordinate type");
    }
    _setCoordinateType = coordinateType;

    int mapNetworkMode = _mapNetworkModeField.getSelectedItemPosition();
    if((mapNetworkMode<0)||(mapNetworkMode>=_prefs.getNumMapNetworkModes()))
    {
      throw new IOException("Invalid Map Network Mode");
    }
    _setMapNetworkMode = mapNetworkMode;


    // The upper bound is size()-1, so the last entry of _availableBackgroundMapsV is rejected:
    // with four entries, positions 0 to 2 pass and 3 fails. An empty Vector makes every position
    // fail.
    int backgroundMap = _availableBackgroundMaps.getSelectedItemPosition();
    if((backgroundMap<0)||(backgroundMap>=_availableBackgroundMapsV.size()-1))
    {
      throw new IOException("Invalid Background map");
    }
    _setBackgroundMapIndex = backgroundMap;
    
    String wString = _weightField.getText().toString();
    // The IOException raised for a negative weight is caught by the catch below and raised again
    // with the same text, so "-1" and "abc" both give "Invalid weight.".
    try
    {
      double w = Double.parseDouble(wString);
      if(w<0.0)
      {
        throw new IOException("Invalid weight.");
      }
      _setWeight = w;
    }
    catch (Exception e)
    {
      throw new IOException("Invalid weight.");
    }

    try
    {
      // The text is trimmed before parsing, so " 5 " gives 5; no range is checked.
      _setScrollSensitvity = Integer.parseInt(_scrollSensitvityField.getText().toString().trim());
    }
    catch (Exception e)
    {
      throw new IOException("Invalid sensitivity.");
    }
    
    String intvrlString = _intervalField.getText().toString().trim();
    try
    {
      // The range IOException is caught by the catch below and rethrown with e.toString(), so the
      // user sees the exception class name before the message; "abc" gives the
      // NumberFormatException text instead.
      short interval = Short.parseShort(intvrlString, 10);
      if((interval<MIN_INTERVAL)||
          (interval>MAX_INTERVAL))
      {
        throw new IOException("Interval should be between "+MIN_INTERVAL+" and "+
            MAX_INTERVAL+"seconds.");
      }
      _interval = interval;
    }
    catch (Exception e)
    {
      throw new IOException(e.toString());
    }
    
    String email = _emailField.getText().toString();
    // An empty field skips the check and leaves _email at its earlier value, so clearing the field
    // does not clear the stored address.
    if((email != null)&&(!email.equals("")))
    {
      email = email.trim();
      if(!UrlUtil.isValidEmailAddress(email))
      {
        throw new IOException("Email address is invalid.");
      }
      _email = email;
    }
    
    // The SD card is checked only when the file option is chosen; picking it on a device without
    // one blocks the whole save.
    if(_exportToField.getSelectedItemPosition() == EXPORT_TO_FILE_INDEX)
    {
      boolean sdCardExists = DeviceContext.getSdCardExists();
      if(sdCardExists == true)
      {
        _exportToFile = true;
      }
      else
      {
        throw new IOException("SDCard not found!! This device does not have SDCard");
      }
    }
    else
    {
      _exportToFile = false;
    }

    // Only the check matters here; the converted value is computed again and stored in
    // saveActionBody.
    evalDepthOffsetInMetres();

    // Shading depths are checked only while shading is enabled and must not decrease: 2, 5 and 10
    // metres pass, equal values pass, and 5, 2 and 10 fail.
    if(_shadingEnabledCheckbox.isChecked())
    {
      double shallow, safety, deep;
      shallow = _shadingShallowDepthBuilder.getValueInMetres();
      safety = _shadingSafetyDepthBuilder.getValueInMetres();
      deep = _shadingDeepDepthBuilder.getValueInMetres();

      if((shallow<=safety)&&
         (safety<=deep ))
      {
        
      }
      else
      {
        throw new IOException("Shallow Shading Depth should be less equal to Safety Depth. "+
            "Safety Depth should be less equal to Deep Depth");
      }
    }

		// The range needs min no greater than max; equal values pass.
		if(_highlightDepthRangeEnabledCheckbox.isChecked())
		{
			double minVal, maxVal;
			minVal = _minDepthInRangeBuilder.getValueInMetres();
			maxVal = _maxDepthInRangeBuilder.getValueInMetres();
			if((minVal<=maxVal))
			{

			}
			else
			{
				throw new IOException("Min Depth should be less equal to Max Depth.");
			}
		}

		validateFuelUnitsAndEstimateInputs();

		// The returned radius is discarded; any exception raised while reading it stops
		// validation.
		_anchorAlarmRadiusBuilder.getValueInMetres();
	}
  
  /**
   * Only the tide checkbox is reset from the preferences each time the screen is built; the other
   * widgets keep whatever they last showed.
   */
  private void reinitUI()
  {
    boolean tidesEnabled = _prefs.getTideCurrentsEnabled();
    _tideCurrentsField.setChecked(tidesEnabled);
  }

  /**
   * Call each time the screen is about to be shown. It records the stored values that later save
   * steps compare against and clears forceReStart, so a restart forced by an earlier delete does
   * not carry into the next save.
   */
  public void buildView()
  {
    if(_optionsBefore == null)
    {
      _optionsBefore = new OptionsBeforeUserChanges();
    }
    _optionsBefore.metric = _prefs.getMetric();
    _optionsBefore.depthUnit = _prefs.getDepthUnit();
    _optionsBefore.forceReStart = false;
    _optionsBefore.showLatLon = _prefs.getShowLatLon();
    _optionsBefore.showZoomControls = _prefs.getZoomControls();
    _optionsBefore.depthOffset = _prefs.getDepthOffset();
    _optionsBefore.sourceKeyBackgroundMap = _prefs.getBaseMapSourceKey();
    _optionsBefore.depthShadingEnabled = _prefs.getCustomDepthShadingEnabled();
    _optionsBefore.shallowShadingDepth = _prefs.getShallowShadingDepth();
    _optionsBefore.safetyShadingDepth = _prefs.getSafetyShadingDepth();
    _optionsBefore.deepShadingDepth = _prefs.getDeepShadingDepth();
    _optionsBefore.mapNetworkMode = _prefs.getMapNetworkMode();
    _optionsBefore.rasterSourcesDisabled = _prefs.getDisabledRasterSources();
    _optionsBefore.tideCurrentsEnabled= _prefs.getTideCurrentsEnabled();
    _optionsBefore.magnifyTextIcons= _prefs.getMagnifyTextIconsEnabled();
    _optionsBefore.lightArcsDisabled= _prefs.getDisableLightArcs();
    _optionsBefore.fishingAIDisabled= _prefs.getDisableFishingAI();
    _optionsBefore.mapColorScheme = _prefs.getMapColorScheme();
    _optionsBefore.rotationGestureDisabled = _prefs.getRotationGestureDisabled();
    _optionsBefore.highlightDepthRangeEnabled = _prefs.getHighlightDepthRangeEnabled();
    _optionsBefore.minDepthHighlight = _prefs.getHighlightDepthRangeMinimum();
    _optionsBefore.maxDepthHighlight = _prefs.getHighlightDepthRangeMaximum();

    reinitUI();
  }
  
  /**
   * Returns the inflated panel; the caller places it in its own layout.
   */
  public View getView()
  {
    return (View) _mainPanel;
  }
  
  /**
   * True when any setting that needs a map restart differs between the snapshot and the saved
   * preferences, or when a restart was forced. The shading depths and the highlight range limits
   * count only while that feature is enabled after the save, so changing depths that stay disabled
   * does not restart the map. Doubles are compared exactly.
   */
  private boolean mapRequiresRestart()
  {
    return (_optionsBefore.metric != _prefs.getMetric()) ||
      (_optionsBefore.rasterSourcesDisabled != _prefs.getDisabledRasterSources()) ||
      (_optionsBefore.tideCurrentsEnabled != _prefs.getTideCurrentsEnabled()) ||
      (_optionsBefore.magnifyTextIcons != _prefs.getMagnifyTextIconsEnabled()) ||
      (_optionsBefore.lightArcsDisabled != _prefs.getDisableLightArcs()) ||
      (_optionsBefore.fishingAIDisabled != _prefs.getDisableFishingAI()) ||
      (_optionsBefore.depthUnit != _prefs.getDepthUnit()) ||
      (_optionsBefore.depthOffset != _prefs.getDepthOffset()) ||
      (!_optionsBefore.sourceKeyBackgroundMap.equals(_prefs.getBaseMapSourceKey())) ||
      (_optionsBefore.depthShadingEnabled != _prefs.getCustomDepthShadingEnabled()) ||
      (_prefs.getCustomDepthShadingEnabled() && (
         (_optionsBefore.shallowShadingDepth != _prefs.getShallowShadingDepth()) ||
         (_optionsBefore.safetyShadingDepth != _prefs.getSafetyShadingDepth()) ||
         (_optionsBefore.deepShadingDepth != _prefs.getDeepShadingDepth()))
      ) ||
      (_optionsBefore.mapNetworkMode != _prefs.getMapNetworkMode()) ||
      (_optionsBefore.mapColorScheme != _prefs.getMapColorScheme()) ||
      (_optionsBefore.rotationGestureDisabled != _prefs.getRotationGestureDisabled()) ||
      (_optionsBefore.highlightDepthRangeEnabled != _prefs.getHighlightDepthRangeEnabled()) ||
      (_prefs.getHighlightDepthRangeEnabled() && (
         (_optionsBefore.minDepthHighlight != _prefs.getHighlightDepthRangeMinimum()) ||
         (_optionsBefore.maxDepthHighlight != _prefs.getHighlightDepthRangeMaximum()))
      ) ||
      _optionsBefore.forceReStart;
  }

	/**
	 * Reports at most one rating event per save, because of the else-if chain: when one of the
	 * listed checkboxes goes from off to on, when the network mode or colour scheme goes from 0 to
	 * 1, or, as a last case, when both base map keys are non-null and differ.
	 */
	private void setAskReviewLaterFlag(){
		TrackStorePreferences pref = _prefs;
		if(_optionsBefore.magnifyTextIcons == false &&pref.getMagnifyTextIconsEnabled() == true){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else if(_optionsBefore.showLatLon == false && pref.getShowLatLon() == true){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else if(_optionsBefore.showZoomControls == false && pref.getZoomControls() == true){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else if(_optionsBefore.depthShadingEnabled == false && pref.getCustomDepthShadingEnabled() == true){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else if(_optionsBefore.mapNetworkMode == 0 && 1 == pref.getMapNetworkMode()){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else if(_optionsBefore.mapColorScheme == 0 && 1 == pref.getMapColorScheme() ){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}else {String sourceKey = _optionsBefore.sourceKeyBackgroundMap;
			String basemapKey = pref.getBaseMapSourceKey();
		if(sourceKey!=null && basemapKey!=null && !sourceKey.equals(basemapKey)){
			((ActivityWithBuiltInDialogs)_context).significantEventForRating(FeatureFlag.IMP_SETTING_CHANGED, false);
		}
		}

	}

  /**
   * Any failure to hide the keyboard is ignored so that it never blocks a save or cancel.
   */
  private void hideVirtualKeyBoard()
  {
    try
    {
      InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(_mainPanel.getWindowToken(), 0);
    }
    catch (Exception e)
    {
      //do not care
    }
  }

  private OnClickListener _saveClickListener = new OnClickListener()
  {
    public void onClick(View v)
    {
      saveAction(v);
    }
  };
  /**
   * The clicked view is kept so the asynchronous verification path can still hand the original
   * view to the user callback.
   */
  private View _saveCallbackView = null;
  private void saveAction(View v)
  {
    _saveCallbackView = v;

    //if the selected source key has changed, verify the new network base map
    //before saving; save only when the verification succeeds.
    String sourceKey = "basemap";
    // If the lookup fails, sourceKey stays "basemap", keyChanged is false and the save goes ahead
    // without verification.
    try
    {
      int sourceIndex = _availableBackgroundMaps.getSelectedItemPosition();
      Triplet v3 = (Triplet)_availableBackgroundMapsV.elementAt(sourceIndex);
      sourceKey = (String) v3.first;
    }
    catch (Exception e)
    {
      //use basemap's key
    }
    // Choosing "basemap" never triggers verification, even when a different key was stored before.
    boolean keyChanged = (!sourceKey.equals("basemap") &&
                          !_optionsBefore.sourceKeyBackgroundMap.equals(sourceKey));
    if(!keyChanged)
    {
      saveActionBody();
    }
    else
    {
      ActivityWithBuiltInDialogs parentActivity = (ActivityWithBuiltInDialogs) _context;
      // Verification runs asynchronously and the save continues in networkBaseMapVerified.
      VerifyNetworkBaseMap verifyNetworkBaseMap = new VerifyNetworkBaseMap(parentActivity, this, sourceKey);
      verifyNetworkBaseMap.execute();
    }
  }

  /**
   * When verification fails nothing is saved and the user callback is not called.
   */
  @Override
  public void networkBaseMapVerified(boolean success)
  {
    if(success)
    {
      saveActionBody();
    }
  }
  /**
   * Validates, writes every value to the preferences, persists them, then applies the map effects
   * and reports success. Validation must come first, since the writes use the _set and pending
   * fields that validateOptions fills.
   */
  private void saveActionBody()
  {
    hideVirtualKeyBoard();
    try
    {
      validateOptions();
    }
    catch (Exception e)
    {
      // The message is e.toString(), so a bad weight arrives as "java.io.IOException: Invalid
      // weight.".
      if(_userSaveClick!=null)
      {
        _userSaveClick.onClick(_saveCallbackView, true, e.toString());
      }
      return;
    }

    _prefs.setMetric(_setMetric);
    // The depth unit comes from the spinner held in _skierTypeField.
    _prefs.setDepthUnit(_setRacerType); 
    _prefs.setCoordinateType(_setCoordinateType); 
    _prefs.setMapNetworkMode(_setMapNetworkMode);
    saveMapColorSchemeToPrefs();
    try
    {
      // Uses the index that validateOptions has just checked rather than reading the spinner
      // again.
      Triplet v3 = (Triplet)_availableBackgroundMapsV.elementAt(_setBackgroundMapIndex);
      String sourceKey = (String) v3.first;
      _prefs.setBaseMapSourceKey(sourceKey);
    }
    catch (Exception e)
    {
      //do not care
    }
    
    _prefs.setWeight(_setWeight); 
    _prefs.setMoveSensitivity(_setScrollSensitvity);
    _prefs.setInterval(_interval);
    _prefs.setEmailAddress(_email);
    _prefs.setExportToFile(_exportToFile);
    _prefs.setShowVertical(_showVerticalField.isChecked()); 
    _prefs.setMagnifyTextIconsEnabled(_enableDigitalZoom.isChecked());
    if(_fusedLocationProvider.isChecked()) { _prefs.setGeolocatorType(2);}
    else if(_prefs.getGeolocatorType() == 2)
    {
      _prefs.setGeolocatorType(0);
    }
    _prefs.setVoicePromptsEnabled(_enableVoicePrompts.isChecked());
    _prefs.setShowLatLon(_showLatLon.isChecked());
    _prefs.setCourseUpDisabled(_courseUpDisabled.isChecked());
    _prefs.setBackLitOnAllowed(_backLitOnOkField.isChecked());
    _prefs.setZoomControls(_bearingToCenterField.isChecked());
    _prefs.setDisableRealtimeTrackOverlay(_disableRealtimeTrackOverlayField.isChecked());
    _prefs.setEnableDebugOpts(_enableDebugOptsField.isChecked());
    _prefs.setDisabledRasterSources(_disableRasterSourcesField.isChecked());
    _prefs.setTideCurrentsEnabled(_tideCurrentsField.isChecked());
	_prefs.setMagneticBearingEnabled(_showMagneticBearingField.isChecked());
    _prefs.setDisableLightArcs(_disableLightArcsField.isChecked());
    _prefs.setDisableFishingAI(_disableFishingAIField.isChecked());
		_prefs.setDisableObjectQuery(_disableObjectQueryField.isChecked());
		_prefs.setRotationGestureDisabled(_disableRotationGestureField.isChecked());
    _prefs.setUseHttpUrls(_useHttpUrlsField.isChecked());

    try
    {
      // This parse normally succeeds because validateOptions has already parsed the same text; a
      // failure leaves the stored offset unchanged.
      double depthOffsetInMetres = evalDepthOffsetInMetres();
      _prefs.setDepthOffset(depthOffsetInMetres);
    }
    catch (Exception e)
    {

    }

    try
    {
      _shadingEnabledCheckbox.isChecked();
      // When shading is disabled only the flag is cleared; the stored depths keep their earlier
      // values.
      if(_shadingEnabledCheckbox.isChecked() == true)
      {
        double shallow, safety, deep;
        shallow = _shadingShallowDepthBuilder.getValueInMetres();
        safety = _shadingSafetyDepthBuilder.getValueInMetres();
        deep = _shadingDeepDepthBuilder.getValueInMetres();
        _prefs.setCustomDepthShadingEnabled(true);
        _prefs.setShallowShadingDepth(shallow);
        _prefs.setSafetyShadingDepth(safety);
        _prefs.setDeepShadingDepth(deep);
      }
      else
      {
        _prefs.setCustomDepthShadingEnabled(false);
      }
    }
    catch (Exception e)
    {

    }

    try
    {
      if(_highlightDepthRangeEnabledCheckbox.isChecked())
      {
        double minVal = _minDepthInRangeBuilder.getValueInMetres();
        double maxVal = _maxDepthInRangeBuilder.getValueInMetres();
        _prefs.setHighlightDepthRange(true, minVal, maxVal);
      }
      else
      {
        // A disabled range is stored with -1 for both limits.
        _prefs.setHighlightDepthRange(false, -1.0, -1.0);
      }
    }
    catch (Exception e)
    {

    }

    try
    {
      double anchorRadius = _anchorAlarmRadiusBuilder.getValueInMetres();
      _prefs.setAnchorAlarmRadius(anchorRadius);
    }
    catch (Exception e)
    {

    }

    saveFuelUnitsAndEstimateInputsToPrefs();

    if(FileUtil.ALLOW_DEBUG_OPTIONS)
    {
      // The domain is applied only when the debug panel exists and the field is not empty.
      if(_domainField != null)
      {
        String domain = _domainField.getText().toString();
        if((domain != null)&&(!domain.equals("")))
        {
          RestUrls.getInstance().setBaseDomain(domain);
        }
      }
    }
    // The preferences are persisted before the map checks, and the user callback fires last, after
    // the restart, the control updates and the rating check.
    _prefs.savePreferences();
    restartMapIfNecessary();
    updateMapControlsIfNecessary();
    setAskReviewLaterFlag();
    
    if(_userSaveClick!=null)
    {
      _userSaveClick.onClick(_saveCallbackView, false, "");
    }
  }
  public void setSaveClickListener(OptionsClickListener f)
  {
    _userSaveClick = f;
  }
  public void setCancelClickListener(OptionsClickListener f)
  {
    _userCancelClick = f;
  }
  private OptionsClickListener _userSaveClick;
  private OptionsClickListener _userCancelClick;

  /**
   * Cancel does not restore the fields, so edits stay visible the next time the panel is shown,
   * apart from the tide checkbox that reinitUI resets.
   */
  private OnClickListener _cancelClickListener = new OnClickListener() {
    public void onClick(View v) {
      hideVirtualKeyBoard();
      if(_userCancelClick!=null)
      {
        _userCancelClick.onClick(v, false, "");
      }
    }
  };

  /**
   * The delete helpers cast _context to ActivityWithBuiltInDialogs, so any other context fails
   * with a ClassCastException here.
   */
  void deleteAllMaps()
  {
    ActivityWithBuiltInDialogs parentActivity = (ActivityWithBuiltInDialogs) _context;
    RouteDbOperationUtil routeDbOperationUtil = new RouteDbOperationUtil(parentActivity, this, true);
    routeDbOperationUtil.deleteAllMaps();
  }
  
  void deleteAllBackgroundMaps()
  {
    ActivityWithBuiltInDialogs parentActivity = (ActivityWithBuiltInDialogs) _context;
    RouteDbOperationUtil routeDbOperationUtil = new RouteDbOperationUtil(parentActivity, this, true);
    routeDbOperationUtil.deleteAllBackgroundMaps();
  }

  void deleteWindPredictions()
  {
    ActivityWithBuiltInDialogs parentActivity = (ActivityWithBuiltInDialogs) _context;
    RouteDbOperationUtil routeDbOperationUtil = new RouteDbOperationUtil(parentActivity, this, true);
    routeDbOperationUtil.deleteAllWeatherPredictions();
  }

  /**
   * Restarts only when mapRequiresRestart holds and the context is a TrackNavigatorActivity; with
   * any other context the changes are saved but no map is touched.
   */
  void restartMapIfNecessary()
  {
    if(mapRequiresRestart() && _context instanceof TrackNavigatorActivity)
    {
      TrackNavigatorActivity parentActivity = (TrackNavigatorActivity) _context;
      parentActivity._trackNavigator.restartMap();
    }
  }

  /**
   * Applies the lat/lon layer and zoom control changes directly to the running map, without a
   * restart, and only for the values that changed since buildView.
   */
  private void updateMapControlsIfNecessary()
  {
    if(!(_context instanceof TrackNavigatorActivity))
      return;
    TrackNavigatorActivity parentActivity = (TrackNavigatorActivity) _context;
    TrackListScreenNavigator trackListScreenNavigator = parentActivity._trackNavigator;
    boolean newShowLatLon = _prefs.getShowLatLon();
    if(_optionsBefore.showLatLon != newShowLatLon)
    {
      trackListScreenNavigator.enableLatLonLayer(newShowLatLon);
    }

    boolean newZoomControls = _prefs.getZoomControls();
    if(_optionsBefore.showZoomControls != newZoomControls)
    {
      trackListScreenNavigator.getContainerMapView().setZoomControlsVisibility(newZoomControls);
    }
  }

  @Override
  public void postOperBuildView(int operation)
  {
    // Only operation 7 forces a restart; forceReStart stays true until the next buildView, so any
    // restart check before then also returns true. Other operation codes are ignored.
    if(operation == 7)
    {
      _optionsBefore.forceReStart = true;
      restartMapIfNecessary();
    }
  }

  /**
   * Opens the NMEA instrument settings through AisSettingsHelper, run with execute.
   */
  private void showNmeaSettings()
  {
    milator.view.ActivityWithBuiltInDialogs parentActivity = 
            (milator.view.ActivityWithBuiltInDialogs) _context;
		milator.aissupport.AisSettingsHelper nmeaHelper =
				new milator.aissupport.AisSettingsHelper(parentActivity, null, 1);
		nmeaHelper.execute();
  }

  /**
   * Opens the auto route minimum depth settings; the button is shown only when auto route is
   * enabled.
   */
  private void showAutoRouteSettings()
  {
    milator.view.ActivityWithBuiltInDialogs parentActivity = 
            (milator.view.ActivityWithBuiltInDialogs) _context;
		milator.autoroute.MinDepthSettings minDepthSettings =
				new milator.autoroute.MinDepthSettings(parentActivity, null);
		minDepthSettings.execute();
  }

  /**
   * Rebuilds the Vector and the adapter from BaseMapSources and selects the stored key, or index 0
   * when it is not found; with duplicate keys the last match wins, since the loop does not break.
   * With no sources the Vector is left empty and the spinner keeps its previous adapter.
   */
  private void setUpAvailableBackgroundMapsSpinner()
  {
    if (_availableBackgroundMapsV == null)
    {
      _availableBackgroundMapsV = new Vector();
    }
    _availableBackgroundMapsV.removeAllElements();
    BaseMapSources baseMapSources = BaseMapSources.getInstance();
    Vector availableSourceKeysV = baseMapSources.getAvailableSourceKeys();
    if(availableSourceKeysV.size()>0)
    {
      String selectedBasemapSourceKey = _prefs.getBaseMapSourceKey();
      String[] sourceNames;
      sourceNames = new String[availableSourceKeysV.size()];
      int ii=0, selectedIndex=0;
      for(ii=0; ii<availableSourceKeysV.size(); ii++)
      {
        Triplet v3 = (Triplet) availableSourceKeysV.elementAt(ii);
        _availableBackgroundMapsV.addElement(v3);
        String key = (String) v3.first;
        if(key.equals(selectedBasemapSourceKey))
        {
          selectedIndex = ii;
        }
        sourceNames[ii] = (String) v3.second;
      }
      ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
          _context, android.R.layout.simple_spinner_item, sourceNames);
      spinnerArrayAdapter
          .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      _availableBackgroundMaps.setAdapter(spinnerArrayAdapter);
      try
      {
        _availableBackgroundMaps.setSelection(selectedIndex);
        _setBackgroundMapIndex = selectedIndex;
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Moves the spinner back to the stored key, taking the first match in the current BaseMapSources
   * list, or index 0 when the key is absent.
   */
  private void setBackgroundMapSelection()
  {
    String selectedBasemapSourceKey = _prefs.getBaseMapSourceKey();
    int ii=0, selectedIndex=0;
    BaseMapSources baseMapSources = BaseMapSources.getInstance();
    Vector availableSourceKeysV = baseMapSources.getAvailableSourceKeys();
    for(ii=0; ii<availableSourceKeysV.size(); ii++)
    {
      Triplet v3 = (Triplet) availableSourceKeysV.elementAt(ii);
      String key = (String) v3.first;
      if(key.equals(selectedBasemapSourceKey))
      {
        selectedIndex = ii;
        break;
      }
    }
    try
    {
      _availableBackgroundMaps.setSelection(selectedIndex);
      _setBackgroundMapIndex = selectedIndex;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Only an entry whose key is "refresh_avail_sources" does anything: the spinner is moved back to
   * the stored map and a refresh of the source list starts, after which
   * refreshBaseMapSourceFinished rebuilds the spinner. Any other choice is acted on only at save
   * time.
   */
  void backgroundMapSelectionChanged(int newCurrSourceIndex)
  {
    int baseMapsV = 0;
    if(_availableBackgroundMapsV != null)
    {
      baseMapsV = _availableBackgroundMapsV.size();
    }
    if((newCurrSourceIndex>=0)&&(newCurrSourceIndex<baseMapsV))
    {
      Triplet v3 = (Triplet)_availableBackgroundMapsV.elementAt(newCurrSourceIndex);
      String sourceKey = (String) v3.first;
      if(sourceKey.equals("refresh_avail_sources"))
      {
        setBackgroundMapSelection();
        ActivityWithBuiltInDialogs parentActivity =
          (ActivityWithBuiltInDialogs) _context;
        RefreshBaseMapSources refreshBaseMapSources = new RefreshBaseMapSources(
            parentActivity, this);
        refreshBaseMapSources.execute();
      }
    }
  }

  @Override
  public void refreshBaseMapSourceFinished(boolean success)
  {
    // On failure the spinner keeps its current entries.
    if(success)
    {
      setUpAvailableBackgroundMapsSpinner();
    }
  }

  private OnItemSelectedListener _availableBackgroundMapsSelectionChanged = new OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
        long id)
    {
      backgroundMapSelectionChanged(position);
    }

    @Override
    public void onNothingSelected(AdapterView adpView)
    {
    }
  };

  private LengthEntryViewBuilder _shadingShallowDepthBuilder = null;
  private LengthEntryViewBuilder _shadingSafetyDepthBuilder = null;
  private LengthEntryViewBuilder _shadingDeepDepthBuilder = null;
  private View _shadingDepthsContainer = null;
  private CheckBox _shadingEnabledCheckbox = null;
  /**
   * Shows the three shading depth rows only while shading is ticked.
   */
  private OnCheckedChangeListener _shadingEnabledChangeListener = new
    OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if(isChecked)
        {
          _shadingDepthsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
          _shadingDepthsContainer.setVisibility(View.GONE);
        }
      }
  };

  /**
   * Each depth pairs a text field with a unit spinner through a LengthEntryViewBuilder started
   * from the stored value in metres. The change listener is attached after setChecked, so the
   * visibility is set explicitly here to match the stored state.
   */
  private void setUpDepthShadingControls()
  {
    TrackStorePreferences pref = TrackStorePreferences.getInstance();
    EditText shadingShallowEditText = (EditText)_mainPanel.findViewById(R.id.shallowShadingDepth);
    Spinner shadingShallowUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForShallowShadingDepth);
    _shadingShallowDepthBuilder = new LengthEntryViewBuilder(_context,
        shadingShallowEditText,
        shadingShallowUnitSpinner,
        pref.getShallowShadingDepth());
    EditText shadingSafetyEditText = (EditText)_mainPanel.findViewById(R.id.safetyShadingDepth);
    Spinner shadingSafetyUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForSafetyShadingDepth);
    _shadingSafetyDepthBuilder = new LengthEntryViewBuilder(_context,
        shadingSafetyEditText,
        shadingSafetyUnitSpinner,
        pref.getSafetyShadingDepth());
    EditText shadingDeepEditText = (EditText)_mainPanel.findViewById(R.id.deepShadingDepth);
    Spinner shadingDeepUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForDeepShadingDepth);
    _shadingDeepDepthBuilder = new LengthEntryViewBuilder(_context,
        shadingDeepEditText,
        shadingDeepUnitSpinner,
        pref.getDeepShadingDepth());

    CheckBox shadingEnableCheckbox = (CheckBox)_mainPanel.findViewById(R.id.depth_shading_enabled);
    _shadingEnabledCheckbox = shadingEnableCheckbox;
    boolean enabled = pref.getCustomDepthShadingEnabled();
    shadingEnableCheckbox.setChecked(enabled);
    shadingEnableCheckbox.setOnCheckedChangeListener(_shadingEnabledChangeListener);
    _shadingDepthsContainer =_mainPanel.findViewById(R.id.shadingDepthsContainer);
    if(enabled)
    {
      _shadingDepthsContainer.setVisibility(View.VISIBLE);
    }
    else
    {
      _shadingDepthsContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Created at the end of initInidiviualViews; the unit change handlers check it for null until
   * then.
   */
  private FuelCruisingSpeedHelper _fcsh = null;
  private void setupFuelAndCruisingSpeedFields()
  {
    TextView fuelTextLabel =
      (TextView)_mainPanel.findViewById(R.id.fuelText);
    EditText fuelEditText =
      (EditText)_mainPanel.findViewById(R.id.fuelConsumption);
    TextView cruisingSpeedLabel =
      (TextView)_mainPanel.findViewById(R.id.cruising_speed_text);
    EditText cruisingSpeedEditText =
      (EditText)_mainPanel.findViewById(R.id.cruising_speed_value);
    _fcsh = new FuelCruisingSpeedHelper(_context,
                           fuelTextLabel,
                           fuelEditText,
                           cruisingSpeedLabel,
                           cruisingSpeedEditText);
  }

  private Spinner _fuelUnitField = null;
  /**
   * The listener is attached after the initial selection and forwards fuel unit changes to _fcsh.
   */
  private void setupFuelUnitField()
  {
    _fuelUnitField = (Spinner)_mainPanel.findViewById(R.id.fuelUnit);
    String[] supportedUnits = UnitUtil.getSupportedFuelUnits();
    ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(
        _context, android.R.layout.simple_spinner_item, supportedUnits);
    spinnerArrayAdapter2
        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    _fuelUnitField.setAdapter(spinnerArrayAdapter2);
    try
    {
      int selectedIndex = _prefs.getFuelUnit();
      _fuelUnitField.setSelection(selectedIndex);
    }
    catch (Exception e)
    {

    }

    _fuelUnitField.setOnItemSelectedListener(_fuelUnitSelectionChanged);
  }

  private OnItemSelectedListener _fuelUnitSelectionChanged = new
    OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
        long id)
    {
      fuelUnitSelectionChanged(position);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
  };

  private OnItemSelectedListener _metricFieldSelectionChanged = new
    OnItemSelectedListener()
  {
    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
        long id)
    {
      distanceUnitSelectionChanged(position);
    }

    @Override
    public void onNothingSelected(AdapterView parent)
    {
    }
  };

  void fuelUnitSelectionChanged(int fuelUnitIndex)
  {
    if(_fcsh != null)
    {
      _fcsh.updateFuelUnit(fuelUnitIndex);
    }
  }

  void distanceUnitSelectionChanged(int distanceUnitIndex)
  {
    if(_fcsh != null)
    {
      _fcsh.updateDistanceUnit(distanceUnitIndex);
    }
  }

  /**
   * One-element output buffer shared by the fuel helper calls; each get method fills index 0 when
   * it returns true.
   */
  private double[] _tmpdoubles = new double[1];
  /**
   * Rejects an invalid fuel unit position, then a cruising speed or fuel consumption that the
   * helper cannot read.
   */
  private void validateFuelUnitsAndEstimateInputs() throws IOException
  {
    int fuelUnitIndex = _fuelUnitField.getSelectedItemPosition();
    if(!UnitUtil.isValidFuelUnit(fuelUnitIndex))
    {
      throw new IOException("Invalid Fuel Unit.");
    }

    if(!_fcsh.getCruisingSpeed(_tmpdoubles))
    {
      throw new IOException("Invalid Cruising Speed.");
    }

    if(!_fcsh.getFuelConsumption(_tmpdoubles))
    {
      throw new IOException("Invalid Fuel consumption per hour value.");
    }
  }

  /**
   * Each value is written only when it is valid, so an invalid one leaves its stored preference
   * unchanged without an error; validateOptions has normally rejected such input already.
   */
  private void saveFuelUnitsAndEstimateInputsToPrefs()
  {
    int fuelUnitIndex = _fuelUnitField.getSelectedItemPosition();
    if(UnitUtil.isValidFuelUnit(fuelUnitIndex))
    {
      _prefs.setFuelUnit(fuelUnitIndex);
    }

    if(_fcsh.getCruisingSpeed(_tmpdoubles))
    {
      _prefs.setCruisingSpeed(_tmpdoubles[0]);
    }

    if(_fcsh.getFuelConsumption(_tmpdoubles))
    {
      _prefs.setFuelConsumption(_tmpdoubles[0]);
    }
  }

  /**
   * Starts a tide database download; tideDbRefreshed receives the result.
   */
  void refreshBlcWeatherDb(boolean displayUserPromptsOnSuccess)
  {
    ActivityWithBuiltInDialogs parentActivity =
      (ActivityWithBuiltInDialogs) _context;
    DownloadTideDbUtil downloadTideDbUtil =
      new DownloadTideDbUtil(parentActivity, this);
    downloadTideDbUtil.refreshBlcWeatherDb(displayUserPromptsOnSuccess);
  }

  @Override
  public void tideDbRefreshed(boolean success, boolean dbChanged)
  {
    // The shared tide reader is reset only when the download succeeded, the database changed and
    // the context hosts the map.
    if(success && dbChanged && _context instanceof TrackNavigatorActivity)
    {
      TrackNavigatorActivity parentActivity = (TrackNavigatorActivity) _context;
      parentActivity._trackNavigator.getContainerMapView().getMapView().resetSharedTideDbReader();
    }
  }


  private LengthEntryViewBuilder _anchorAlarmRadiusBuilder = null;
  /**
   * The anchor radius field and its unit spinner start from the stored radius in metres; the value
   * is checked in validateOptions and saved in saveActionBody.
   */
  private void setUpAlarmRadiusControls()
  {
    TrackStorePreferences pref = TrackStorePreferences.getInstance();
    EditText anchorAlarmRadiusEt = (EditText)_mainPanel.findViewById(R.id.anchorRadius);
    Spinner anchorAlarmUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForAnchorRadius);
    _anchorAlarmRadiusBuilder= new LengthEntryViewBuilder(_context,
        anchorAlarmRadiusEt,
        anchorAlarmUnitSpinner,
        pref.getAnchorAlarmRadius());
  }

  /**
   * Starts a download of magnetic model coefficients; wmmCoeffsRefreshed receives the result.
   */
  void refreshWmmCoeffs(boolean displayUserPromptsOnSuccess)
  {
    ActivityWithBuiltInDialogs parentActivity =
      (ActivityWithBuiltInDialogs) _context;
    DownloadWmmCoeffsUtil downloadCoeffUtil =
        new DownloadWmmCoeffsUtil(parentActivity, this);
    downloadCoeffUtil.refreshWmmCoeffs(displayUserPromptsOnSuccess);
  }

  @Override
  public void wmmCoeffsRefreshed(boolean success, boolean dbChanged)
  {
    // Reinitialises magnetic bearing support after any successful download, whether or not the
    // data changed.
    if(success)
    {
      MGLMapHelper.initForMagBearing();
    }
  }

  /**
   * The colour scheme spinner has no listener; its position is read only when saving.
   */
  private void setMapColorSchemeField()
	{
		_mcSchemeField = (Spinner)_mainPanel.findViewById(R.id.mapcolorscheme);
		String[] supportedUnits = UnitUtil.getSupportedMapColorSchemes();
		ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(_context,
				android.R.layout.simple_spinner_item, supportedUnits);
		spinnerArrayAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_mcSchemeField.setAdapter(spinnerArrayAdapter2);
		try
		{
			int mapColorScheme = _prefs.getMapColorScheme();
			_mcSchemeField.setSelection(mapColorScheme);
		}
		catch (Exception e)
		{

		}
	}
	private void saveMapColorSchemeToPrefs()
	{
		int mapColorScheme = _mcSchemeField.getSelectedItemPosition();
		// An invalid position leaves the stored scheme unchanged without any error.
		if(UnitUtil.isValidMapColorScheme(mapColorScheme))
		{
			_prefs.setMapColorScheme(mapColorScheme);
		}
	}

  private LengthEntryViewBuilder _minDepthInRangeBuilder = null;
  private LengthEntryViewBuilder _maxDepthInRangeBuilder = null;
  private View _highlightDepthRangeContainer = null;
  private CheckBox _highlightDepthRangeEnabledCheckbox = null;
  /**
   * Shows the min and max depth rows only while highlighting is ticked.
   */
  private OnCheckedChangeListener _highlightDepthRangeEnabledChangeListener = new
    OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if(isChecked)
        {
          _highlightDepthRangeContainer.setVisibility(View.VISIBLE);
        }
        else
        {
          _highlightDepthRangeContainer.setVisibility(View.GONE);
        }
      }
  };

  /**
   * Mirrors setUpDepthShadingControls for the highlight range: two length entries start from the
   * stored limits, and visibility is set explicitly because the listener is attached after
   * setChecked.
   */
  private void setHighlightDepthRangeControls()
  {
    TrackStorePreferences pref = TrackStorePreferences.getInstance();
    EditText minDepthEditText = (EditText)_mainPanel.findViewById(R.id.rangeMinDepth);
    Spinner minDepthUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForMinDepth);
    _minDepthInRangeBuilder = new LengthEntryViewBuilder(_context,
        minDepthEditText,
        minDepthUnitSpinner,
        pref.getHighlightDepthRangeMinimum());
    EditText maxDepthEditText = (EditText)_mainPanel.findViewById(R.id.rangeMaxDepth);
    Spinner maxDepthUnitSpinner = (Spinner)_mainPanel.findViewById(R.id.unitForMaxDepth);
    _maxDepthInRangeBuilder = new LengthEntryViewBuilder(_context,
        maxDepthEditText,
        maxDepthUnitSpinner,
        pref.getHighlightDepthRangeMaximum());

    CheckBox highlightDepthRangeEnableCheckbox = (CheckBox)_mainPanel.findViewById(R.id.highlight_depth_range_id);
    _highlightDepthRangeEnabledCheckbox = highlightDepthRangeEnableCheckbox;
    boolean enabled = pref.getHighlightDepthRangeEnabled();
    highlightDepthRangeEnableCheckbox.setChecked(enabled);
    highlightDepthRangeEnableCheckbox.setOnCheckedChangeListener(_highlightDepthRangeEnabledChangeListener);
    _highlightDepthRangeContainer =_mainPanel.findViewById(R.id.highlightDepthRangeContainer);
    if(enabled)
    {
      _highlightDepthRangeContainer.setVisibility(View.VISIBLE);
    }
    else
    {
      _highlightDepthRangeContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Shared preferences instance; as a field initializer it is set before the constructor body
   * runs, so initInidiviualViews can read from it.
   */
  TrackStorePreferences _prefs = TrackStorePreferences.getInstance();
  private Context _context;
  
  private LinearLayout _mainPanel= null;
  /**
   * Stays -1 until the spinner is filled with a selection or validateOptions accepts a position.
   */
  private int _setBackgroundMapIndex = -1;

  private OnCheckedChangeListener _tidesEnabledChangeListener= new
      OnCheckedChangeListener()
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // Only ticking the box starts a download; clearing it changes nothing until save.
      if(isChecked == true)
      {
        refreshBlcWeatherDb(false);
      }
    }
  };

  private CheckBox _fusedLocationProvider;
	private CheckBox _enableVoicePrompts;

  private OnCheckedChangeListener _magneticBearingEnabledChangeListener= new
      OnCheckedChangeListener()
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // Only ticking the box starts a coefficient download; clearing it just takes effect on save.
      if(isChecked == true)
      {
        refreshWmmCoeffs(false);
      }
    }
  };
}
