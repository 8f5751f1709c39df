// Stand-in for the map library (com.mapbox.mapboxsdk): only the members this project calls.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Loads marker icons from the app's assets into the map's images, once per asset path and density. */
class MGLUserIconManager {
    private static class Icon {
        final String id;
        final Bitmap bitmap;
        final float density;

        Icon(String id, Bitmap bitmap, float density) {
            this.id = id;
            this.bitmap = bitmap;
            this.density = density;
        }
    }

    private final Map<String, Icon> _icons = new HashMap<>();

    /** The map image id for the asset, or null when the asset can't be read as an image. */
    String addOrGetImageIdFromMapSprite(MapView mapView, String assetPath, float density) {
        String key = assetPath + "@" + density;
        Icon icon = _icons.get(key);
        if (icon == null) {
            Bitmap bitmap = null;
            try (InputStream in = mapView.getContext().getAssets().open(assetPath)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // missing or unreadable asset: no image
            }
            if (bitmap == null) {
                return null;
            }
            icon = new Icon("usericon_" + _icons.size(), bitmap, density);
            _icons.put(key, icon);
        }
        mapView.getMapboxMap().addImageWithDensity(icon.id, icon.bitmap, icon.density);
        return icon.id;
    }

    /** Puts every loaded icon back into the map's images, which a style change empties. */
    void reuploadAllIcons(MapView mapView) {
        for (Icon icon : _icons.values()) {
            mapView.getMapboxMap().addImageWithDensity(icon.id, icon.bitmap, icon.density);
        }
    }

    void clearCachedImageIDs() {
        _icons.clear();
    }
}
