/*
 * Android bitmap helpers used for map drawing. They load images from assets, draw small legend
 * icons (a line, a filled square with an optional inner icon, a circle), and merge tiles: a
 * lower-zoom tile is cut to the quarter a tile needs, or a bitmap is laid over a PNG already on
 * disk. Each helper draws into a new ARGB_8888 bitmap, and none of them changes the bitmaps it is
 * given.
 */
package milator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap helpers: asset images, small legend icons, and tile compositing.
 */
public class BitmapUtil {

    /** The image at path in the app's assets, or null when it can't be read. */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        // The stream is closed by try-with-resources even when decoding fails. An image that can't
        // be decoded returns null from decodeStream.
        try (InputStream is = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        }
    }

    /** A width x height icon of a horizontal line (dashed when dashed is set) on backgroundColor. */
    public static Bitmap imageForLine(int backgroundColor, int width, int height, int lineColor, float lineWidth,
                                      boolean dashed, float dashLen, float dashGap) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        // The dash pattern applies only when both lengths are positive. Otherwise a solid line is
        // drawn even though dashed is set.
        if (dashed && dashLen > 0 && dashGap > 0)
            paint.setPathEffect(new DashPathEffect(new float[] {dashLen, dashGap}, 0));
        // The line runs the full width at half the height, so the icon is centered on it
        // vertically.
        canvas.drawLine(0, height / 2f, width, height / 2f, paint);
        return bm;
    }

    /** A width x height icon filled with fillColor (if hasFill), with innerIcon scaled over it. */
    public static Bitmap createImage(int width, int height, boolean hasFill, int fillColor, Bitmap innerIcon) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        if (hasFill)
            canvas.drawColor(fillColor);
        if (innerIcon != null)
            canvas.drawBitmap(innerIcon, null, new Rect(0, 0, width, height), null);
        return bm;
    }

    /** A filled circle with an outline, filling a width x height icon. */
    public static Bitmap imageForCircle(int width, int height, int strokeColor, int fillColor, float strokeWidth) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // A stroke is drawn centered on the circle's edge, so pulling the radius in by the stroke
        // width keeps the outline inside the bitmap. Example: 20x20 with stroke 2 gives radius 8,
        // and the outline reaches out to 9.
        float radius = Math.min(width, height) / 2f - strokeWidth;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // The fill is drawn before the outline, so the outline sits on top of the fill's edge.
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        return bm;
    }

    /** Draws bitmap over the PNG already at path (if any) and saves the result there as PNG. */
    public static void mergeBitmapToFile(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null)
            throw new IOException("Cannot decode image for " + path);
        Bitmap result = bitmap;
        if (new File(path).exists()) {
            // If the file exists but can't be decoded, it is overwritten with the new bitmap
            // alone.
            Bitmap existing = BitmapFactory.decodeFile(path);
            if (existing != null)
                result = compositeBitmaps(existing, bitmap);
        }
        try (FileOutputStream fos = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect. A false return from
            // compress is turned into an IOException.
            if (!result.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new IOException("Cannot write " + path);
        }
    }

    /**
     * Scales bm to twice its size and returns the bm-sized part starting at (x, y) of the scaled
     * image: the quarter of a lower-zoom tile that covers the current tile.
     */
    public static Bitmap scaleTwiceWithCopy(Bitmap bm, int x, int y) {
        int w = bm.getWidth(), h = bm.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // x and y are offsets in the doubled image, so halving them gives the source corner, and
        // the source region is half the size. Example: a 256 tile with x = 256 and y = 256 takes
        // source (128, 128) to (256, 256), the lower-right quarter, scaled up to 256x256. Odd
        // offsets lose their half pixel to integer division.
        canvas.drawBitmap(bm, new Rect(x / 2, y / 2, x / 2 + w / 2, y / 2 + h / 2), new Rect(0, 0, w, h), null);
        return result;
    }

    /** A copy of lower with upper drawn over it. */
    public static Bitmap compositeBitmaps(Bitmap lower, Bitmap upper) {
        // The result takes the lower bitmap's size, and upper is stretched to fill it.
        Bitmap result = Bitmap.createBitmap(lower.getWidth(), lower.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(lower, 0, 0, null);
        canvas.drawBitmap(upper, new Rect(0, 0, upper.getWidth(), upper.getHeight()),
                new Rect(0, 0, lower.getWidth(), lower.getHeight()), null);
        return result;
    }
}
