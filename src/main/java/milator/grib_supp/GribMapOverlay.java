/*
 * Shows one weather forecast type as a Mapbox overlay, built from arrow images, a vector source
 * read from a locally stored tileset Json file, and a set of style layers. The constructor uploads
 * the arrow images. Each call to addPredictionsForThetaColumn then removes the previous layers and
 * source and rebuilds them for the given fields: symbol layers per wind range, or two symbol
 * layers split at a comfort threshold for waves and pptg types, optionally preceded by a
 * line-pattern layer. Every added layer id is recorded in _windStyleLayers, which removal and
 * layerIdsToSearch both read. Around a style reset, layers, source and images are removed, and on
 * resume only the images come back, so addPredictionsForThetaColumn must be called again to
 * restore the overlay.
 */
package milator.grib_supp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Filter;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import java.util.Vector;

import milator.mbglintf.GetIconPaths;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.BitmapUtil;
import milator.util.IntPair;
import milator.util.MapConsts;

//
// A class to contain the GRIB prediction - atmp, wind, pptg, waves
// and their style layer/sources.
//
class GribMapOverlay {
  /**
   * Number of wind arrow images uploaded and removed, ids _0 through _14; addWindStyleLayers picks
   * one image per wind range index.
   */
  static int NUMBER_OF_LAYERS = 15;

  private TrackListScreenNavigator _trackNavigator;
  private int                      _forecastType;
  private MapboxMap                _mapboxMap;
  /**
   * Non-null only after addWindSource; removeExistingSource uses it to tell whether this object
   * has a source on the map.
   */
  private VectorSource             _currSource;
  /**
   * Ids of every layer this object added, including the line-pattern layer, in the order they were
   * added.
   */
  private Vector                   _windStyleLayers = null;
  /**
   * Array reused across calls to layerIdsToSearch.
   */
  private String[]                 _layeridnames = null;

  GribMapOverlay(TrackListScreenNavigator nr, int forecastType)
  {
    _trackNavigator = nr;
    _forecastType = forecastType;
    _mapboxMap = nr.getMapboxMap();
    _currSource = null;

    // Images are uploaded first because the symbol layers refer to them by image id.
    uploadWindImages();
  }

  // One arrow image is uploaded per wind range (blc_windarrow_0 ... blc_windarrow_14),
  // while waves use a single arrow image
  //
  private static final String WIND_ARROW_IMAGE_ID = "blc_windarrow";
  private static final String WAVE_ARROW_IMAGE_ID = "blc_wavearrow";

  /**
   * Example: a wind overlay with idx 3 gives "blc_windarrow_3", a wave overlay with idx 0 gives
   * "blc_wavearrow_0", and any other type gives an empty id.
   */
  static String getImageIdForLayer(int idx, int forecastType)
  {
    String imageIdForLayer;
    if (MapConsts.WeatherForecastConsts.isWindMapOverlay(forecastType))
      imageIdForLayer = WIND_ARROW_IMAGE_ID + "_" + String.valueOf(idx);
    else if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(forecastType))
      imageIdForLayer = WAVE_ARROW_IMAGE_ID + "_" + String.valueOf(idx);
    else
      imageIdForLayer = "";

    return imageIdForLayer;
  }

  private void uploadWindImages()
  {
    Context cx = _trackNavigator.getContext();

    // n stays 0 for types that are neither wind nor wave, so those overlays upload no images.
    int n = 0;
    if (MapConsts.WeatherForecastConsts.isWindMapOverlay(_forecastType))
      n = NUMBER_OF_LAYERS;
    else if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(_forecastType))
      n = 1;

    for (int i=0; i<n; i++) {
      float iconDensity = 0;
      Bitmap icon = null;
      String imageIdForLayer = "";

      if (MapConsts.WeatherForecastConsts.isWindMapOverlay(_forecastType)) {
        iconDensity = GetIconPaths.get_gribwind_icon_density();
        String iconPath = GetIconPaths.get_gribwind_icon_path(i);
        icon = BitmapUtil.getBitmapFromAsset(cx, iconPath);
        imageIdForLayer = getImageIdForLayer(i, _forecastType);
      }
      else if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(_forecastType)) {
        iconDensity = GetIconPaths.get_gribwave_icon_density();
        String iconPath = GetIconPaths.get_gribwave_icon_path(i);
        icon = BitmapUtil.getBitmapFromAsset(cx, iconPath);
        imageIdForLayer = getImageIdForLayer(i, _forecastType);
      }

      // Only reached for wind or wave types, so the id is never the empty string here.
      _mapboxMap.addImageWithDensity(imageIdForLayer, icon, iconDensity);
    }
  }

  private String getSourceIdentifier()
  {
    // The symbol layers look up their source by this same name, which keeps them attached to the
    // source added here.
    return MapConsts.WeatherForecastConsts.getSourceNameForForecastType(_forecastType);
  }

  private static final String s_encrKeyWindSource = "ENCRYPTION_KEY_PLACEHOLDER";
  private static final String s_encrWindJson = "ENCRYPTION_IV_PLACEHOLDER";

  private void addWindSource()
  {
    // Weather forecast tilesets are read from the locally stored tileset Json
    String localUrl = "file://" +
      TrackStorePreferences.getInstance().getGribTilesetJsonFilePath(_forecastType);

    String sourceIdentifier = getSourceIdentifier();
    VectorSource s = new VectorSource(sourceIdentifier, localUrl);
    s.setTileFetchMode(MapView.TILE_FETCH_MODE_HYBRID);
    s.setEncrKeys(s_encrKeyWindSource, s_encrWindJson);
    _mapboxMap.addSource(s);
    // Recorded so that removeExistingSource knows there is a source to remove.
    _currSource = s;
  }

  private void removeWindImages()
  {
    int n = 0;
    if (MapConsts.WeatherForecastConsts.isWindMapOverlay(_forecastType))
      n = NUMBER_OF_LAYERS;
    else if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(_forecastType))
      n = 1;

    for (int i=0; i<n; i++) {
      String imageIdForLayer = getImageIdForLayer(i, _forecastType);
      _mapboxMap.removeImage(imageIdForLayer);
    }
  }

  private void removeExistingSource()
  {
    String sourceIdentifier = getSourceIdentifier();

    // Removal goes by the shared identifier, but only if this object added a source; otherwise the
    // map is left alone.
    if (_currSource != null)
      _mapboxMap.removeSource(sourceIdentifier);
    _currSource = null;
  }

  private void removeExistingSourceAndImages()
  {
    removeExistingSource();
    removeWindImages();
  }

  private void addWindStyleLayers(String rotThetaField, String valueField)
  {
    // Each element is an IntPair whose first and second are the lower and upper bounds of one
    // range, both scaled by 100, matching the value field.
    Vector windranges    = WindRanges.getWindRangesMetersPersecX100();
    int    numwindranges = windranges.size();

    // The Vector is cleared rather than replaced, so ids from an earlier build do not linger and
    // get removed twice.
    if (_windStyleLayers == null)
      _windStyleLayers = new Vector(numwindranges);
    else
      _windStyleLayers.removeAllElements();

    TrackStorePreferences prefs = TrackStorePreferences.getInstance();

    // When shading is on, the line-pattern layer is added before the symbol layers, so it goes in
    // beneath them and its id comes first in _windStyleLayers.
    boolean shadingDisabled = prefs.getDisableWeatherShading();
    if (!shadingDisabled) {
      String gribimgid = "blc_windpred";
      addHeatmapForWeatherForecast(valueField, gribimgid);
    }

    for (int i=0; i<numwindranges; i++)
    {
      IntPair r1 = (IntPair) windranges.elementAt(i);

      // Layer ids are the forecast type's style layer id plus the range index, for example
      // "<id>_0", so each range gets a distinct id.
      String layerId = MapConsts.WeatherForecastConsts.getStyleLayerIdForForecastType(_forecastType) + "_" + String.valueOf(i);

      _windStyleLayers.addElement(layerId);
      SymbolLayer layer = new SymbolLayer(layerId,
                                          MapConsts.WeatherForecastConsts.getSourceNameForForecastType(_forecastType));
      layer.setSourceLayer("blc_windpred");

      String windimgid = getImageIdForLayer(i, _forecastType);

      // The "{field}" token form makes the icon angle come from each feature's own value of that
      // field.
      String rotationstr = "{" + rotThetaField + "}";

      layer.setProperties(PropertyFactory.iconImage(windimgid),
                          PropertyFactory.iconPadding(new Float(0.0f)),
                          PropertyFactory.iconAllowOverlap(new Boolean(true)),
                          PropertyFactory.iconIgnorePlacement(new Boolean(true)),
                          PropertyFactory.iconOptional(new Boolean(true)),
                          PropertyFactory.textOptional(new Boolean(true)),
                          PropertyFactory.iconAngle(rotationstr),
                          PropertyFactory.iconRotationAlignment("map"));

      // The last range is open ended and catches every value at or above its lower bound; the
      // others are half-open. Example: a range of 500 to 1000 matches 500 and 999 but not 1000.
      if (i == (numwindranges - 1)) {
        layer.setFilter(Filter.gte(valueField, r1.first));
      }
      else {
        layer.setFilter(Filter.all(Filter.gte(valueField, r1.first),
                                   Filter.lt(valueField, r1.second)));
      }

      _mapboxMap.addLayer(layer);
    }
  }

  private void addWaveStyleLayers(String rotPeriodField, String valueField)
  {
    // Two layers split on the comfortable wave height: layer 0 holds values at or below it with a
    // black halo, layer 1 values above it with a red halo.
    final int numlayers = 2;

    if (_windStyleLayers == null)
      _windStyleLayers = new Vector(numlayers);
    else
      _windStyleLayers.removeAllElements();

    TrackStorePreferences prefs = TrackStorePreferences.getInstance();

    boolean shadingDisabled = prefs.getDisableWeatherShading();
    if (!shadingDisabled) {
      String gribimgid = "blc_windpred";
      addHeatmapForWeatherForecast(valueField, gribimgid);
    }

    // The threshold is in metres times 100 and is compared directly with valueField, so that field
    // must use the same scale.
    int comfWaveHeightM_X100 = prefs.getComfWaveHeightX100();

    for (int i=0; i<numlayers; i++)
    {
      String layerId = MapConsts.WeatherForecastConsts.getStyleLayerIdForForecastType(_forecastType) + "_" + String.valueOf(i);

      _windStyleLayers.addElement(layerId);
      SymbolLayer layer = new SymbolLayer(layerId,
                                          MapConsts.WeatherForecastConsts.getSourceNameForForecastType(_forecastType));
      layer.setSourceLayer("blc_windpred");

      // Each label is the feature's value followed by "I".
      String textFormat = "{" + valueField + "}" + "I";

      layer.setProperties(PropertyFactory.textOptional(new Boolean(false)),
                          PropertyFactory.textFormat(textFormat),
                          PropertyFactory.textAllowOverlap(new Boolean(false)),
                          PropertyFactory.textIgnorePlacement(new Boolean(false)),
                          PropertyFactory.disableIntlVertChar(new Boolean(true)),
                          PropertyFactory.textHaloWidth(new Float(1.0f)),
                          PropertyFactory.textColor(Color.WHITE),
                          PropertyFactory.textFont(new String[]{"osb"}),
                          PropertyFactory.textSize(new Float(12.0f)));

      if (i == 0) {
        layer.setFilter(Filter.all(Filter.has(valueField), Filter.lte(valueField, comfWaveHeightM_X100)));
        layer.setProperties(PropertyFactory.textHaloColor(Color.BLACK));
      }
      else if (i == 1) {
        layer.setFilter(Filter.all(Filter.has(valueField), Filter.gt(valueField, comfWaveHeightM_X100)));
        layer.setProperties(PropertyFactory.textHaloColor(Color.RED));
      }

      // Both wave layers use image index 0, the only wave image that uploadWindImages adds.
      String windimgid = getImageIdForLayer(0, _forecastType);

      String periodrotationstr = "{" + rotPeriodField + "}";
      layer.setProperties(PropertyFactory.iconImage(windimgid),
                          PropertyFactory.iconPadding(new Float(0.0f)),
                          PropertyFactory.iconAllowOverlap(new Boolean(false)),
                          PropertyFactory.iconIgnorePlacement(new Boolean(false)),
                          PropertyFactory.iconOptional(new Boolean(false)),
                          PropertyFactory.iconAngle(periodrotationstr),
                          PropertyFactory.iconRotationAlignment("map"));

      _mapboxMap.addLayer(layer);
    }
  }

  private void addHeatmapForWeatherForecast(String valueField, String gribimgid)
  {
    String suffix = MapConsts.WeatherForecastConsts.getSuffixForHeatMapLayer(_forecastType);
    // The forecast type's suffix makes this id differ between overlays of different types.
    String layerId = "__ihmap__please_test_me" + suffix;

    _windStyleLayers.addElement(layerId);

    LineLayer layer = new LineLayer(layerId, getSourceIdentifier());
    layer.setSourceLayer(gribimgid);

    // The pattern image name comes from each feature's value, so those values must match names of
    // images on the map.
    String linePattern = "{" + valueField + "}";

    layer.setProperties(PropertyFactory.linePattern(linePattern));

    _mapboxMap.addLayer(layer);
  }

  private void addPptgStyleLayers(String valueField)
  {
    final int numlayers = 2;

    if (_windStyleLayers == null)
      _windStyleLayers = new Vector(numlayers);
    else
      _windStyleLayers.removeAllElements();

    TrackStorePreferences prefs = TrackStorePreferences.getInstance();

    boolean shadingDisabled = prefs.getDisableWeatherShading();
    if (!shadingDisabled) {
      String gribimgid = "blc_windpred";
      addHeatmapForWeatherForecast(valueField, gribimgid);
    }

    // Threshold scaled by 100, fetched per forecast type and compared directly with valueField.
    int comfValueX100 = prefs.getComfortableValueX100(_forecastType);

    for (int i=0; i<numlayers; i++)
    {
      String layerId = MapConsts.WeatherForecastConsts.getStyleLayerIdForForecastType(_forecastType) + "_" + String.valueOf(i);

      _windStyleLayers.addElement(layerId);
      SymbolLayer layer = new SymbolLayer(layerId,
                                          MapConsts.WeatherForecastConsts.getSourceNameForForecastType(_forecastType));
      layer.setSourceLayer("blc_windpred");

      String textFormat = "{" + valueField + "}" ;

      // The label gets a type letter: P for pressure, T for atmp, S for type 5 and M for type 2;
      // other types show the bare value.
      if (MapConsts.WeatherForecastConsts.isPresMapOverlay(_forecastType))
        textFormat = "{" + valueField + "}" + "P";
      else if (MapConsts.WeatherForecastConsts.isAtmpMapOverlay(_forecastType))
        textFormat = "{" + valueField + "}" + "T";
      else if (_forecastType == 5)
        textFormat = "{" + valueField + "}" + "S";
      else if (_forecastType == 2)
        textFormat = "{" + valueField + "}" + "M";

      layer.setProperties(PropertyFactory.textOptional(new Boolean(true)),
                          PropertyFactory.textFormat(textFormat),
                          PropertyFactory.textAllowOverlap(new Boolean(false)),
                          PropertyFactory.textIgnorePlacement(new Boolean(false)),
                          PropertyFactory.disableIntlVertChar(new Boolean(true)),
                          PropertyFactory.textHaloWidth(new Float(1.0f)),
                          PropertyFactory.textColor(Color.WHITE),
                          PropertyFactory.textFont(new String[]{"osb"}),
                          PropertyFactory.textSize(new Float(12.0f)));

      if (i == 0) {

        // Pressure reverses the split. Example with a threshold of 2500: a value of 2500 lands in
        // layer 0 for every type, while 2400 lands in layer 0 for non-pressure types and in layer
        // 1 (red halo) for pressure.
        if (!MapConsts.WeatherForecastConsts.isPresMapOverlay(_forecastType))
          layer.setFilter(Filter.all(Filter.has(valueField), Filter.lte(valueField, comfValueX100)));
        else
          layer.setFilter(Filter.all(Filter.has(valueField), Filter.gte(valueField, comfValueX100)));

        layer.setProperties(PropertyFactory.textHaloColor(Color.BLACK));
      }
      else if (i == 1) {

        if (!MapConsts.WeatherForecastConsts.isPresMapOverlay(_forecastType))
          layer.setFilter(Filter.all(Filter.has(valueField), Filter.gt(valueField, comfValueX100)));
        else
          layer.setFilter(Filter.all(Filter.has(valueField), Filter.lt(valueField, comfValueX100)));

        layer.setProperties(PropertyFactory.textHaloColor(Color.RED));
      }

      _mapboxMap.addLayer(layer);
    }
  }

  private void removeExistingLayers()
  {
    // Null until one of the add*StyleLayers methods has run, in which case there is nothing to
    // remove.
    if (null != _windStyleLayers) {
      int    numLayers = _windStyleLayers.size();

      for (int i=0; i<numLayers; i++) {
        String layerid = (String) _windStyleLayers.elementAt(i);
        _mapboxMap.removeLayer(layerid);
      }

      // Cleared so that later removals skip these ids and layerIdsToSearch returns an empty array.
      _windStyleLayers.removeAllElements();
    }
  }

  /**
   * rotThetaField is the icon rotation field for wind, the period rotation field for waves, and
   * unused for pptg types.
   */
  void addPredictionsForThetaColumn(String rotThetaField, String valueField)
  {
    // Remove the existing layers and source, then add everything again for the given column
    removeExistingLayers();
    // Layers are removed before the source they read from, and the source before re-adding it, so
    // the same ids can be added again.
    removeExistingSource();

    addWindSource();

    // A type that is neither wind, wave nor pptg gets only the source, with no layers.
    if (MapConsts.WeatherForecastConsts.isWindMapOverlay(_forecastType))
      addWindStyleLayers(rotThetaField, valueField);
    else if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(_forecastType))
      addWaveStyleLayers(rotThetaField, valueField);
    else if (MapConsts.WeatherForecastConsts.isPptgMapOverlay(_forecastType))
      addPptgStyleLayers(valueField);
  }

  // Called when a map switch is done
  //
  // The layers, the source and the images are all removed
  void mapViewPausedForStyleReset()
  {
    // Layers are removed before the source and images they use.
    removeExistingLayers();
    removeExistingSourceAndImages();
  }

  // Called when a map switch is done
  //
  // The sources and layers will be added later, just the images need to be added
  void mapViewResumedAfterStyleReset()
  {
    // Sources and layers are not restored here; addPredictionsForThetaColumn has to be called
    // again afterwards.
    uploadWindImages();
  }

  void deallocObject()
  {
    // Same teardown as for a style reset; no images are uploaded again afterwards.
    removeExistingLayers();
    removeExistingSourceAndImages();
  }

  String[] layerIdsToSearch()
  {
    // Returns null if no layers were ever added, and a zero-length array after a removal.
    if (_windStyleLayers != null) {
      int nlayers = _windStyleLayers.size();

      // Allocate exactly as many elements as the current number of layers
      if ((_layeridnames == null) || (_layeridnames.length != nlayers)) {
        // Reallocated only when the count changes, and the same array is returned every time, so a
        // caller holding it sees later overwrites.
        _layeridnames = new String[nlayers];
      }

      for (int i=0; i<nlayers; i++) {
        String layerid = (String) _windStyleLayers.elementAt(i);
        _layeridnames[i] = layerid;
      }

      return _layeridnames;
    }
    else
      return null;
  }
}
