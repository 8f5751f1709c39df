// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.style.sources;

/** A tiled vector source read from a TileJSON URL; the stand-in keeps its settings and reads no tiles. */
public class VectorSource extends Source {
    private final String _url;
    private String _encrKey, _encrIv;
    private int _tileFetchMode;

    public VectorSource(String id, String url) {
        super(id);
        _url = url;
    }

    public void setEncrKeys(String key, String iv) {
        _encrKey = key;
        _encrIv = iv;
    }

    public void setTileFetchMode(int mode) { _tileFetchMode = mode; }
}
