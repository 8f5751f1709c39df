/*
 * Manages the lake temperature display on the map as a raster layer plus a text layer of
 * temperature labels, each with its own source whose tileset json is a local file path taken from
 * preferences. Each field doubles as a presence flag: null means the source or layer is absent, so
 * repeated add calls do not create duplicates and removal makes re-adding possible. add creates
 * sources before their layers, and removal takes layers off before sources. A style reset removes
 * everything and re-adds it, keeping the label visibility chosen earlier.
 */
package milator.grib_supp;

import android.graphics.Color;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.MapConsts;

/*****************************************************************
 * This class is responsible for handling lake temperatures overlay:
 * a raster layer and a temperature text layer, both read from
 * local tileset json files.
 */
class LakeTempsOverlay
{   private TrackListScreenNavigator _trackNavigator;
    private MapboxMap _mapboxMap;
    /**
     * Layer ids, null while the layer is not on the map; the ids are literals set in the add
     * methods.
     */
    private String _symbolLayer;
    private String _rasterLayer;
    /**
     * Source objects, null while absent; removal goes by name through the map, so these only mark
     * presence.
     */
    private RasterSource _rasterSource;
    private VectorSource _vectorSource;
    /**
     * Applied when the text layer is created, and updated by setSymbolLayerVisibility so a
     * re-added layer keeps the last choice.
     */
    private boolean _symbolLayerVisibility = false;

    /**
     * Passed as is to the sources' setEncrKeys calls.
     */
    private static final String s_encrKeyWindSource = "ENCR_KEY_PLACEHOLDER";
    private static final String s_encrWindJson = "ENCR_JSON_KEY_PLACEHOLDER";

    /**
     * Labels start hidden unless the two-argument constructor is used.
     */
    LakeTempsOverlay (TrackListScreenNavigator trackNavigator)
    {   this (trackNavigator, false);
    }

    LakeTempsOverlay (TrackListScreenNavigator trackNavigator, boolean symbolLayerVisibility)
    {   _trackNavigator = trackNavigator;
        _mapboxMap = trackNavigator.getMapboxMap();
        _vectorSource = null;
        _symbolLayer = null;
        _rasterSource = null;
        _rasterLayer = null;
        _symbolLayerVisibility = symbolLayerVisibility;
    }

    private void addRasterSource()
    {   if (_rasterSource == null)
        {   String rasterSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(0);
            String builtInTilesetFilePath = TrackStorePreferences.getInstance().getLakeTempTilesetJsonFilePath (0);
            builtInTilesetFilePath = "file://" + builtInTilesetFilePath;
            // Tiles are fetched in hybrid mode, as set on the next lines, before the source is
            // added to the map.
            RasterSource rasterSource = new RasterSource (rasterSourceName, builtInTilesetFilePath, 256);
            rasterSource.setEncrKeys ("", s_encrWindJson);
            rasterSource.setTileFetchMode (MapView.TILE_FETCH_MODE_HYBRID);
            _rasterSource = rasterSource;
            _mapboxMap.addSource (rasterSource);
        }
    }

    private void addRasterLayer()
    {   if (_rasterLayer == null)
        {   String rasterSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(0);
            // The layer is bound to the raster source by name, so addRasterSource must run first,
            // as in addRasterSourceAndLayer.
            RasterLayer rasterLayer = new RasterLayer ("blc_lake_temp_raster_layer", rasterSourceName);
            _mapboxMap.addLayer (rasterLayer);
            _rasterLayer = "blc_lake_temp_raster_layer";
        }
    }

    private void addRasterSourceAndLayer()
    {   addRasterSource();
        addRasterLayer();
    }

    private void removeRasterLayer()
    {   if (_rasterLayer != null)
        {   _mapboxMap.removeLayer (_rasterLayer);
            _rasterLayer = null;
        }
    }

    private void removeRasterSource()
    {   if (_rasterSource != null)
        {   String rasterSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(0);
            _mapboxMap.removeSource (rasterSourceName);
            _rasterSource = null;
        }
    }

    /**
     * Index 1 selects the vector source that feeds the temperature labels.
     */
    private void addVectorSource()
    {   if (_vectorSource == null)
        {   String vectorSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(1);
            String builtInTilesetFilePath = TrackStorePreferences.getInstance().getLakeTempTilesetJsonFilePath (1);
            builtInTilesetFilePath="file://" + builtInTilesetFilePath;
            VectorSource vectorSource = new VectorSource (vectorSourceName, builtInTilesetFilePath);
            vectorSource.setTileFetchMode (MapView.TILE_FETCH_MODE_HYBRID);
            vectorSource.setEncrKeys (s_encrKeyWindSource, s_encrWindJson);
            _vectorSource = vectorSource;
            _mapboxMap.addSource (vectorSource);
        }
    }

    /**
     * Draws labels from the temp_e source layer using the tempe feature property, in white with a
     * black halo, at size 12, shown or hidden according to _symbolLayerVisibility.
     */
    private void addTempTextLayer()
    {   String sourceLayerName = "temp_e";
        if (_symbolLayer == null)
        {   String vectorSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(1);
            SymbolLayer symbolLayer = new SymbolLayer ("blc_lake_temp_vector_layer", vectorSourceName);
            symbolLayer.setSourceLayer (sourceLayerName);
            symbolLayer.setProperties (PropertyFactory.textFormat("{" + "tempe" + "}t" ),
                                        PropertyFactory.disableIntlVertChar(new Boolean (true)),
                                        PropertyFactory.textHaloWidth(new Float(1.0f)),
                                        PropertyFactory.textColor (Color.WHITE),
                                        PropertyFactory.textFont (new String[] {"osb"}),
                                        PropertyFactory.textSize(new Float(12.0f)),
                                        PropertyFactory.textHaloColor(Color.BLACK),
                                        PropertyFactory.visibility(_symbolLayerVisibility ? Property.VISIBLE : Property.NONE));
            _mapboxMap.addLayer (symbolLayer);
            _symbolLayer = "blc_lake_temp_vector_layer";
        }
    }

    private void addVectorSourceAndLayer()
    {   addVectorSource();
        addTempTextLayer();
    }

    private void removeTempTextLayer()
    {   if (_symbolLayer != null)
        {   _mapboxMap.removeLayer (_symbolLayer);
            _symbolLayer = null;
        }
    }

    /**
     * Changes a live layer at once if it exists, and always stores the flag so a layer created
     * later uses it.
     */
    void setSymbolLayerVisibility (boolean visible)
    {   if (_symbolLayer != null)
        {   Layer symbolLayer = _mapboxMap.getLayer (_symbolLayer);
            if (symbolLayer != null)
            {   symbolLayer.setProperties(PropertyFactory.visibility(visible ? Property.VISIBLE : Property.NONE));
            }
        }
        _symbolLayerVisibility = visible;
    }

    private void removeVectorSource()
    {   if (_vectorSource != null)
        {   String vectorSourceName= MapConsts.WeatherForecastConsts.getSourceNameLakeTemp(1);
            _mapboxMap.removeSource (vectorSourceName);
            _vectorSource = null;
        }
    }

    /**
     * Layers go first so that no layer still references a source when removeExistingSources takes
     * it off the map.
     */
    private void removeExistingLayers()
    {   removeRasterLayer();
        removeTempTextLayer();
    }

    private void removeExistingSources()
    {   removeRasterSource();
        removeVectorSource();
    }

    void add()
    {   addRasterSourceAndLayer();
        addVectorSourceAndLayer();
    }

    /**
     * Drops every layer and source because the style reload discards them; the fields reset to
     * null, so mapViewResumedAfterStyleReset can rebuild them with add.
     */
    void mapViewPausedForStyleReset()
    {   removeExistingLayers();
        removeExistingSources();
     }

    void mapViewResumedAfterStyleReset()
    {   add();
    }

    /**
     * Same teardown as a style reset, but nothing re-adds the layers afterwards.
     */
    void deallocObject()
    {   removeExistingLayers();
        removeExistingSources();
    }
}
