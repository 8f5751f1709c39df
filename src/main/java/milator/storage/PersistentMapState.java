/*
 * Holds the map view state that is kept between sessions: tile source key and source name, tile
 * URL, fetch mode, centre latitude and longitude, zoom, direction and style URL. toString writes
 * the state as one pers_state XML element. The key, name and numeric fields become attributes, and
 * the URL and style URL become CDATA child elements. parseFromString reads that format back into
 * the same object, so the static key names must match on both sides. A new instance starts on the
 * default style, and DefaultPersistentMapStateForCountry builds a complete starting state for a
 * country.
 */
package milator.storage;

import com.mapbox.mapboxsdk.maps.MapView;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersistentMapState
{
    /**
     * Attribute and element names of the serialized form; renaming one makes strings saved under
     * the old name lose that field on parse.
     */
    static String URL_KEY = "url";
    static String MODE_KEY = "md";
    static String LATITUDE_KEY = "lat";
    static String LONGITUDE_KEY = "lon";
    static String ZOOM_KEY = "z";
    static String DIRECTION_KEY = "dir";
    static String SOURCEKEY_KEY = "sk";
    static String SOURCENAMEINJSON_KEY = "sn";
    static String STYLE_URL_KEY = "style";

    private String _url;
    private int _mode;
    private double _latitude;
    private double _longitude;
    private double _zoom;
    private double _direction;

    private String _sourceKey;
    private String _sourceNameInStyleJson;
    private String _styleUrl;

    // Assorted style names.
    static String DEFAULT_STYLE_URL = "asset://styles/nautical-v6.json";
    static String DUSK_STYLE_URL = "asset://styles/nautical-v6-dusk.json";

    private static String MAPBOX_STREETS_STYLE_URL = "asset://styles/mapbox-streets-v7.json";

    private static String getDefaultStyleUrl() { return DEFAULT_STYLE_URL; }

    /**
     * Returns true only for the default and dusk styles; null or any other URL gives false.
     */
    public static boolean isStyleUrlEncrypted(String styleUrl)
    {
        boolean status = false;
        if((styleUrl != null) && (styleUrl.equals(DEFAULT_STYLE_URL) || styleUrl.equals(DUSK_STYLE_URL)))
        {
            status = true;
        }
        return status;
    }

    public static String getMapboxStreetsStyleUrl()
    {
        return MAPBOX_STREETS_STYLE_URL;
    }

    /**
     * Only the style URL gets a value here; the other fields keep Java defaults (null strings,
     * zero numbers) until they are set or parsed.
     */
    public PersistentMapState()
    {
        _styleUrl = getDefaultStyleUrl();
    }

    public String getSourceKey()
    {
        return _sourceKey;
    }

    public void setSourceKey(String sourceKey)
    {
        _sourceKey = sourceKey;
    }

    public String getSourceNameInStyleJson()
    {
        return _sourceNameInStyleJson;
    }

    public void setSourceNameInStyleJson(String sourceNameInStyleJson)
    {
        _sourceNameInStyleJson = sourceNameInStyleJson;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
    {
        this._url = url;
    }

    public int getMode()
    {
        return _mode;
    }

    public void setMode(int mode)
    {
        this._mode = mode;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public void setLatitude(double latitude)
    {
        this._latitude = latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public void setLongitude(double longitude)
    {
        this._longitude = longitude;
    }

    public double getZoom()
    {
        return _zoom;
    }

    public void setZoom(double zoom)
    {
        this._zoom = zoom;
    }

    public double getDirection()
    {
        return _direction;
    }

    public void setDirection(double direction)
    {
        this._direction = direction;
    }

    /**
     * Private, so the style changes only through parsing or the country default factory.
     */
    private void setStyleUrl(String styleUrl) { _styleUrl = styleUrl; }
    private String getStyleUrl() { return _styleUrl; }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // Example output with mode 1 and latitude 10.5: <pers_state  sk="..." sn="..." md="1"
        // lat="10.5" ... ><url><![CDATA[...]]></url></pers_state>, with a double space after the
        // tag name because each attribute starts with its own space.
        sb.append("<pers_state ");
        sb.append(" "+SOURCEKEY_KEY+"=\""+_sourceKey+"\"");
        sb.append(" "+SOURCENAMEINJSON_KEY+"=\""+_sourceNameInStyleJson+"\"");
        sb.append(" "+MODE_KEY+"=\""+_mode+"\"");
        sb.append(" "+LATITUDE_KEY+"=\""+_latitude+"\"");
        sb.append(" "+LONGITUDE_KEY+"=\""+_longitude+"\"");
        sb.append(" "+ZOOM_KEY+"=\""+_zoom+"\"");
        sb.append(" "+DIRECTION_KEY+"=\""+_direction+"\"");
        sb.append(" >");

        // Now the URL
        sb.append("<"+URL_KEY+"><![CDATA["+_url+"]]></"+URL_KEY+">");

        // And the style url if it is set and is not the default style.
        if((_styleUrl != null) && (_styleUrl.equals(DEFAULT_STYLE_URL) == false))
        {
            // Leaving out the default style keeps the usual case short. On parse, a missing style
            // element leaves the constructor's default in place, so the state round-trips.
            sb.append("<"+STYLE_URL_KEY+"><![CDATA["+_styleUrl+"]]></"+STYLE_URL_KEY+">");
        }

        sb.append("</pers_state>");

        return sb.toString();
    }

    /**
     * Overwrites each field only when its attribute or element is present and parses, so missing
     * or malformed values keep the current ones. A null string does nothing. Any failure while
     * building the parser or parsing is swallowed, and fields assigned before the failure keep
     * their new values.
     */
    public void parseFromString(String xml)
    {
        if(xml != null)
        {
            try
            {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPEs and entity expansion in the stored state.
                try
                {
                    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch(Exception exc) {}
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                // The string is passed as UTF-8 bytes; XML with no encoding declaration is read as
                // UTF-8 by default, so the two agree.
                ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                Document doc = docBuilder.parse(bais);

                Element topParent = doc.getDocumentElement();
                topParent.normalize();

                // DOM getAttribute returns an empty string for a missing attribute, so the empty
                // checks below are what detect an absent field.
                String newSourceKey = topParent.getAttribute(SOURCEKEY_KEY);
                String sourceInJson = topParent.getAttribute(SOURCENAMEINJSON_KEY);
                String modeStr = topParent.getAttribute(MODE_KEY);
                String latStr = topParent.getAttribute(LATITUDE_KEY);
                String lonStr = topParent.getAttribute(LONGITUDE_KEY);
                String zoomStr = topParent.getAttribute(ZOOM_KEY);
                String dirStr = topParent.getAttribute(DIRECTION_KEY);


                if(newSourceKey != null && !newSourceKey.equals(""))
                {
                    setSourceKey(newSourceKey);
                }
                if(sourceInJson != null && !sourceInJson.equals(""))
                {
                    setSourceNameInStyleJson(sourceInJson);
                }

                if(modeStr != null && (!modeStr.equals("")))
                {
                    try
                    {
                        // Radix 10 integer parse; a value such as "2.0" throws, is ignored, and
                        // the mode stays unchanged.
                        int mode = Integer.parseInt(modeStr, 10);
                        setMode(mode);
                    }
                    catch(Exception exc) {}
                }

                if( latStr != null && (!latStr.equals("")) )
                {
                    try
                    {
                        double lat = Double.parseDouble(latStr);
                        setLatitude(lat);
                    }
                    catch(Exception exc) {}
                }

                if(lonStr != null && (!lonStr.equals("")))
                {
                    try
                    {
                        double longitude = Double.parseDouble(lonStr);
                        setLongitude(longitude);
                    }
                    catch(Exception exc) {}
                }

                if(zoomStr != null && (!zoomStr.equals("")))
                {
                    try
                    {
                        double zoom = Double.parseDouble(zoomStr);
                        setZoom(zoom);
                    }
                    catch(Exception exc) {}
                }

                if(dirStr !=  null && !dirStr.equals(""))
                {
                    try
                    {
                        double direction = Double.parseDouble(dirStr);
                        setDirection(direction);
                    }
                    catch(Exception exc) {}
                }

                // Reads the text of the url child through the TrackStorePreferences helper; only a
                // non-null result replaces the URL.
                String url = TrackStorePreferences.getTextFieldOfATag(topParent, URL_KEY);
                if(url != null)
                {
                    setUrl(url);
                }

                String style = TrackStorePreferences.getTextFieldOfATag(topParent, STYLE_URL_KEY);
                if(style != null)
                {
                    setStyleUrl(style);
                }
            }
            catch(Exception ex)
            {
            }
        }
    }


    /**
     * Builds the default map state for the given country, centred on its start position.
     */
    static PersistentMapState DefaultPersistentMapStateForCountry(int countryCode)
    {
        PersistentMapState pms = new PersistentMapState();

        // Source key, source name, tile URL and fetch mode all come from constants on MapView.
        pms.setSourceKey(MapView.MARINE_VECTOR_SOURCE_KEY);
        pms.setSourceNameInStyleJson(MapView.MARINE_VECTOR_SOURCE_NAME);
        pms.setUrl(MapView.NAUTICAL_TILE_JSON_URL);
        pms.setMode(MapView.TILE_FETCH_MODE_FILE_ONLY);

        float[]startCoords = new float[2];
        // The helper fills the two-element array; index 0 is read as longitude and index 1 as
        // latitude.
        BaseMap.getStartLatLonForCountry(countryCode, startCoords);
        float lon = startCoords[0];
        float lat = startCoords[1];
        pms.setLatitude(lat);
        pms.setLongitude(lon);

        // Every country gets the same fixed starting zoom and a direction of 0.0.
        pms.setZoom(5.49);
        pms.setDirection(0.0);
        // Matches the constructor's default, so toString leaves out the style element for this
        // state.
        pms.setStyleUrl(getDefaultStyleUrl());

        return pms;
    }
}
