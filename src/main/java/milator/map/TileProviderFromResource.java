/*
 * Looks up map tiles among the app's bundled drawable resources, with a shared bitmap cache in
 * front of the lookup. fetchTile builds a resource name from its arguments and checks BitmapCache
 * first. Only on a cache miss does it resolve and decode the drawable, then stores the result in
 * the cache. The other TileProvider methods are fixed answers or do nothing, since there is no
 * load queue or listener to manage.
 */
package milator.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.globalarea.TileIntervals;

public class TileProviderFromResource 
implements TileProvider {
    
    /**
     * Resource names are resolved against this fixed package, not against the package of the
     * Context passed in.
     */
    private static final String MAIN_PACKAGE_NAME = "com.example.android.helloactivity";
    
    Resources _resources;
    
    public TileProviderFromResource(Context context) {
        _resources = context.getResources();
    }
    
    public Bitmap fetchTile(int width, int height, int col, boolean quickCheckOnly) {
        //The local filenames have a format: 
        // a_x_y_zoom.png
        
        StringBuilder sb = new StringBuilder();
        sb.append("a");
        sb.append("_");
        // The name is built as "a_" followed by col, height and width in that order, so the
        // arguments 3, 256, 512 give "a_3_512_256".
        sb.append(col);
        sb.append("_");
        sb.append(height);
        sb.append("_");
        sb.append(width);
        String tilename = sb.toString();
        // The cache is a process-wide singleton keyed by the tile name, so every provider that
        // builds the same name shares one bitmap.
        BitmapCache cache = BitmapCache.getInstance();
        Bitmap bmap = cache.getBitmap(tilename);
        if (bmap == null) {
            // Only look the resource up when the tile is not cached
            int resId = _resources.getIdentifier(tilename, "drawable", MAIN_PACKAGE_NAME);
            // getIdentifier returns 0 when no drawable has that name, and the method then returns
            // null.
            if (resId != 0) {
                bmap = BitmapFactory.decodeResource(_resources, resId);
                // Only successful decodes are cached, so a missing or undecodable tile is looked
                // up again on every call.
                if (bmap != null) {
                    cache.addBitmap(tilename, bmap);
                }
            }
        }
        return bmap;        
    }
    
    public boolean isStarted() {
        // There is no background loader to start, so the provider always reports itself as ready.
        return true;
    }
    
    public void setTileIntervals(TileIntervals tileIntervals) {
        //do nothing!
        return;
    }
    
    public void purgeLoadQueue() {
        //do nothing!
        return;
    }

    public boolean isCenterTileAvailableAtLowerZoom(MapDrawContext context) {
        return false;
    }
    
    public Bitmap getMylocationBitmap() {
        return null;
    }
    
    //do nothing
    public void setTileProviderListener(TileProviderListener listener) {
    }
    
}
