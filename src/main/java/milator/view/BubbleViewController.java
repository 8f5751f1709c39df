package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import milator.map.MapDrawContext;
import milator.util.ProjectionUtil;

/**
 * Keeps a bubble view anchored to one map position. The position is stored as Mercator pixel
 * coordinates at _zoom, and the screen point is derived from them at layout time.
 */
public class BubbleViewController {

	//
	// The lon/lat coordinates are translated to MercXYCoords. Translation from
	// MercXYCordinates to screen point also involves the zoom level of the cuurent
	// map draw context. Once translated to the final screen point, the bubble view
	// is appropriately placed on the screen. All these translations allow for displaying
	// the view at the correct position when the user pans around or changes zoom level.
	private int _mercx;
	private int _mercy;
	private int _screenx;
	private int _screeny;
	private int _zoom;
	private int _2inttmps[];
	
	private View _topView;
	Button _bubbleTextButton;
	Button _dismissButton;
	private MyMapView _mapView;
	private BubbleViewTappedListener _listener;
		
	public BubbleViewController(Context context, MyMapView mapView) {
		_mapView = mapView;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _topView = inflater.inflate(R.layout.bubble_poi, null);
        _bubbleTextButton = (Button) _topView.findViewById(R.id.bubbletext);
        _dismissButton = (Button) _topView.findViewById(R.id.dismissbubble);
        _dismissButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
		        setVisibility(View.GONE);
			}
        });
        _zoom = 1;
        // The -1 values mean no position has been set yet. They stay until showNewBubbleAt is
        // called.
        _mercx = _mercy = _screenx = _screeny = -1;
        // This scratch array is shared by the projection and screen conversions. Copy both values
        // out before the next call overwrites them.
        _2inttmps = new int[2];        
        _listener = null;
	}
	
	public void setVisibility(int visibility) {
        _topView.setVisibility(visibility);
	}
	
	public int getVisibility() {
		return _topView.getVisibility();
	}

	public View getTopView() {
		return _topView;
	}

	private void setupScreenCoordinates(MapDrawContext mapDrawContext) {
        //
        // The values or (_screenx, _screeny) and (_mercx, _mercy) relate to each other
        // depending on the zoom level. The current zoom level is used to update (_mercx, _mercy)
        // whenever the zoom level changes. So, the new values are used to derive
        // the screen point which is used for laying out the the bubble view.
        // Any changes in zoom level simply change the screen point wherein at required, the bubble
        // view is laid out.  All data that needs to now be translated to the screen point
        // in order to layout the view is ready and herein computed.
        //
        _mapView.getScreenCoordinates(_mercx, _mercy, _zoom, _2inttmps);
        _screenx = _2inttmps[0];
        _screeny = _2inttmps[1];
	}
	
	public void showNewBubbleAt(MapDrawContext mapDrawContext, float longi, float lati) {

        setVisibility(View.VISIBLE);
        
        _zoom = mapDrawContext.zoomLevel;
        // Latitude comes first in this call, which is the reverse of this method's own parameter
        // order.
        ProjectionUtil.toMercXYCoords(lati, longi, _zoom, _2inttmps);
        _mercx = _2inttmps[0];
        _mercy = _2inttmps[1];

        // The screen point is only derived in onLayoutBubbleView, so a new layout pass is
        // requested.
        _topView.requestLayout();
	}

	public void move() {
		//
		// The translation of the (_merx, _mercy) value to screen point is should be once the zoom
		// level for the current map drawing context is known.
		//
		_topView.requestLayout();
	}
	
	/**
	 * Each zoom step doubles or halves Mercator coordinates, so the stored point is shifted by the
	 * zoom difference. For example, x=1000 at zoom 10 becomes 4000 at zoom 12. Zooming out drops
	 * low bits: 1001 at zoom 10 becomes 500 at zoom 9, and that comes back as 1000.
	 */
	public void changeZoom(int newzoom) {
		if (newzoom != _zoom) {
			int shiftby = (newzoom - _zoom);
			boolean zoomingIn = true;
			if (shiftby < 0) {
				shiftby = -shiftby;
				zoomingIn = false;
			}
			
			if (zoomingIn) {
				_mercx <<= shiftby;
				_mercy <<= shiftby;
			} else {
				_mercx >>= shiftby;
				_mercy >>= shiftby;
			}
			
			_zoom = newzoom;
	        _topView.requestLayout();
		}
	}
	
	/**
	 * The conversion uses the stored _zoom, not mapDrawContext, so changeZoom must already reflect
	 * the map's zoom. The measured size is read, so the view must have been measured first.
	 */
	protected void onLayoutBubbleView(MapDrawContext mapDrawContext) {
		//
		// The values of (_screenx, _screeny) depend upon the zoom level and will hence
		// have to be recomputed whenever the zoom level changes. We do that here.
		//
		setupScreenCoordinates(mapDrawContext);
		
        int width = _topView.getMeasuredWidth();
        int height = _topView.getMeasuredHeight();
        
        //
        // The layout is set up so that the middle point of the bottom edge of the bubble view is at the
        // current screen point. This is translated to the corresponding values of left, top, right, bottom
        // that can be used for laying out the view.
        //
        int left = _screenx - (width / 2);
        int top = _screeny - (height);
		
        _topView.layout(left, top, left + width, top + height);
	}

	public void setText(String text) {
		_bubbleTextButton.setText(text);
	}

	public void setTapListener(BubbleViewTappedListener listener) {
		_listener = listener;
		_bubbleTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so a later setTapListener(null) silences
				// taps.
				if (_listener != null) {
					_listener.bubbleViewTapped();
				}
			}
		});
	}
	
	public static interface BubbleViewTappedListener {
		public void bubbleViewTapped();
	}

	//
	// Get the current position of the bubble within the view
	//
	public void getCurrentPositionAsLonLat(float[] retval) {
        // If no bubble has been shown, this converts the -1 sentinels.
        ProjectionUtil.toLonLatPosition(_mercx, _mercy, _zoom, retval);
	}
}
