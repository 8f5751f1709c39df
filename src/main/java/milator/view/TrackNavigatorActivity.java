/*
 * Base screen whose entire content is a TrackListScreenNavigator view. The back key and the
 * action-bar button both step back through the navigator's views, and background work is cancelled
 * on pause and on state save.
 */
package milator.view;

import android.os.Bundle;
import android.view.KeyEvent;

import milator.mbglintf.TrackListScreenNavigator;

public abstract class TrackNavigatorActivity extends ActivityWithBuiltInDialogs {
	public TrackListScreenNavigator _trackNavigator = null;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		_trackNavigator = new TrackListScreenNavigator(this);
		setContentView(_trackNavigator);
	}
	
	/**
	 * An escape consumed by the map view counts as handled. For view types 5 or 7, POI iteration
	 * controls are restored before popping. A pop result of -1 returns false, so the back key
	 * falls through to the default and the action bar button finishes the activity.
	 */
	public boolean gotoPreviousView() {
		if (_trackNavigator.handleEscapeInMapView()) {
			return true;
		}
		int type = _trackNavigator.getCurrentViewType();
		if (type == 5 || type == 7) {
			_trackNavigator.showPoiIterControls();
		}
		
		int viewNameId = _trackNavigator.popCurrentView();
		return (viewNameId != -1);
	}
	
	@Override
    protected boolean actionBarButtonClick() {		
		if (!gotoPreviousView()) {
			finish();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (gotoPreviousView())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// stop all the background threads
		_trackNavigator.cancelBackgroundThreads();
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onPause() {
		_trackNavigator.cancelBackgroundThreads();
		super.onPause();
	}


	@Override
	protected void onResume() {
		_trackNavigator.OnActivityResume();
		super.onResume();
	}

	protected boolean showMapExpiredDialog() {
		return _trackNavigator.displayMapExpiredIfNecessary();
	}
	
	@Override
	protected boolean getPromptForRating() {
		return true;
	}

	
}
