/*
 * Builds and drives a place-search screen that suggests results while the user types and lists
 * nearby marinas or slipways on request. Text edits and the location-bias checkbox restart a 300
 * ms Handler timer, and only when it fires with at least three characters is a search request
 * started on its own Thread. Each request carries a context tag ("" for typed searches, "reverse"
 * for explore buttons, "ignore" for selection reports) that setUrlText uses to route the reply.
 * Replies are parsed from JSON into SuggestedSearchResult rows and posted back to the UI thread
 * into AutoSuggestAdapter. Tapping a row reports the choice to the server and hands the rows to
 * the navigator for display on the map.
 */
package milator.autosuggest;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import milator.mbglintf.TrackListScreenNavigator;
import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.MathUtil;
import milator.util.Pair;
import milator.util.UrlUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

/**
 * Implements HttpUrlTextReceiver so that every AsynchronousHttpUrlGetter started here reports its
 * fetched text back through setUrlText.
 */
public class AutoSearchSuggestBuilder implements HttpUrlTextReceiver {
    /**
     * Typed text shorter than this never triggers a request; for example "ab" is ignored and "abc"
     * is searched.
     */
    private static final int MIN_CHAR_THRESHOLD = 3;
    /**
     * Debounce delay in milliseconds. Each keystroke pushes the search back by this amount, so
     * fast typing produces one request, sent 300 ms after the last key.
     */
    private static final long AUTO_COMPLETE_DELAY = 300;
    private static final int TRIGGER_AUTO_COMPLETE = 1;
    private View _topView;
    private EditText _inputTextBox;
    private ImageButton _clearButton;
    private CheckBox _lcb;
    private ListView _listView;
    private AutoSuggestAdapter _autoSuggestAdapter;
    private TextView _infoTextView;
    private TrackListScreenNavigator _navigator;

    private Handler _handler;
    /**
     * Holds only the most recent typed-search getter, so that a newer search can cancel it.
     * Explore and selection requests are never stored here.
     */
    private AsynchronousHttpUrlGetter _lastObj = null;

    /**
     * Inflates the search layout and wires up every listener. The Handler is built without an
     * explicit Looper, so it binds to the calling thread's Looper, and the constructor must run on
     * a thread that has one, such as the UI thread.
     */
    public AutoSearchSuggestBuilder(TrackListScreenNavigator navigator) {
        // Runs when the debounce timer expires. It reads the text box at that moment rather than
        // the text from when the timer was set, so the search always uses the latest input.
        _handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if(msg.what == TRIGGER_AUTO_COMPLETE) {
                    String theText = _inputTextBox.getText().toString();
                    // Below the threshold nothing happens, and the list keeps whatever results it
                    // last showed.
                    if(theText != null && theText.length() >= MIN_CHAR_THRESHOLD) {
                        startNetworkCall(theText);
                    }
                }
                return false;
            }
        });


        _navigator = navigator;
        Context context = navigator.getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search screen is inflated with no parent; the caller takes it through getView and
        // attaches it.
        _topView = inflater.inflate(R.layout.auto_suggest_search_screen, null);
        _inputTextBox = _topView.findViewById(R.id.searchstring);
        _inputTextBox.addTextChangedListener(_textChangeListener);
        _clearButton = (ImageButton)_topView.findViewById(R.id.clear_the_text);
        // Hidden at the start because the box is empty; onTextChanged shows it once any text is
        // entered.
        _clearButton.setVisibility(View.GONE);
        _clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(_inputTextBox != null) {
                    // Setting empty text fires onTextChanged, which hides this button and restarts
                    // the debounce timer. The timer then finds fewer than three characters and
                    // sends nothing.
                    _inputTextBox.setText("");
                }
                _clearButton.setVisibility(View.GONE);
            }
        });
        _lcb = (CheckBox)_topView.findViewById(R.id.enable_location_bias);
        // Starts unchecked, so the first searches send NaN coordinates. Toggling the box restarts
        // the debounce timer so the current text is searched again with or without the map centre.
        _lcb.setChecked(false);
        _lcb.setOnCheckedChangeListener(_locationBiasChangeListener);
        Button b;
        // Both explore buttons send a fixed query type through exploreAction, which always
        // searches around the map centre whatever the checkbox says.
        b = (Button)_topView.findViewById(R.id.marinas_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exploreAction("marina");
            }
        });
        b = (Button)_topView.findViewById(R.id.boatramps_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exploreAction("slipway");
            }
        });

        _listView = (ListView)_topView.findViewById(R.id.list);
        // The adapter starts empty in suggestion mode; its rows are replaced whenever a search or
        // explore reply arrives.
        _autoSuggestAdapter = new AutoSuggestAdapter(context);
        _listView.setAdapter(_autoSuggestAdapter);
        // The AdapterView passed to the listener is the ListView itself, so the cast in the call
        // below holds.
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long rowId) {
                ListItemClickBody((ListView)adapter, view, position, rowId);
            }
        });
        _infoTextView = _topView.findViewById(R.id.infoTextView);
    }
    public View getView(){
        return _topView;
    }
    /**
     * Scrolls the result list back to its first row.
     */
    public void initForNewResults() {
        _listView.setSelection(0);
    }

    /**
     * Removing any pending trigger before posting a new one means at most one trigger is ever
     * queued. For example, keys pressed at 0 ms and 200 ms lead to a single search at 500 ms.
     */
    private void triggerSearchAfterDelay() {
        _handler.removeMessages(TRIGGER_AUTO_COMPLETE);
        _handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE, AUTO_COMPLETE_DELAY);
    }
    /**
     * Cancels only the last typed search, so a stale reply for older text is less likely to
     * replace newer results. What cancel does to a getter that has already finished is up to
     * AsynchronousHttpUrlGetter.
     */
    private void cancelLastNetworkCall() {
        if(_lastObj != null) {
            _lastObj.cancel();
        }
    }
    private void saveLastNetworkObj(AsynchronousHttpUrlGetter obj) {
        _lastObj = obj;
    }
    /**
     * Reacting to the checkbox through the same debounce path means flipping it several times in
     * quick succession sends only one search.
     */
    private CompoundButton.OnCheckedChangeListener _locationBiasChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    triggerSearchAfterDelay();
                }};
    private TextWatcher _textChangeListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button is shown exactly when the box holds text. The null checks cover
            // edits made before _clearButton is assigned in the constructor.
            if(s.length() == 0) {
                if(_clearButton != null) {
                    _clearButton.setVisibility(View.GONE);
                }
            } else {
                if(_clearButton != null) {
                    _clearButton.setVisibility(View.VISIBLE);
                }
            }
            // Every change, including one that empties the box, restarts the timer; the length
            // check happens only when the timer fires.
            triggerSearchAfterDelay();
        }
    };
    /**
     * Builds a URL for the host in the code with the partial text as "q" and at most 10 results;
     * the port value -1 is passed to UrlUtil.buildUrl.
     */
    private String getUrlForSearchPhoton(String partialText) {
        String host = "photon.komoot.io";
        String path = "/api";
        int port = -1;

        Vector queryParams = new Vector();
        queryParams.addElement(new Pair("q", partialText));
        queryParams.addElement(new Pair("limit", "10"));
        return UrlUtil.buildUrl(host, port, path, queryParams);
    }
    /**
     * Adds the map centre to the search only when _lcb is checked. Otherwise both coordinates are
     * NaN, and RestUrls builds the URL without a usable position.
     */
    private String getUrlForSearchOurServer(String partialText) {
        double lon;
        double lat;
        if(_lcb.isChecked()) {
            LatLng center = _navigator.getContainerMapView().getMapView().getCenterCoordinate();
            lon = center.getLongitude();
            lat = center.getLatitude();
        } else {
            lon = Double.NaN;
            lat = Double.NaN;
        }
        return RestUrls.getInstance().getAutoSuggestSearchUrl(partialText, lon, lat);
    }
    /**
     * Unlike typed searches, explore queries always send the current map centre, so the results
     * depend on where the map is centred.
     */
    private String getReverseQueryUrlFromOurServer(String queryType) {
        LatLng center = _navigator.getContainerMapView().getMapView().getCenterCoordinate();
        double lon = center.getLongitude();
        double lat = center.getLatitude();

        return RestUrls.getInstance().getReverseQueryUrl(queryType, lon, lat);
    }

     /**
      * The single point that chooses which backend typed searches go to; startNetworkCall only
      * calls this.
      */
     private String getUrlForSearch(String partialText) {
        return getUrlForSearchOurServer(partialText);
    }

    /**
     * Order matters: the previous search is cancelled before the new getter is saved in _lastObj,
     * otherwise the new one could be the one cancelled. The empty context tag sends the reply down
     * the general search path in setUrlText.
     */
    private void startNetworkCall(String partialText) {
        cancelLastNetworkCall();
        String url = getUrlForSearch(partialText);
        AsynchronousHttpUrlGetter obj = new AsynchronousHttpUrlGetter(this);
        obj.addUrl("", url);
        saveLastNetworkObj(obj);
        new Thread(obj).start();
    }

    /**
     * Routes a reply by its context tag: "reverse" goes to the explore handler, "ignore" replies
     * to selection reports are dropped, and anything else, including the empty tag of typed
     * searches, is treated as search results. Because the getter runs on its own Thread, the UI
     * update is posted with runOnUiThread.
     */
    public void setUrlText(Object ctx, String url, String result, boolean error, String errorMsg) {
        if(ctx != null && ctx instanceof String) {
            String ourUrlStr = (String)ctx;
            if(ourUrlStr.equals("reverse")) {
                reverseSetUrlText(ctx, url, result, error, errorMsg);
                return;
            } else if(ourUrlStr.equals("ignore")) {
                return;
            }
        }
        // A reply that fails to parse becomes an error with a fixed message, so PostSearchResults
        // deals with network and parse failures the same way.
        ArrayList<SuggestedSearchResult> frv = null;
        if(!error) {
            frv = parseJsonResults(result);
            if(frv == null) {
                error = true;
                errorMsg = "An error ocurred parsing explore results.";
            }
        }
        final boolean ferrorFlag = error;
        final String ferrorMessage = errorMsg;
        final ArrayList<SuggestedSearchResult> fsV = frv;
        // Requires the navigator's context to be an Activity; any other Context makes this cast
        // throw.
        Activity activity = (Activity) _navigator.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PostSearchResults(ferrorFlag, ferrorMessage, fsV);
            }});
    }
    /**
     * resultType 0 marks typed suggestions and 1 marks explore results, which later sets both the
     * zoom flag and the type string sent with a selected row. A null or empty list shows "No
     * results found." in the info line.
     */
    private void updateSearchResultsInTable(ArrayList<SuggestedSearchResult> sV, int resultType) {
        _autoSuggestAdapter.setData(sV, resultType);
        _autoSuggestAdapter.notifyDataSetChanged();
        if(sV == null || sV.size() == 0) {
            setInfo("No results found.", true);
        } else {
            setInfo("", false);
        }
    }
    /**
     * Empty text with setVisible false hides the info line completely instead of leaving a blank
     * gap.
     */
    private void setInfo(String infoText, boolean setVisible) {
        if(_infoTextView != null) {
            _infoTextView.setText(infoText);
            int visibility = setVisible ? View.VISIBLE : View.GONE;
            _infoTextView.setVisibility(visibility);
        }
    }
    /**
     * On error the previous rows stay in the list and only the info line shows the message; no
     * dialog is shown for typed searches.
     */
    private void PostSearchResults(boolean bHaveError, String errorMessage,
                                   ArrayList<SuggestedSearchResult> fsV) {
        if(!bHaveError) {
            updateSearchResultsInTable(fsV, 0);
        } else {
            if(errorMessage == null) {
                errorMessage = "An error ocurred.";
            }
            setInfo(errorMessage, true);
        }
    }
    /**
     * Expects a GeoJSON-style object whose "features" array holds point geometries. Any missing
     * key, wrong type or malformed JSON throws, the exception is swallowed and null is returned,
     * so one bad feature discards the whole reply. An empty "features" array yields an empty list,
     * not null.
     */
    private ArrayList<SuggestedSearchResult> parseJsonResults(String result) {
        try {
            ArrayList<SuggestedSearchResult> retArray = new ArrayList<SuggestedSearchResult>();
            JSONObject jsonObj = new JSONObject(result);
            JSONArray features_ar = jsonObj.getJSONArray("features");
            int count = features_ar.length();
            for(int index = 0; index < count; ++index) {
                JSONObject row_obj = features_ar.getJSONObject(index);
                JSONObject geo_obj = row_obj.getJSONObject("geometry");
                // Coordinates come in longitude, latitude order, so [-70.2, 43.6] gives lon -70.2
                // and lat 43.6.
                JSONArray coord_ar = geo_obj.getJSONArray("coordinates");
                double lon = coord_ar.getDouble(0);
                double lat = coord_ar.getDouble(1);
                SuggestedSearchResult ssr = new SuggestedSearchResult(lon, lat);
                JSONObject properties_obj = row_obj.getJSONObject("properties");
                // Walks every property key and keeps only the six it knows; other keys are skipped
                // and a missing key leaves that field null.
                Iterator<String> it = properties_obj.keys();
                String nameStr = null;
                String osm_valueStr = null;
                String county = null;
                String state = null;
                String code = null;
                String country = null;
                while(it.hasNext()) {
                    String key = it.next();
                    if(key.equals("name")) {
                        nameStr = properties_obj.getString(key);
                    } else if(key.equals("osm_value")) {
                        osm_valueStr = properties_obj.getString(key);
                    } else if(key.equals("county")) {
                        county = properties_obj.getString(key);
                    } else if(key.equals("state")) {
                        state = properties_obj.getString(key);
                    } else if(key.equals("countrycode")) {
                        code = properties_obj.getString(key);
                    } else if(key.equals("country")) {
                        country = properties_obj.getString(key);
                    }
                }
                // Only non-null values are set, so the row's fields stay null for absent
                // properties, which detailLabelText and getNameNotEmpty rely on.
                if(nameStr != null) {
                    ssr.setName(nameStr);
                }
                if(osm_valueStr != null) {
                    ssr.setOsmValue(osm_valueStr);
                }
                if(county != null) {
                    ssr.setCounty(county);
                }
                if(state != null) {
                    ssr.setState(state);
                }
                if(code != null) {
                    ssr.setCountryCode(code);
                }
                if(country != null) {
                    ssr.setCountry(country);
                }
                retArray.add(ssr);
            }
            return retArray;
        } catch (Exception exception) {
        }
        return null;
    }
    /**
     * Left empty: each reply is handled separately in setUrlText, and nothing more is done when a
     * getter finishes.
     */
    public void allUrlsFetched() {
    }
    /**
     * Left empty, so exceptions reported through this callback produce no message on screen.
     */
    public void unforeSeenException(String errorMessage) {
    }
    /**
     * The keyboard is hidden first so the map is not covered once the result is shown there.
     */
    private void ListItemClickBody(ListView listView,
                                   final View theView,
                                   final int position, final long rowid) {
        hideVirtualKeyBoard();
        // Passes the adapter's own list rather than a copy, along with the tapped position and
        // whether the rows came from an explore search (zoom to bounding box).
        AutoSuggestSearchResultContainer asrc =
                new AutoSuggestSearchResultContainer(position, _autoSuggestAdapter.getData(),
                                                     _autoSuggestAdapter.getZoomToBbox());
        String resultType = _autoSuggestAdapter.getResultTypeString();
        // The selection report is started on its own thread before the map update, and any failure
        // in building it is swallowed, so the map update runs either way.
        sendSelectedSearchResultToServer(asrc, resultType);
        _navigator.addAutoSuggestResultsToMap(asrc);
    }
    /**
     * Any failure while looking up the input service or the window token is ignored; the keyboard
     * simply stays as it is.
     */
    private void hideVirtualKeyBoard() {
        try {
            Context context = _navigator.getContext();
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_inputTextBox.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
    /**
     * Builds a report of the chosen row: its index, the current query text, the map centre, the
     * row's position and the distance between the two from MathUtil. It is sent with the "ignore"
     * tag, so the reply is discarded.
     */
    private void sendSelectedSearchResultToServer(AutoSuggestSearchResultContainer asrc,
                                                  String resultType) {
        try {
            int pos = asrc.getHighlightedIndex();
            LatLng center = _navigator.getContainerMapView().getMapView().getCenterCoordinate();
            double from_lon = center.getLongitude();
            double from_lat = center.getLatitude();

            // The cast relies on the container returning the same row objects it received, which
            // here are SuggestedSearchResult instances.
            AutoSuggestSearchResultContainer.AutoSuggestSearchResult r =
                    (AutoSuggestSearchResultContainer.AutoSuggestSearchResult) asrc.getAutoSuggestSearchResultV().get(pos);
            double to_lon = r.getLongitude();
            double to_lat = r.getLatitude();

            double distance_m = MathUtil.distanceLatLongAccurate(from_lat, from_lon,
                    to_lat, to_lon);

            RestUrls.SelectedSearchResultInfo ri = new RestUrls.SelectedSearchResultInfo();
            ri.from_lat = from_lat;
            ri.from_lon = from_lon;
            ri.to_lat = to_lat;
            ri.to_lon = to_lon;
            ri.distance = distance_m;
            String query = _inputTextBox.getText().toString();
            // Guards against a null query so RestUrls always receives a string.
            if(query == null) {
                query = "";
            }

            String url =
                    RestUrls.getInstance().getSelectedSearchItemUrl(resultType,
                            pos, query, ri);
            AsynchronousHttpUrlGetter obj = new AsynchronousHttpUrlGetter(this);
            obj.addUrl("ignore", url);
            new Thread(obj).start();
        } catch (Exception e) {
        }
    }
    /**
     * Explore getters are not stored in _lastObj, so a later typed search does not cancel them;
     * whichever reply arrives last fills the list.
     */
    private void exploreAction(String action_type) {
        String url = getReverseQueryUrlFromOurServer(action_type);
        AsynchronousHttpUrlGetter obj = new AsynchronousHttpUrlGetter(this);
        obj.addUrl("reverse", url);
        new Thread(obj).start();
    }
    /**
     * Parses the same way setUrlText does but finishes in PostExploreResults on the UI thread,
     * which also shows dialogs.
     */
    private void reverseSetUrlText(Object ctx, String url, String result, boolean error, String errorMsg) {
        ArrayList<SuggestedSearchResult> frv = null;
        if(!error) {
            frv = parseJsonResults(result);
            if(frv == null) {
                error = true;
                errorMsg = "An error ocurred parsing explore results.";
            }
        }
        final boolean ferrorFlag = error;
        final String ferrorMessage = errorMsg;
        final ArrayList<SuggestedSearchResult> fsV = frv;
        Activity activity = (Activity) _navigator.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PostExploreResults(ferrorFlag, ferrorMessage, fsV);
            }});
    }
    /**
     * Explore results use result type 1, so tapping a row asks the map to zoom to the bounding
     * box. An empty result list also opens a dialog asking the user to centre the map on the area.
     */
    private void PostExploreResults(boolean bHaveError, String errorMessage,
                                   ArrayList<SuggestedSearchResult> fsV) {
        if(!bHaveError) {
            // fsV is non-null here because a parse failure sets the error flag in
            // reverseSetUrlText.
            int numResults = fsV.size();
            boolean hasResults = numResults > 0 ? true : false;
            hideVirtualKeyBoard();
            updateSearchResultsInTable(fsV, 1);
            if(!hasResults) {
                giveErrorMessage("No results found", "Explore searches around the map center for marinas, ramps etc. Please make sure that your map is centered around the area you are exploring.");
            }
        } else {
            if(errorMessage == null) {
                errorMessage = "An error ocurred.";
            }
            setInfo(errorMessage, true);
            giveErrorMessage("Error", errorMessage);
        }
    }
    /**
     * Requires the navigator's context to be an ActivityWithBuiltInDialogs; the title and message
     * are prepared before the dialog is shown.
     */
    private void giveErrorMessage(String title, String message) {
        final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs)_navigator.getContext();
        activity.prepareInfoDialog(title, message, null);
        // 1 is the info dialog id
        activity.showDialog(1);
    }

    /**
     * One parsed feature. Each text field stays null when its property was absent, and the getters
     * turn that into empty or fallback text.
     */
    static class SuggestedSearchResult
            implements AutoSuggestSearchResultContainer.AutoSuggestSearchResult{
        double longitude;
        double latitude;
        String name;
        String osm_value;
        String countrycode;
        String _county;
        String _state;
        String _country;
        SuggestedSearchResult(double lon, double lat) {
            longitude = lon;
            latitude = lat;
        }
        void setName(String name) {
            this.name = name;
        }
        void setOsmValue(String osm_value) {
            this.osm_value = osm_value;
        }
        void setCounty(String county) {
            this._county = county;
        }
        void setState(String state) {
            this._state = state;
        }
        void setCountryCode(String countrycode) {
            this.countrycode = countrycode;
        }
        void setCountry(String country) {
            this._country = country;
        }
        @Override
        public double getLongitude() { return longitude; }
        @Override
        public double getLatitude() { return latitude; }
        @Override
        public String getName() {
            // Never returns null, which getNameNotEmpty relies on when it compares to "".
            return name != null ? name : "";
        }
        /**
         * Joins the known parts with commas and no spaces, in the order type, county, state,
         * country. The full country name wins over the code, for example osm_value "marina", state
         * "Maine" and countrycode "us" give "marina,Maine,us".
         */
        @Override
        public String detailLabelText() {
            StringBuffer sb = new StringBuffer();
            boolean any = false;
            if(osm_value != null) {
                sb.append(osm_value);
                any = true;
            }
            if(_county != null) {
                if(any) {
                    sb.append(",");
                }
                sb.append(_county);
                any = true;
            }
            if(_state != null) {
                if(any) {
                    sb.append(",");
                }
                sb.append(_state);
                any = true;
            }
            if(_country != null) {
                if(any) {
                    sb.append(",");
                }
                sb.append(_country);
                any = true;
            } else if(countrycode != null) {
                if(any) {
                    sb.append(",");
                }
                sb.append(countrycode);
                any = true;
            }
            return sb.toString();
        }
        /**
         * Falls back to a label from osm_value when the name is empty, for example "slipway"
         * becomes "Boatramp". Other values are shown as they are, and with no osm_value the result
         * stays "".
         */
        @Override
        public String getNameNotEmpty() {
            String rc = getName();
            if(rc.equals("")) {
                if(osm_value != null) {
                    if(osm_value.equals("slipway")) {
                        rc = "Boatramp";
                    } else if(osm_value.equals("marina")) {
                        rc = "Marina";
                    } else {
                        rc = osm_value;
                    }
                }
            }
            return rc;
        }
    }
    /**
     * Inner class so it can be created from the builder; it holds the rows currently shown and
     * whether they came from a search or from explore.
     */
    public class AutoSuggestAdapter extends BaseAdapter {
        private List<SuggestedSearchResult> mlistData;
        private Context mContext;
        private int _resultType;
        /**
         * These two values are the result types passed to setData by updateSearchResultsInTable.
         */
        static final int SUGGESTED_SEARCH_RESULTS = 0;
        static final int EXPLORED_SEARCH_RESULTS = 1;
        protected LayoutInflater mInflater;
        public AutoSuggestAdapter(Context context) {
            super();
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mlistData = new ArrayList<SuggestedSearchResult>();
            _resultType = SUGGESTED_SEARCH_RESULTS;
        }
        /**
         * Copies the given rows into its own list, so the caller's list can change later without
         * affecting the display; null clears the list. The caller must call notifyDataSetChanged
         * afterwards.
         */
        public void setData(List<SuggestedSearchResult> data, int resultType) {
            mlistData.clear();
            if(data != null) {
                mlistData.addAll(data);
            }
            _resultType = resultType;
        }
        @Override
        public int getCount() {
            return mlistData.size();
        }
        @Override
        public Object getItem(int position) {
            if(position >= 0 && position < mlistData.size()) {
                return mlistData.get(position);
            } else {
                return null;
            }
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses convertView when the ListView offers one, and every text view is set on each call
         * so a recycled row keeps nothing from its previous item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout resultRowLayout;
            if(convertView == null) {
                resultRowLayout = (RelativeLayout)mInflater.inflate(R.layout.auto_suggest_search_result_row, parent, false);
            } else {
                resultRowLayout = (RelativeLayout)convertView;
            }
            TextView topLeftTV = (TextView)resultRowLayout.findViewById(R.id.topLeft);
            TextView topRightTV = (TextView)resultRowLayout.findViewById(R.id.topRight);
            TextView secondLineTV = (TextView)resultRowLayout.findViewById(R.id.secondLine);

            SuggestedSearchResult result = mlistData.get(position);
            String nameStr = result.getNameNotEmpty();
            String secondLine = result.detailLabelText();
            topLeftTV.setText(nameStr);
            // The top-right label is always set to empty text.
            String topRightStr = "";
            topRightTV.setText(topRightStr);
            secondLineTV.setText(secondLine);
            return resultRowLayout;
        }
        /**
         * Returns the live list, not a copy, so a later setData changes what the holder sees.
         */
        List<SuggestedSearchResult> getData() { return mlistData; }
        /**
         * True only for explore results.
         */
        boolean getZoomToBbox() {
            return _resultType == EXPLORED_SEARCH_RESULTS;
        }
        /**
         * Labels the result type for the selection report; an unknown type gives "".
         */
        String getResultTypeString() {
            if(_resultType == SUGGESTED_SEARCH_RESULTS)
                return "search";
            else if(_resultType == EXPLORED_SEARCH_RESULTS) {
                return "explore";
            } else {
                return "";
            }
        }
    }
}
