package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.maps.MapView;

import milator.util.MGLMapHelper;
import milator.util.ProjectionUtil;

/**
 * Places a bubble view over the map at a lon-lat position and keeps it there as the map moves.
 */
public class BubbleViewControllerBase extends OverlayViewControllerDefaultImpl {


	/**
	 * Mercator position of the bubble at _zoom; stays -1 until showNewBubbleAt sets it.
	 */
	private int _mercx = -1;
	private int _mercy = -1;

	private int _screenx = -1;
	private int _screeny = -1;

	/**
	 * Shared two-int output buffer for projection calls; each call overwrites it, so results are
	 * copied into fields right away.
	 */
	private int[] _2inttmps = null;


	private int _zoom = -1;

	private MapView _mapView;

	private View _topView;
	private MapViewLayout _mlv;

	private final static int WIDTH_IN_PTS = 240;
	private final static int HEIGHT_IN_PTS = 80;
	// zoom level at which the bubble position is kept in mercator coordinates
	private static int ZOOM_LEVEL_FOR_MERC = 20;


	public static interface BubbleViewTappedListener {
		void bubbleViewTapped();
	}

	public BubbleViewControllerBase(Context context, MapViewLayout mlv,  View topView) {
		init(context, mlv, topView);
	}

	public BubbleViewControllerBase(Context context, MapViewLayout mlv, int topViewResId) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		init(context, mlv, inflater.inflate(topViewResId, null));
	}

	protected void init(Context context, MapViewLayout mlv, View topView) {
		_mlv = mlv;
		_mapView = mlv._mapView;
		_topView = topView;
		_zoom = ZOOM_LEVEL_FOR_MERC;

		_mercx = -1;
		_mercy = -1;
		_screenx = -1;
		_screeny = -1;

		_2inttmps = new int[2];

		// Starts hidden; only showNewBubbleAt makes it visible.
		this.setVisibility(View.GONE);

		//prepare the layout params for adding to the mapview.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);

		// Added once here and removed only by deallocObject.
		mlv.addView(_topView, layoutParams);
	}


	public void deallocObject() {
		_mlv.removeView(_topView);
	}

	public void setVisibility(int vis) {
		_topView.setVisibility(vis);
	}
	public int getVisibility() {
		return _topView.getVisibility();
	}
	public View getTopView() {
		return _topView;
	}


	private void setupScreenCoordinates() {
		_mapView.getScreenCoordinates(_mercx, _mercy, _zoom, _2inttmps);
		_screenx = _2inttmps[0];
		_screeny = _2inttmps[1];
	}

	// Given a WGS84 lon-lat, create a bubble there.
	public void showNewBubbleAt(float lon, float lat) {
		setVisibility(View.VISIBLE);
		// Storing the point as integer mercator at a fixed zoom lets mapViewUpdated recompute
		// screen coordinates after any pan or zoom.
		ProjectionUtil.toMercXYCoords(lat, lon, _zoom, _2inttmps);
		_mercx = _2inttmps[0];
		_mercy = _2inttmps[1];

		setupScreenCoordinates();

		// The next layout places the view at the new _screenx/_screeny.
		_topView.requestLayout();
	}

	private void move() {
		_topView.requestLayout();
	}

	protected void onLayoutBubbleView() {
		int width = MGLMapHelper.PointsToPixels(WIDTH_IN_PTS);
		int height = MGLMapHelper.PointsToPixels(HEIGHT_IN_PTS);

		// bubble is centered horizontally above the point
		int left = _screenx - width/2;
		// The bottom edge sits on the point. If PointsToPixels gives 480 and 160 for a point at
		// (500, 800), the bounds are 260,640 to 740,800.
		int top = _screeny - height;

		_topView.layout(left, top, left + width, top + height);
	}

	// Given a mercator x-y, get a WGS84 lon-lat
	public void getCurrentPositionAsLonLat(float[] pos) {
		ProjectionUtil.toLonLatPosition(_mercx, _mercy, _zoom, pos);
	}

	@Override
	public void reposition_children(boolean changed, int l, int t,
									int r, int b) {
		onLayoutBubbleView();
	}

	@Override
	public void mapViewUpdated() {
		//Screen position gotta get updated.
		setupScreenCoordinates();
		move();
	}

	/**
	 * Hides the bubble on a tap if it is visible.
	 * @return true if the bubble was hidden
	 */
	@Override
	public boolean handleSingleTap(float lon, float lat) {
		// Tap location is ignored; any tap hides a visible bubble.
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public boolean handleLongTouch(float lon, float lat) {
		return false;
	}

};
