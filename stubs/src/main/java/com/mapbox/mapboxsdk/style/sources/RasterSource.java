// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.sources;

/** A tiled raster source read from a TileJSON URL; the stand-in keeps its settings and reads no tiles. */
public class RasterSource extends Source {
    private final String _url;
    private final int _tileSize;
    private String _encrKey, _encrIv;
    private int _tileFetchMode;

    public RasterSource(String id, String url, int tileSize) {
        super(id);
        _url = url;
        _tileSize = tileSize;
    }

    public void setEncrKeys(String key, String iv) {
        _encrKey = key;
        _encrIv = iv;
    }

    public void setTileFetchMode(int mode) { _tileFetchMode = mode; }
}
