/*
 * Callbacks for bitmaps loaded from files, plus a separate notice that loading has finished.
 */
package milator.map;

import android.graphics.Bitmap;

/**
 * Receives the bitmaps BitmapFromFile loads.
 */
public interface BitmapFromFileListener {
	public void bitmapLoaded(Bitmap loadedBitmap, String bitmapUrl, boolean waspreFetched, String mapDirectory);
	public void allBitmapsLoaded();
}
