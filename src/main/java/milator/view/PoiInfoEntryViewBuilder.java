/*
 * Builds and drives the form for entering a waypoint: a name, a coordinate section and an icon
 * picker. loadView inflates the layout once in the constructor and wires the coordinate-format
 * spinner, both hemisphere spinners and the icon tap area. Callers then choose
 * setUpAutoFilledMode, which shows read-only coordinate text, or setUpManualEnteredMode, which
 * shows input fields for the current format. readInputLatLong parses those fields and, on success,
 * stores the values returned by getLatitude and getLongitude. Tapping the icon opens a list dialog
 * whose choice comes back through setSelectedIconIndex.
 */
package milator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

import milator.mbglintf.SelectIconListViewBuilder;
import milator.storage.TrackStorePreferences;
import milator.util.MGLMapHelper;
import milator.util.Pair;
import milator.util.UnitUtil;

public class PoiInfoEntryViewBuilder implements SelectIconListViewBuilder.IconSelectedFromListListener{
	
	public static int ENTRY_MODE_MANUAL;
	public static int ENTRY_MODE_NONE = -1;
	
	/**
	 * Both stay NaN until readInputLatLong succeeds; the getters return them as they are.
	 */
	private float _lat = Float.NaN;
	private float _lon = Float.NaN;
	private String _currIconName;
	private ImageView _iconView;
    private View _view = null;
    //views within MainView
    private EditText _nameView;
    private View _manualEntryView;
    private View _autoFilledView;
    private TextView _latDisplayView;
    private TextView _lonDisplayView;
    private TextView _altDisplayView;
    private TextView _topHelpLineView;
    /**
     * Index into UnitUtil.DEGREE_UNITS, used as the spinner selection and to choose which fields
     * are shown and parsed: 0 for degrees, 2 for degrees and minutes, 1 for degrees, minutes and
     * seconds.
     */
    int _currCoordinateType;
    
    //These views will be children of _manualEntryView. We will decide show/hide on these
    private Spinner _latSpinnerView;
    private EditText  _latDegreeInputView;
    private View _latMinuteLayoutView;
    private EditText _latMinuteInputView;
    private View _latSecondLayoutView;
    private EditText _latSecondInputView;
    private View _latHemisLayoutView;
    
    private Spinner _lonSpinnerView;
    private EditText  _lonDegreeInputView;
    private View _lonMinuteLayoutView;
    private EditText _lonMinuteInputView;
    private View _lonSecondLayoutView;
    private EditText _lonSecondInputView;
    private View _lonHemisLayoutView;
    
    //activity where we will be displaying this screen
   private ActivityWithBuiltInDialogs _activity;
    
   /**
    * Runs when the coordinate spinner selection changes and rebuilds the manual entry layout for
    * the chosen format.
    */
   private AdapterView.OnItemSelectedListener _coordinateTypeSelectionChanged = new AdapterView.OnItemSelectedListener(){
	   public void onItemSelected(AdapterView parent, View view,
			int pos, long id) {
			updateCoordinateType(pos);
	   }
		public void onNothingSelected(AdapterView parent) {
		}
	   
   };
   /**
    * The whole view is built here, so getView returns a usable view as soon as the object exists.
    */
   PoiInfoEntryViewBuilder(ActivityWithBuiltInDialogs activity){
     _activity = activity;
	loadView();
   }
    
   void loadView(){
	   _currIconName = "";
	   // The starting format comes from stored preferences; the spinner is then set to match it.
	   _currCoordinateType = TrackStorePreferences.getInstance().getCoordinateType();
	   LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   // Inflated with no parent; getView hands it out so the caller can place it.
	   _view = inflater.inflate(R.layout.poi_info, null);
	   _topHelpLineView = (TextView)_view.findViewById(R.id.helpline);
	   _nameView = (EditText)_view.findViewById(R.id.name);
	   _autoFilledView = _view.findViewById(R.id.autofilledlayout);
	   _latDisplayView = (TextView)_view.findViewById(R.id.firstline);
	   _lonDisplayView = (TextView)_view.findViewById(R.id.secondline);
	   _altDisplayView = (TextView)_view.findViewById(R.id.thirdline);
	   _manualEntryView = _view.findViewById(R.id.editinglayout);
	   
	   //Set up coordinate spinner.
	    Spinner coordinateSelectionSpinner = (Spinner)_manualEntryView.findViewById(R.id.coordinatetype);
	    ArrayAdapter adapter = new ArrayAdapter(_activity, android.R.layout.simple_spinner_item, UnitUtil.DEGREE_UNITS);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    coordinateSelectionSpinner.setAdapter(adapter);
	    // Any exception from setSelection is swallowed so the rest of the view is still wired.
	    try {
	    	coordinateSelectionSpinner.setSelection(getCurrCoordinateType());
	    }
	    catch (Exception e){
	    	
	    }
	    // The listener is attached only after the initial selection has been set.
	    coordinateSelectionSpinner.setOnItemSelectedListener(_coordinateTypeSelectionChanged);
	    _latDegreeInputView = (EditText)_view.findViewById(R.id.latdegree);
	    _latMinuteLayoutView = _view.findViewById(R.id.latminutelayout);
	    _latMinuteInputView = (EditText)_view.findViewById(R.id.latminute);
	    _latSecondLayoutView = _view.findViewById(R.id.latsecondlayout);
	    _latSecondInputView = (EditText)_view.findViewById(R.id.latsecond);
	    _latHemisLayoutView = _view.findViewById(R.id.lathemislayout);
	    _latSpinnerView = (Spinner)_view.findViewById(R.id.lathemisselection);
	    ArrayAdapter latSpinnerAdapter = new ArrayAdapter(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LATITUDE);
	    latSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _latSpinnerView.setAdapter(latSpinnerAdapter);
	   // The hemisphere spinners start at different entries: latitude at position 0 and longitude
	   // at position 1.
	   _latSpinnerView.setSelection(0);
	    
	  
	    _lonDegreeInputView = (EditText)_view.findViewById(R.id.londegree);
	    _lonMinuteLayoutView = _view.findViewById(R.id.lonminutelayout);
	    _lonMinuteInputView = (EditText)_view.findViewById(R.id.lonminute);
	    _lonSecondLayoutView = _view.findViewById(R.id.lonsecondlayout);
	    _lonSecondInputView = (EditText)_view.findViewById(R.id.lonsecond);
	    _lonHemisLayoutView = _view.findViewById(R.id.lonhemislayout);
	    _lonSpinnerView = (Spinner)_view.findViewById(R.id.lonhemisselection);
	    ArrayAdapter lonSpinnerAdapter = new ArrayAdapter(_activity, android.R.layout.simple_spinner_item, UnitUtil.HEMIS_FOR_LONGITUDE);
	    lonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _lonSpinnerView.setAdapter(lonSpinnerAdapter);
	   _lonSpinnerView.setSelection(1);

	   //Now to the icon
	   _iconView = (ImageView)_view.findViewById(R.id.icon_for_poi);
	   setUpIconView();
	   View updateIconView = _view.findViewById(R.id.tap_to_change_icon);
	   // The tap area opens the icon choices; the chosen icon comes back through
	   // setSelectedIconIndex.
	   updateIconView.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {
			showChoicesToUpdateIcon();
		}	
	   });
   }
   public View getView(){
	   return _view;
   }
   
   int getCurrCoordinateType(){
	   return _currCoordinateType;
   }
   
 
	
	/**
	 * Builds the icon list from the same MGLMapHelper array that setSelectedIconIndex reads,
	 * passes this builder as the listener, and shows it in the activity's dialog 12.
	 */
	void showChoicesToUpdateIcon(){
		Vector args = MGLMapHelper.getWayPointsIconNameArray(_activity);
		SelectIconListViewBuilder builder = new SelectIconListViewBuilder(_activity, args, this);
		View iconSelectorView = builder.getView();
		_activity.prepareDialogWithCustomView_2("Select WayPoint Icon", iconSelectorView);
		_activity.showDialog(12);
	}
	
	/**
	 * Called back by the icon list with an index into the array from getWayPointsIconNameArray.
	 * Dialog 12 is removed first, and a failure there is ignored. The array is fetched again, so
	 * the index only matches if the order is unchanged; each Pair's first element is the icon
	 * name.
	 */
	public void setSelectedIconIndex(int idx){
		try {
			_activity.removeManagedDialog(12);
		}
		catch (Exception e) {
		}
		Vector args = MGLMapHelper.getWayPointsIconNameArray(_activity);
		Pair p = (Pair)args.elementAt(idx);
		_currIconName = (String)p.first;
		setUpIconView();
	}
	
	//Shows the image for the current icon name.
	void setUpIconView(){
		// The bitmap comes from MGLMapHelper for the current name and is set even if the helper
		// returns null.
		Bitmap iconImage = MGLMapHelper.getImageForWayPointIcon(_activity,_currIconName);
		_iconView.setImageBitmap(iconImage);
	}
	
	public String getIconName(){
		return _currIconName;
	}

    /**
     * Shows the read-only text lines in place of the input fields. The icon is reset each time, so
     * an icon chosen earlier is dropped.
     */
    public void setUpAutoFilledMode(String helpLine, String nameStr, String latStr, String lonStr, String altStr){
    	_manualEntryView.setVisibility(View.GONE);
    	_autoFilledView.setVisibility(View.VISIBLE);
    	_topHelpLineView.setVisibility(View.VISIBLE);
    	_topHelpLineView.setText(helpLine);
    	_nameView.setText(nameStr);
    	_latDisplayView.setText(latStr);
    	_lonDisplayView.setText(lonStr);
    	_altDisplayView.setText(altStr);
    	resetWptIcon();
    }
    
    public void setUpAutoFilledMode(String helpLine, String nameStr, float lat, float lon, float alt){
    	
    	// A NaN altitude shows as an empty line. lat and lon are printed with the default
    	// float-to-string form, so 12.5f appears as "12.5".
    	String altStr = (Float.isNaN(alt) ?"":(""+alt)); 
    	setUpAutoFilledMode(helpLine, nameStr, ""+lat, ""+lon, altStr);
    }
    
    /**
     * The help text is stored but its line is hidden. Which minute, second and hemisphere rows are
     * shown follows the current coordinate type; a type other than 0, 1 or 2 leaves them as they
     * were.
     */
    public void setUpManualEnteredMode(String txt){
    	_autoFilledView.setVisibility(View.GONE);
    	_manualEntryView.setVisibility(View.VISIBLE);
    	_topHelpLineView.setText(txt);
    	_topHelpLineView.setVisibility(View.GONE);
    	int coordType = getCurrCoordinateType();
    	// The hemisphere rows are hidden too, so in this format the parser receives only the
    	// degree text and no spinner position.
    	if (coordType == 0){
    		//Degrees only
    		_latMinuteLayoutView.setVisibility(View.GONE);
    		 _lonMinuteLayoutView.setVisibility(View.GONE);
    		_latSecondLayoutView.setVisibility(View.GONE);
    	    _lonSecondLayoutView.setVisibility(View.GONE);
    	    
    	    _latHemisLayoutView.setVisibility(View.GONE);
    	    _lonHemisLayoutView.setVisibility(View.GONE);
    	    
    	}
    	else if (coordType == 2){
    		//Degrees and minutes
    		_latMinuteLayoutView.setVisibility(View.VISIBLE);
   		    _lonMinuteLayoutView.setVisibility(View.VISIBLE);
   		    _latSecondLayoutView.setVisibility(View.GONE);
   		    _lonSecondLayoutView.setVisibility(View.GONE);
   		    _latHemisLayoutView.setVisibility(View.VISIBLE);
   		    _lonHemisLayoutView.setVisibility(View.VISIBLE);
    	}
    	else if (coordType == 1){
    		//Degrees, minutes and seconds
    		_latMinuteLayoutView.setVisibility(View.VISIBLE);
   		    _lonMinuteLayoutView.setVisibility(View.VISIBLE);
   		    _latSecondLayoutView.setVisibility(View.VISIBLE);
   		    _lonSecondLayoutView.setVisibility(View.VISIBLE);
   		   _latHemisLayoutView.setVisibility(View.VISIBLE);
		   _lonHemisLayoutView.setVisibility(View.VISIBLE);
    	}
    	// The icon is reset in every mode switch, including the one caused by changing the format
    	// spinner.
    	resetWptIcon();
    }
    
    private void resetWptIcon(){
    	_currIconName = "";
    	setUpIconView();
    }
    
    /**
     * Parses the fields for the current type. If a parser throws, dialog 1 shows the exception
     * text, false is returned, and the stored lat and lon keep their earlier values. On success
     * the doubles are narrowed to float and stored. A type other than 0, 1 or 2 runs no branch and
     * stores NaN for both.
     */
    public boolean readInputLatLong(){
    	//The current coordinates type being displayed.
    	double latValDouble = Double.NaN;
    	double lonValDouble = Double.NaN;
    	int coordinatesType = getCurrCoordinateType();
    	if (coordinatesType == 0){
    		try {
    			String latValStr = _latDegreeInputView.getText().toString();
    		    String lonValStr = _lonDegreeInputView.getText().toString();
    		    // The last argument is true for the latitude and false for the longitude in every
    		    // branch.
    		    latValDouble = UnitUtil.degreeStringToDouble(latValStr,true);
    	    	lonValDouble = UnitUtil.degreeStringToDouble(lonValStr,false);
    	    }
    	    catch (Exception e) {
    	    	String errorMessage = e.toString();
    	    	_activity.prepareInfoDialog("Error",errorMessage,null);
    			_activity.showDialog(1);
    		    return false;
    		}
    	}
    	else if (coordinatesType == 2){
    	     try {
    	    	 String latValDegreeStr = _latDegreeInputView.getText().toString();
    	    	 String lonValDegreeStr  = _lonDegreeInputView.getText().toString();
    	    	 String latValMinuteStr = _latMinuteInputView.getText().toString();
    	    	 String lonValMinuteStr = _lonMinuteInputView.getText().toString();
    	    	 // The hemisphere reaches the parser as a spinner position, not as text.
    	    	 int latHemis = _latSpinnerView.getSelectedItemPosition();
    	    	 int lonHemis = _lonSpinnerView.getSelectedItemPosition();
    	    	 
    	    	 
    	    	latValDouble = UnitUtil.degreeMinuteStringToDouble(latValDegreeStr, latValMinuteStr,latHemis, true);
    	    	lonValDouble = UnitUtil.degreeMinuteStringToDouble(lonValDegreeStr, lonValMinuteStr,lonHemis, false);
    	     }
    	     catch(Exception e){
    	    	 	String errorMessage = e.toString();
    		    	_activity.prepareInfoDialog("Error",errorMessage,null);
    				_activity.showDialog(1);
    			    return false;
    	     }
    	}
    	else if (coordinatesType == 1){
       	     try {
       	    	     String latValDegreeStr = _latDegreeInputView.getText().toString();
	    	    	 String lonValDegreeStr  = _lonDegreeInputView.getText().toString();
	    	    	 String latValMinuteStr = _latMinuteInputView.getText().toString();
	    	    	 String lonValMinuteStr = _lonMinuteInputView.getText().toString();
	    	    	 String latValSecondStr = _latSecondInputView.getText().toString();
	    	    	 String lonValSecondStr = _lonSecondInputView.getText().toString();
	    	    	 int latHemis = _latSpinnerView.getSelectedItemPosition();
	    	    	 int lonHemis = _lonSpinnerView.getSelectedItemPosition();
    	    	    
	    	    	// This branch also passes the seconds fields, which are only visible for type
	    	    	// 1.
	    	    	latValDouble = UnitUtil.degreeMinuteSecondStringToDouble(latValDegreeStr,latValMinuteStr, latValSecondStr,latHemis,true);
	    	    	lonValDouble = UnitUtil.degreeMinuteSecondStringToDouble(lonValDegreeStr ,lonValMinuteStr, lonValSecondStr,lonHemis, false);
       	     }
       	     catch(Exception e){
       	    	 	String errorMessage = e.toString();
    		    	_activity.prepareInfoDialog("Error",errorMessage,null);
    				_activity.showDialog(1);
    			    return false;
       	     }
    	}
    	// The doubles are narrowed to float before being stored.
    	setLatLongForPoiCreate((float)latValDouble, (float)lonValDouble);
    	return true;
    }
   	
   
    private void	setLatLongForPoiCreate(float lat, float lon){
    	_lat = lat;
    	_lon = lon;
    }
   	public float getLatitude(){
   		return _lat;
   	}
   	    
    public  float getLongitude(){
   		return _lon;
   	}
	  
    /**
     * Stores the new format and rebuilds the manual layout with the default help text; the choice
     * is not written back to preferences here.
     */
    private void updateCoordinateType(int idx){
			//We just set the current coordinate type.
			//Then we set up a new edit mode for entering coordinates.
			_currCoordinateType = idx;
			String helpLine =  getDefaultManualHelpMessage();
			setUpManualEnteredMode(helpLine);
	 }
	   
	   public static String getDefaultManualHelpMessage(){
		   return 	"Please enter way point name, lat-long coordinates and click on Save.";  
	   }
}
