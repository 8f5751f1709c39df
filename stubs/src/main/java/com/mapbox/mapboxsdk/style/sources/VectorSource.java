// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonObject;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;
import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milator.util.EncryptionUtil;

import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * A tiled vector source read from a TileJSON URL. The stand-in draws nothing; it reads the point
 * features of its Mapbox Vector Tiles (decoded by com.wdtinc mapbox-vector-tile) for feature
 * queries, fetching each tile once. A file:// TileJSON that isn't plain JSON is in the app's
 * data-file encoding (milator.util.EncryptionUtil), which stands for the keys of setEncrKeys.
 */
public class VectorSource extends Source {
    private final String _url;
    private String _encrKey, _encrIv;
    private int _tileFetchMode;
    private JSONObject _tileJson;
    private final Map<String, List<Feature>> _tiles = new HashMap<>();

    public VectorSource(String id, String url) {
        super(id);
        _url = url;
    }

    public void setEncrKeys(String key, String iv) {
        _encrKey = key;
        _encrIv = iv;
    }

    public void setTileFetchMode(int mode) { _tileFetchMode = mode; }

    /**
     * The point features of the source layer in the tiles that cover the box of world fractions
     * (0 to 1 from the north-west corner), at the map's zoom held to the TileJSON's zooms.
     */
    public synchronized List<Feature> features(String sourceLayer, double zoom, double x0, double y0, double x1,
                                               double y1) {
        List<Feature> found = new ArrayList<>();
        try {
            if (_tileJson == null) {
                _tileJson = new JSONObject(new String(read(_url), "UTF-8"));
            }
            int z = (int) Math.max(_tileJson.optInt("minzoom", 0), Math.min(_tileJson.optInt("maxzoom", 22), zoom));
            int n = 1 << z;
            for (int x = (int) (x0 * n); x <= (int) (x1 * n) && x < n; x++) {
                for (int y = Math.max(0, (int) (y0 * n)); y <= (int) (y1 * n) && y < n; y++) {
                    found.addAll(tile(sourceLayer, z, (x + n) % n, y));
                }
            }
        } catch (Exception e) { // no TileJSON or tile to be had: nothing is drawn there
        }
        return found;
    }

    private List<Feature> tile(String sourceLayer, int z, int x, int y) throws Exception {
        String url = _tileJson.getJSONArray("tiles").getString(0).replace("{z}", "" + z).replace("{x}", "" + x)
                .replace("{y}", "" + y);
        // Decoded tiles stay in this map for the life of the source and are never dropped, unlike
        // the Mapbox tile cache, which evicts tiles.
        List<Feature> features = _tiles.get(url + " " + sourceLayer);
        if (features == null) {
            features = new ArrayList<>();
            JtsLayer layer = MvtReader.loadMvt(new ByteArrayInputStream(read(url)), new GeometryFactory(),
                    new TagKeyValueMapConverter()).getLayer(sourceLayer);
            for (Geometry g : layer != null ? layer.getGeometries() : new ArrayList<Geometry>()) {
                // Only point geometries become features in this stub, while a Mapbox feature query
                // also returns lines and polygons.
                if (g instanceof org.locationtech.jts.geom.Point) {
                    Coordinate c = g.getCoordinate();
                    double wx = (x + c.x / layer.getExtent()) / (1 << z), wy = (y + c.y / layer.getExtent()) / (1 << z);
                    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
                    JsonObject properties = new JsonObject();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) g.getUserData()).entrySet()) {
                        if (e.getValue() instanceof Number) {
                            properties.addProperty((String) e.getKey(), (Number) e.getValue());
                        } else {
                            properties.addProperty((String) e.getKey(), String.valueOf(e.getValue()));
                        }
                    }
                    features.add(Feature.fromGeometry(
                            Point.fromCoordinates(Position.fromCoordinates(wx * 360 - 180, lat)), properties));
                }
            }
            _tiles.put(url + " " + sourceLayer, features);
        }
        return features;
    }

    private static byte[] read(String url) throws Exception {
        if (url.startsWith("file://")) {
            byte[] data = Files.readAllBytes(new File(url.substring("file://".length())).toPath());
            if (data.length > 0 && data[0] != '{') {
                EncryptionUtil.encrdecrinplace(data);
            }
            return data;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
