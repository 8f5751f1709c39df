/*
 * Shows the map centre's latitude and longitude, formatted by the stored preferences, in a text
 * view of the map layout, and is redrawn as an overlay layer. It handles no taps and has nothing
 * to clear.
 */
package milator.view;

import android.widget.TextView;

import milator.grid.WGS84Position;
import milator.map.MapDrawContext;
import milator.mbglintf.MapViewLayout;
import milator.storage.TrackStorePreferences;

public class LatLonLayer implements OverlayLayer
{

  private TextView  _latLonTextView;
  private String    _stringDrawn;

  public LatLonLayer(MapViewLayout containerLayout)
  {
    _latLonTextView = containerLayout.getLatLonView();
    _stringDrawn = "";
  }

  public void drawLayer(MapDrawContext mapCtx)
  {
    WGS84Position wgsCenter = mapCtx.getMapCenter().getAsWGS84Position();
    // Holds the centre longitude, while displayHeight below holds the latitude; both are narrowed
    // to float before formatting.
    float displayWidth = (float) wgsCenter.longitude;
    float displayHeight = (float) wgsCenter.latitude;
    TrackStorePreferences tsp = TrackStorePreferences.getInstance();
    String latStr = tsp.getLatitude(displayHeight);
    String lonStr = tsp.getLongitude(displayWidth);
    StringBuilder sb = new StringBuilder();
    sb.append(latStr).append(',').append(lonStr);
    String str = sb.toString();
    // The text is set only when it has changed, so a redraw at the same centre leaves the view
    // untouched.
    if (!(_stringDrawn.equals(str)))
    {
      _latLonTextView.setText(str);
      _stringDrawn = str;
    }
  }

  public void clear()
  {
  }

  public boolean handleTap(MapDrawContext ctx, int tapX, int tapY)
  {
    return false;
  }

  public void showLatLonLayer(MapViewLayout mvl, boolean gravity)
  {

    // Make sure we are on the map.
    if (!mvl.containsOverlayLayer(this))
    {
      // Adding only when the layer is absent keeps it from being registered twice.
      mvl.addOverlayLayer(this);
    }

    // True shows the text view and false removes it from the layout; the layer stays registered
    // either way.
    if (gravity)
    {
      _latLonTextView.setVisibility(android.view.View.VISIBLE);
    }
    else
    {
      _latLonTextView.setVisibility(android.view.View.GONE);
    }

    mvl.redrawLayer(this);
  }
}
