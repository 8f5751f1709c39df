/*
 * Builds a screen listing forecast values at one map feature over time. The constructor inflates
 * the layout once and wires the list adapter and the legend button. buildView then refills the
 * adapter and adjusts the header columns and footer text for the forecast type. The inner adapter
 * turns each (time, value property name, direction property name) triplet into a row of values
 * read from the feature. Its getView formats each row into text cells and a rotated arrow icon.
 * Stored values are hundredths and are divided by 100 only when shown.
 */
package milator.grib_supp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.services.commons.geojson.Feature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.util.MapConsts.WeatherForecastConsts;
import milator.util.Triplet;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

public class WindPredictionAtLocationBuilder
{
    public WindPredictionAtLocationBuilder(TrackListScreenNavigator tracknav)
    {
        _trackNavigator = tracknav;
        initBuilder(tracknav.getContext());
    }

    /**
     * Returns the single view inflated in the constructor; buildView updates it in place.
     */
    public View getView()
    {
        return _topView;
    }
    
    /**
     * Each element of predTriplets is cast to Triplet, with a Number time first and String
     * property names second and third. The adapter is refilled and notified before the header and
     * footer change, so the list redraws with the new type.
     */
    public void buildView(Feature feature, Vector predTriplets,
            int forecastType)
    {
        _listAdapter.setUpAdapter(feature, predTriplets, forecastType);
        _listAdapter.notifyDataSetChanged();
        setUpHeader(forecastType);
        setUpFooter(forecastType);
    }
    
    /**
     * The legend button is shown for wind and hidden for wave and pptg overlays. For any other
     * type its visibility is left as it was.
     */
    private void setUpFooter(int forecastType)
    {
        TextView tv = (TextView)_topView.findViewById(R.id.footerText);
        String msg = this.getFooterMessage(forecastType);
        tv.setText(msg);
        
        if(WeatherForecastConsts.isWindMapOverlay(forecastType))
        {
            _legendButton.setVisibility(View.VISIBLE);
        }
        else if(WeatherForecastConsts.isWaveMapOverlay(forecastType) ||
                WeatherForecastConsts.isPptgMapOverlay(forecastType))
        {
            _legendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one unit description is appended for wind, wave or pptg types; any other type yields
     * an empty footer. A pptg type whose header label is "Temp" gives "Temp in <unit>, Device Time
     * Zone".
     */
    private String getFooterMessage(int forecastType)
    {
        String msg = "";
        TrackStorePreferences prefs = TrackStorePreferences.getInstance();
        
        if(WeatherForecastConsts.isWindMapOverlay(forecastType))
        {
            msg += "Speed in " + prefs.getSpeedUnits() +
                ", Degrees True, Device Time Zone";
        }
        else if(WeatherForecastConsts.isWaveMapOverlay(forecastType))
        {
            msg += "Height in " + prefs.getDepthUnitName() +
                ", Degrees True, Device Time Zone";
        }
        else if(WeatherForecastConsts.isPptgMapOverlay(forecastType))
        {
            String unitName = prefs.getUnitName(forecastType);
            msg += predictionColumnNameHeader(forecastType) + " in " +
                unitName + ", Device Time Zone";
        }
        return msg;
    }
    
    /**
     * Pptg rows carry no direction, so the fourth and fifth header columns are hidden. getView
     * hides the matching row cells.
     */
    private void setUpHeader(int forecastType)
    {
        boolean fPptg = WeatherForecastConsts.isPptgMapOverlay(forecastType);
        View v = _headerView.findViewById(R.id.fourth);
        View v2 = _headerView.findViewById(R.id.fifth);
        v.setVisibility(fPptg ? View.GONE : View.VISIBLE);
        v2.setVisibility(fPptg ? View.GONE : View.VISIBLE);
        
        String headerType = predictionColumnNameHeader(forecastType);
        TextView tv = (TextView)_headerView.findViewById(R.id.third);
        tv.setText(headerType);
    }
    
    /**
     * Runs once, from the constructor. It ends by setting up the footer so the screen has footer
     * text before the first buildView.
     */
    private void initBuilder(Context ctx)
    {
        /* inflate the top level view with that layout  */
        _inflater = (LayoutInflater)ctx.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The layout is inflated without a parent; the caller places getView() where it is needed.
        _topView = _inflater.inflate(R.layout.wind_preds_at_location_screen, null);
        
        _headerView =_topView.findViewById(R.id.headerrow);
        _listView = (ListView)_topView.findViewById(R.id.predslist);
        // The adapter starts with forecast type 0 until buildView supplies the real type.
        _listAdapter = new WindPredsAtLocationAdapter(ctx, 0);
        _listView.setAdapter(_listAdapter);
        _legendButton = (Button)_topView.findViewById(R.id.legendButton);
        // The legend button only forwards to the navigator, which owns the legend screen.
        _legendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                _trackNavigator.showWindLegend();
            }
        });
        
        // The footer text and legend visibility for type 0 are shown until buildView is called
        // with another type.
        setUpFooter(0);
    }

    /**
     * Maps type codes to a short column label, with most labels shared by two codes. It feeds both
     * the header's third column and the pptg footer, and an unknown code gives an empty label.
     */
    private static String predictionColumnNameHeader(int forecastType)
    {
        switch(forecastType)
        {
        case 0:
        case 6:
            return "Speed";
        case 2:
            return "Prec";
        case 4:
        case 9:
            return "Temp";
        case 1:
        case 7:
            return "Height";
        case 3:
        case 8:
            return "Pres";
        case 5:
            return "Gust";
        default:
            return "";
        }
    }
    
    private View                 _topView = null;
    private LayoutInflater       _inflater = null;
    private View                 _headerView = null;
    private Button               _legendButton = null;
    private ListView             _listView = null;
    protected WindPredsAtLocationAdapter _listAdapter = null;
    private TrackListScreenNavigator _trackNavigator = null;
    
    /**
     * Lets a Triplet sit in the vector-based adapter. getName returns an empty string, and rows
     * are drawn from the triplet instead.
     */
    class TripletWrapper implements VectorBasedListAdapter.ListElement
    {
        Triplet triplet = null;
        TripletWrapper(Triplet t)
        {
            triplet = t;
        }
        
        public String getName()
        {
            return "";
        }
    }
    /**
     * Holds one TripletWrapper per forecast time. _forecastType decides how each row's value and
     * direction are formatted.
     */
    class WindPredsAtLocationAdapter extends VectorBasedListAdapter
    {
        WindPredsAtLocationAdapter(Context ctx, int forecastType)
        {
            super(ctx);
            _forecastType = forecastType;
        }
        
        /**
         * The old rows are removed first, so repeated calls replace the list rather than append to
         * it. A property missing from the feature leaves a null value, which later shows as "N/A".
         * For pptg types the direction is always null.
         */
        void setUpAdapter(Feature feature, Vector predTriplets,
                int forecastType)
        {
            removeAllElements();
            _forecastType = forecastType;
            
            boolean fPptg = WeatherForecastConsts.isPptgMapOverlay(forecastType);
            int numTriplets = predTriplets.size();
            for(int i = 0; i < numTriplets; i++)
            {
                Triplet tr = (Triplet)predTriplets.elementAt(i);
                Number time = (Number)tr.first;
                String magPropName = (String)tr.second;
                Number mag = null;
                if(feature.hasProperty(magPropName))
                {
                    mag = feature.getNumberProperty(magPropName);
                }
                String dirPropName = (String)tr.third;
                Number dir = null;
                if(!fPptg)
                {
                    if(feature.hasProperty(dirPropName))
                    {
                        dir = feature.getNumberProperty(dirPropName);
                    }
                }
                // The row triplet holds the values read from the feature, not the property names.
                Triplet tripletForRow = new Triplet(time, mag, dir);
                addElement(new TripletWrapper(tripletForRow));
            }
        }
        
        /**
         * SimpleDateFormat uses the default time zone, which gives the device-local times named in
         * the footer.
         */
        private SimpleDateFormat _dateFormatter = new SimpleDateFormat("MM/dd");
        private SimpleDateFormat _timeFormatter = new SimpleDateFormat("HH:mm");

        /**
         * position is a column index within a row: 0 is the date, 1 the time, 2 the value and 3
         * the direction. Any other index returns an empty string.
         */
        private String getColumnText(Triplet triplet, int position)
        {
            String retval = "";
            switch(position)
            {
            case 0: // Date
            case 1:
                {
                Number num = (Number)triplet.first;
                long secondsSinceUnixEpoch = num.longValue();
                // The time is stored in seconds but Date takes milliseconds. Example: 3600 becomes
                // 3,600,000, one hour after the epoch.
                long milliSecondsSinceUnixEpoch = secondsSinceUnixEpoch*1000;
                Date d = new Date(milliSecondsSinceUnixEpoch);
                
                if(position == 0) // date
                {
                    retval = _dateFormatter.format(d);
                }
                else
                {
                    retval = _timeFormatter.format(d); 
                }
            }
                break;
            // Values are hundredths: intValue drops any fraction, then dividing by 100.0 turns
            // 1234 into 12.34 before the preferences format it with units. A type outside the
            // three families gives an empty cell.
            case 2: // Speed
                {
                    TrackStorePreferences prefs = 
                        TrackStorePreferences.getInstance();
                    Number num = (Number)triplet.second;
                    if(WeatherForecastConsts.isWindMapOverlay(_forecastType))
                    {
                        retval = (num == null)  ? 
                            "N/A" :
                            prefs.getSpeed(num.intValue()/100.0);
                    }
                    else if(WeatherForecastConsts.isWaveMapOverlay(_forecastType))
                    {
                        retval = (num == null)  ? 
                            "N/A" :
                            prefs.getDepthWithUnit(num.intValue()/100.0);
                    }
                    else if(WeatherForecastConsts.isPptgMapOverlay(_forecastType))
                    {
                        retval = (num == null)  ? 
                                "N/A" :
                                prefs.getPredictionWithUnit(num.intValue()/100.0,
                                        _forecastType);
                    }
                }
                break;
            // Wind direction is printed with Locale.US so the decimal mark is a dot: 27050 becomes
            // "270.50". Wave direction goes through the bearing formatter. Pptg and other types
            // leave the cell empty.
            case 3: // Dir
                {
                    Number num = (Number)triplet.third;
                    if(WeatherForecastConsts.isWindMapOverlay(_forecastType))
                    {
                        retval = (num == null)  ? 
                                "N/A" :
                                String.format(Locale.US, "%.2f",
                                               num.intValue()/100.0);
                    }
                    else if(WeatherForecastConsts.isWaveMapOverlay(_forecastType))
                    {
                        retval = (num == null)  ? 
                                "N/A" :
                                TrackStorePreferences.getInstance().
                                    getBearing(num.intValue()/100.0);
                    }
                }
                break;
            }

            return retval;
        }
        
        /**
         * Returns three columns for pptg because that type has no direction column, which getView
         * also hides; otherwise four.
         */
        private int getNumTextColumns()
        {
            int retval = 4;
            if(WeatherForecastConsts.isPptgMapOverlay(_forecastType))
            {
                retval = 3;
            }
            
            return retval;
        }
        
        /**
         * Visibility is reset on every call because a recycled convertView may have been drawn
         * under a different forecast type from an earlier buildView.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout rowLayout;
            if(convertView == null)
            {
                rowLayout =
                    (LinearLayout)mInflater.inflate(R.layout.wind_preds_at_location_row,
                                                    parent, false);
            }
            else
            {
                rowLayout = (LinearLayout)convertView;
            }
            
            boolean fPptg = WeatherForecastConsts.isPptgMapOverlay(_forecastType);
            rowLayout.findViewById(R.id.fourth).setVisibility(
                fPptg ? View.GONE : View.VISIBLE);
            
            Object obj = getItem(position);
            if(obj != null)
            {
                TripletWrapper tripWrapper = (TripletWrapper)obj;
                Triplet triplet = tripWrapper.triplet;
    
                int j = getNumTextColumns();
                for(int i = 0; i < j ; i++)
                {
                    // The row layout's first children must be TextViews in column order, with
                    // child 4 the arrow ImageView.
                    TextView cell = (TextView)rowLayout.getChildAt(i);
                    
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
    
                    cell.setText(getColumnText(triplet, i));
                }
                
                ImageView cell = (ImageView)rowLayout.getChildAt(4);
                cell.setVisibility(fPptg ? View.GONE : View.VISIBLE);
                
                // The arrow is hidden for pptg overlays, for rows with no direction and for wind
                // rows with no speed.
                boolean fValidArrow = 
                    (triplet.third == null ||
                     (WeatherForecastConsts.isWindMapOverlay(_forecastType) &&
                      triplet.second == null)) ? false : true;
                
                // Pptg overlays never get an arrow, whatever the triplet holds.
                fValidArrow = fPptg ? false : fValidArrow;
                
                if(fValidArrow)
                {
                    String arrowIconPath = "";
                    if(WeatherForecastConsts.isWindMapOverlay(_forecastType))
                    {
                        // The raw stored speed, not divided by 100, picks the wind icon.
                        int speed = ((Number)triplet.second).intValue();
                        GetIconPaths.get_gribwind_icon_density();
                        arrowIconPath = GetIconPaths.get_gribwind_icon_path_for_speed(speed);
                    }
                    else if(WeatherForecastConsts.isWaveMapOverlay(_forecastType))
                    {
                        GetIconPaths.get_gribwave_icon_density();
                        arrowIconPath = GetIconPaths.get_gribwave_icon_path(0);
                    }
                    
                    Bitmap bm =
                        BitmapUtil.getBitmapFromAsset(getContext(),
                                                      arrowIconPath);
                    cell.setImageBitmap(bm);
                    // Direction in hundredths becomes degrees of rotation: 27050 becomes 270.5.
                    // View rotation turns about the view's pivot.
                    int rot = ((Number)triplet.third).intValue();
                    cell.setRotation((float)(rot/100.0));
                }
                else
                {
                    // Clearing the bitmap keeps a recycled row from showing the previous row's
                    // arrow.
                    cell.setImageBitmap(null);
                }
            }
                        
            return rowLayout;
        }

        /**
         * Shared by getColumnText, getNumTextColumns and getView. It is set in the constructor and
         * again in each setUpAdapter.
         */
        private int _forecastType;
    }
}
