/*
 * Feeds a ListView with the features found near a map point, where each row shows an icon and a
 * text built from MapView queries on a long feature handle. The FeaturesAtPoint result is handed
 * in through setFeaturesAtPoint after construction. Until then the list is empty, and an error
 * result becomes a single row holding its message. Row text joins the object type, a short
 * description (offset-adjusted depths, elevations, station names or char values) and a looked-up
 * type description, while the icon is chosen by geometry type. Tapping a tide or current station
 * row asks the navigator to display tides for that station's id.
 */
package milator.mbglintf;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.CircularArcParameters;
import com.mapbox.mapboxsdk.maps.FeaturesAtPoint;
import com.mapbox.mapboxsdk.maps.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import milator.storage.TrackStorePreferences;
import milator.view.R;

class NearbyFeaturesAdapter  extends BaseAdapter {
    /**
     * Supplies the map view at construction and receives station taps from handleListItemClickAt.
     */
    private TrackListScreenNavigator _trackNavigator;
    private LayoutInflater _inflater;
    // FeaturesAtPoint is set later
    private FeaturesAtPoint _fap; 
    private MapView _mapView;
    
    /**
     * Used as both width and height of the line, area and circle icons built by BitmapUtil.
     */
    private static final int IMAGE_DIMENSION = 32;
    /**
     * Offsets smaller than this in magnitude count as zero, so an offset of 0.00005 leaves depths
     * raw and adds no "Offset =" suffix.
     */
    static final private double DEPTH_OFFSET_EPSA = 0.0001;  
    NearbyFeaturesAdapter(TrackListScreenNavigator trackNavigator, LayoutInflater inflater) {
        _trackNavigator = trackNavigator;
        // Cached because every row text and icon is derived through this view's nearbyFeature*
        // calls.
        _mapView = trackNavigator.getContainerMapView()._mapView;
        _inflater = inflater;
    }
    /**
     * Only stores the result; the list refreshes when the adapter is set on it again, as
     * NearbyFeaturesViewBuilder.buildView does.
     */
    void setFeaturesAtPoint(FeaturesAtPoint fap) {
        _fap = fap;
    }
    @Override
    public int getCount() {
        // An error yields one row for the message, and a missing result or feature vector yields
        // zero rows, which shows the list's empty view.
        if (_fap != null)
        {
            if (_fap.err)
                return 1;
            else if (_fap.featuresV != null)
                return _fap.featuresV.size();
        }
        return 0;
    }
 
    @Override
    public Object getItem(int position) {       
        Object item = null;
        if (_fap != null)
        {
            if (_fap.err)
                item =  _fap.message;
            else if (_fap.featuresV != null)
            {
                int featuresSize = _fap.featuresV.size();
                if (position >= 0 && position < featuresSize)
                    item = _fap.featuresV.elementAt(position);
            }                
        }
        return item;
    }
 
    @Override
    public long getItemId(int position) {
        // Rows have no key of their own, so the position serves as the id.
        return position;
    }
    
    /**
     * For type "X" with short description "Y" the text is "X (Y) [desc]"; with no short
     * description it is "X [desc]", and with no mapped description desc repeats the type, as in "X
     * [X]".
     */
    static String getTypeWithShortDescriptionString(Context context, MapView mv, long nearbyFeature) 
    {         
        String typeStr;
        String descStr = getShortDescriptionString(mv, nearbyFeature);
        String typeS57 = getObjectType(mv, nearbyFeature);
        if (descStr != null)
            typeStr = typeS57 + " (" + descStr + ")";
        else 
        {
            typeStr = typeS57;
        }
        
        String typeDescription = getTypeDescriptionString(context, typeS57);
        return typeStr + " [" + typeDescription + "]";   
    }
    
    private static String getObjectType(MapView mv, long nearbyFeature)
    {        
        return mv.nearbyFeatureGetObjType(nearbyFeature);
    }
    
    private static String getTypeDescriptionString(Context context, String typeS57) 
    {             
        // A null or empty type skips the map lookup and is returned as is.
        if (typeS57 != null && !typeS57.equals("")) {
           Hashtable<String, String> s57TypeDescriptionMap = S57TypeToDescription.getS57TypeToDescriptionMap(context);
           if (s57TypeDescriptionMap != null) {
               String description = s57TypeDescriptionMap.get(typeS57);
               if (description != null && !description.equals(""))
                   return description;
           }
       }
        
       return typeS57; // if no Description is available
    }
    
    /**
     * Chooses the text by feature kind in a fixed order: soundings and contours, then depth areas,
     * then land elevation, then the generic fallbacks. It returns null when the matching kind
     * lacks its values, which drops the parentheses from the caller's text.
     */
    private static String getShortDescriptionString(MapView mv, long nearbyFeature)
    {
        String descS_available = null;
        if (mv.nearbyFeatureIsSounding(nearbyFeature) ||
            mv.nearbyFeatureIsContour(nearbyFeature))
        {
            if (mv.nearbyFeatureHasReal0(nearbyFeature))
            {
                float depth1_raw = mv.nearbyFeatureGetReal0(nearbyFeature);
                TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
                float offset = (float)trackStorePrefs.getDepthOffset();
                // With raw depth 3.0 and offset 0.5 the depth shown is 3.5, followed by ", Offset
                // = " and the formatted 0.5.
                boolean offsetApplied = (Math.abs(offset) >= DEPTH_OFFSET_EPSA);
                float depth1 = offsetApplied? (depth1_raw + offset) : depth1_raw;
                
                descS_available = trackStorePrefs.getDepthWithUnit(depth1);
                if (offsetApplied)
                    descS_available = descS_available + ", Offset = " + trackStorePrefs.getDepthWithUnit(offset);
            }
        }
        else if (mv.nearbyFeatureIsDepthArea(nearbyFeature))
        {
            boolean hasDepth1 = mv.nearbyFeatureHasReal0(nearbyFeature);
            boolean hasDepth2 = mv.nearbyFeatureHasReal1(nearbyFeature);
            // A depth area needs both bounds; with only one, no description is produced.
            if (hasDepth1 && hasDepth2)
            {                
                // Note these are raw values which need to be adjusted for the displayed depth offset
                float depth1_raw = mv.nearbyFeatureGetReal0(nearbyFeature);
                float depth2_raw = mv.nearbyFeatureGetReal1(nearbyFeature);
                TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
                float offset = (float)trackStorePrefs.getDepthOffset();
                boolean offsetApplied = (Math.abs(offset) >= DEPTH_OFFSET_EPSA);
                float depth1 = offsetApplied? (depth1_raw + offset) : depth1_raw;
                float depth2 = offsetApplied? (depth2_raw + offset) : depth2_raw;
                
                descS_available = trackStorePrefs.getDepthWithUnit(depth1) + " - " + trackStorePrefs.getDepthWithUnit(depth2);
                if (offsetApplied)
                    descS_available = descS_available + ", Offset = " + trackStorePrefs.getDepthWithUnit(offset);
            }                
        }
        else if (mv.nearbyFeatureIsLandElevation(nearbyFeature)) 
        {
            if (mv.nearbyFeatureHasReal0(nearbyFeature)) {
                // Elevations are formatted as heights and never get the depth offset.
                float elevation = mv.nearbyFeatureGetReal0(nearbyFeature);
                TrackStorePreferences trackStorePrefs = TrackStorePreferences.getInstance();
                descS_available = trackStorePrefs.getHeightWithUnit(elevation);
            }                
        }
        else
        {            
            // Fallbacks in order: specific type text, formatted text, weather station name, fixed
            // fishing AI explanation, and finally the concatenated char values if non-empty.
            String specificType = mv.nearbyFeatureGetShortDesc_SpecificType(nearbyFeature);
            if (!specificType.equals(""))
                descS_available = specificType;
            else if (mv.nearbyFeatureHasFormattedText(nearbyFeature))            
                descS_available = mv.nearbyFeatureGetFormattedText(nearbyFeature);
            else if (isWeatherStation(nearbyFeature, mv))
                descS_available = mv.nearbyFeatureGetStationName(nearbyFeature);
            else if (mv.nearbyFeatureIsFishingPointAI(nearbyFeature) || mv.nearbyFeatureIsFishingLineAI(nearbyFeature))
                descS_available = mv.nearbyFeatureIsFishingLineAI(nearbyFeature)?
                        "This Fishing Break line was generated by structure analysis of lake bottom terrain (humps, point bars, channel, man made structures etc)" +
                        " and other factors (vegetation, well known hot spots etc)" :
                        "This Fishing Point was generated by structure analysis of lake bottom terrain (humps, point bars, channel, man made structure etc)"  + 
                        " and other factors (vegetation, well known hot spots etc)";
            else
            {
                // Char values "As Is"
                String charValsConcated = mv.nearbyFeatureGetCharValuesConcated(nearbyFeature);
                if (!charValsConcated.equals(""))
                    descS_available = charValsConcated;
            }
        }                
        return descS_available;
    }

    /**
     * Loads an asset image by name through GetIconPaths. An IOException yields null, and the
     * stream is closed in every case.
     */
    static private Bitmap getImakImage(Context context, String imageName)
    {
        AssetManager am = context.getAssets();
 
        InputStream is = null;
        Bitmap bMap = null;
        try {
            is = am.open(GetIconPaths.get_imak_icon_path(imageName));
            bMap = BitmapFactory.decodeStream(is);            
         } catch (IOException e) { 
        } finally {
            if (is != null) {
             try {
                  is.close();
             } catch (IOException e) {           
             }
        }
      }      
        return bMap;
    }
    
    /**
     * Builds the list icon for a nearby feature from its geometry type, image, color and line style.
     * @param mv
     * @param nf
     * return Bitmap for nearby feature
     */
    static private Bitmap imageForNearbyFeature(MapView mv, long nf, Context context)
    {
        Bitmap icon = null;
  
        // Geometry codes are 0 point, 1 line and 2 area; any other code returns no icon.
        int geom_type = mv.nearbyFeatureGetGeometryType(nf);
        if (geom_type == 1) // line
        {
            // For lines an asset image takes precedence over a drawn line sample.
            if (mv.nearbyFeatureHasImage(nf)) {
                String imageName = mv.nearbyFeatureGetImage(nf);
                icon = getImakImage(context, imageName);
            }
            else if (mv.nearbyFeatureHasColor(nf))
            {
                int lineColor = mv.nearbyFeatureGetColor(nf);
                float lineWidth = mv.nearbyFeatureGetLineWidth(nf);
                boolean dashSet = mv.nearbyFeatureIsDashed(nf);
                
                // Form the icon
                float dashLen = -1;
                float dashGap = -1;
                // When the line is not dashed, the dash length and gap stay -1 and are passed
                // along with dashSet false.
                if (dashSet) {
                    dashLen = mv.nearbyFeatureGetDashLen(nf);
                    dashGap = mv.nearbyFeatureGetDashGap(nf);                    
                }            
                int backgroundColor = -1;
                icon = milator.util.BitmapUtil.imageForLine(
                        backgroundColor, IMAGE_DIMENSION, IMAGE_DIMENSION, lineColor, lineWidth,
                        dashSet, dashLen, dashGap);
            }
        }
        else if (geom_type == 2) // area
        {                           
            Bitmap inner_icon = null;
            if (mv.nearbyFeatureHasImage(nf)) 
            {
                String imageName = mv.nearbyFeatureGetImage(nf);             
                inner_icon = getImakImage(context, imageName);
            }
                     
            // See if a region color is to be shown
            int fillcolor = Color.WHITE; // If an inner icon is displayed - don't care
            boolean hasFillColor = false;
            if (mv.nearbyFeatureHasColor(nf))
            {
                hasFillColor = true;
                fillcolor = mv.nearbyFeatureGetColor(nf);
            }
            
            // An area icon is built only from a fill color, an image, or both; with neither the
            // row has no icon.
            if (hasFillColor || (inner_icon != null))
            {                
                icon = milator.util.BitmapUtil.createImage(IMAGE_DIMENSION, IMAGE_DIMENSION, hasFillColor, fillcolor, inner_icon);
            }
        }
        else if (geom_type == 0) // point
        {            
            // Point precedence is image, then circular arc, then station kind, then the fishing
            // point circle.
            if (mv.nearbyFeatureHasImage(nf)) {
                String imageName = mv.nearbyFeatureGetImage(nf);           
                icon = getImakImage(context, imageName);
            }
            else if (mv.nearbyFeatureHasCircularArc(nf)) {
                CircularArcParameters arcParams = mv.nearbyFeaturePopulateCircularArcParams(nf);
                if (arcParams != null)
                {
                    // The arc parameters come from the feature and are drawn by MapView's own arc
                    // bitmap helper.
                    icon = MapView.createBitmapForArcFromPbfData(arcParams.radius, arcParams.color, arcParams.outlineColor, arcParams.startAngle, 
                        arcParams.endAngle, arcParams.outlineThickness, arcParams.arcThickness, arcParams.sectorRadius, context);
                }
            }
            else if (isWeatherStation(nf, mv))
            {
                // Tide is checked before current and active current, so a station flagged as
                // several gets the first matching image.
                if (mv.nearbyFeatureIsTideStation(nf)) 
                    icon = getImakImage(context, "tide");
                else if (mv.nearbyFeatureIsCurrentStation(nf)) 
                    icon = getImakImage(context, "current");
                else if (mv.nearbyFeatureIsActiveCurrentStation(nf)) 
                    icon = getImakImage(context, "actcurr");
            }
            else if (mv.nearbyFeatureIsFishingPointAI(nf))
                icon = milator.util.BitmapUtil.imageForCircle(IMAGE_DIMENSION, IMAGE_DIMENSION, Color.BLACK, 0xFFFFA07A, 2.0f);
        }
        return icon;
    }

    /**
     * True when the feature is a tide, current or active current station; both row text and tap
     * handling use it.
     */
    static boolean isWeatherStation(long nf, MapView mv) {
        boolean istide = mv.nearbyFeatureIsTideStation(nf);
        boolean iscurrent = mv.nearbyFeatureIsCurrentStation(nf);
        boolean isactive = mv.nearbyFeatureIsActiveCurrentStation(nf);
        return istide || iscurrent || isactive;
    }
    
    /**
     * Expects a non-error result, because the cast needs getItem to return a feature handle.
     */
    Bitmap imageForObjectAtIndex(int position) {
        Long nearbyFeatureL = (Long) getItem(position);
        return imageForNearbyFeature(_mapView, (long)nearbyFeatureL, _mapView.getContext());
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
	    
		// reuse views if convertView is not null
		if(convertView == null)
		{
			rowView = _inflater.inflate(R.layout.nearby_object_entry, parent, false);
		}
		
		TextView mainTextView = (TextView) rowView.findViewById(R.id.textOnRight);
		
		ImageView iv = (ImageView) rowView.findViewById(R.id.icon);
		
		// A missing result is shown as a generic error text, and an error result shows its own
		// message with no icon.
		boolean isErrorResponse = (_fap == null || _fap.err);
		String text;
		Bitmap bm = null;
		if (isErrorResponse)
		{
		    text = _fap == null? "An error ocurred in detecting nearby features." : _fap.message;
		}
		else
		{
		    Long nearbyFeatureL = (Long) getItem(position);
		    text = getTypeWithShortDescriptionString(_mapView.getContext(), _mapView, (long)nearbyFeatureL);  
		    bm = imageForObjectAtIndex(position);
		}
		mainTextView.setText(text);  
		// Setting a null bitmap clears any icon left on a recycled row.
		iv.setImageBitmap(bm);
        return rowView;
	}

    void handleListItemClickAt(int position)
    {
        // Error rows hold a message, not a feature, so taps on them are ignored.
        boolean isErrorResponse = (_fap == null || _fap.err);
        if (isErrorResponse)
            return;
        
        Long nearbyFeatureL = (Long) getItem(position);
        // take action on what has been cliked
        if (isWeatherStation(nearbyFeatureL, _mapView))
        {
            // Start a tide display
            String stationId = _mapView.nearbyFeatureGetStationId(nearbyFeatureL);
            _trackNavigator.displayTideForStation(stationId);
        }
    }
}
