/*
 * Serves the location icons by index from a static cache, decoding and scaling each icon on its
 * first request.
 */
package milator.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import milator.storage.DeviceContext;

/**
 * Loads the location icons, downscaled by the device density scale factor,
 * and caches them.
 */ 
class LocationIconUtil
{
  public static final int NUMICONS_AVAILABLE = 4;
  public static final int YELLOW_ICON = 0;
  public static final int RED_ICON = 1;
  public static final int DARKGREEN_ICON = 2;
  public static final int DARKVIOLET_ICON = 3;
  
  /**
   * Created on first use with one slot per icon; a slot stays null until its icon decodes.
   */
  private static Bitmap[]  s_icons;

  public static Bitmap getIconBitmap(Context c, int whichIcon)
  {
  	Bitmap iconBitmap = null;
  	if (s_icons == null)
  	{
  		s_icons = new Bitmap[NUMICONS_AVAILABLE];
  		for (int i = 0; i < NUMICONS_AVAILABLE; i++)
  			s_icons[i] = null;
  	}
  	
  	// An index outside 0 to 3 returns null without touching resources.
  	if ((whichIcon < 0) || (whichIcon >= NUMICONS_AVAILABLE))
	  	return iconBitmap;
  	else
  		iconBitmap = s_icons[whichIcon];
  	
  	if (iconBitmap == null)
  	{
      Resources r = c.getResources();
      switch (whichIcon)
      {
      	default:
      	break;
      	
      	case YELLOW_ICON:
	  	iconBitmap = BitmapFactory.decodeResource(r, R.drawable.yellow_location_icon);
	  	break;
	  	
	  	case RED_ICON:
	  	iconBitmap = BitmapFactory.decodeResource(r, R.drawable.red_location_icon);
	  	break;
	  	
	  	case DARKGREEN_ICON:
	  	iconBitmap = BitmapFactory.decodeResource(r, R.drawable.darkgreen_location_icon);
	  	break;
	  	
	  	case DARKVIOLET_ICON:
	  	iconBitmap = BitmapFactory.decodeResource(r, R.drawable.darkviolet_location_icon);
	  	break;
  	}
  	
  	// A failed decode is not cached, so the next call for that icon tries again.
  	if (iconBitmap != null)
  	{
  		iconBitmap = downscaleBitmapToOrig(iconBitmap);
  		s_icons[whichIcon] = iconBitmap;
  	}
  }
  	
  	return iconBitmap;
  }

  private static Bitmap downscaleBitmapToOrig(Bitmap bitmap)
  {
    try
    {
      float densityScaleFactor = DeviceContext.getDensityScaleFactor();
      // Each side is divided by the density factor and truncated. For example, a 75 by 50 bitmap
      // at factor 1.5 becomes 50 by 33.
      int iwidth = (int)(bitmap.getWidth()/densityScaleFactor);
      int iheight = (int)(bitmap.getHeight()/densityScaleFactor);
      bitmap = Bitmap.createScaledBitmap(bitmap, iwidth, iheight, true);
    }
    catch (Exception e)
    {
    }
    // If scaling throws, the bitmap passed in is returned unscaled.
    return bitmap;
  }
}
