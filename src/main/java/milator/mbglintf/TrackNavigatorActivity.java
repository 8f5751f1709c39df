/*
 * Base activity that makes a TrackListScreenNavigator its whole content view and forwards back
 * presses and lifecycle events to it. Back and the action bar button both pop the navigator's view
 * stack. Subclasses supply startOperAfterRequestingPerms.
 */
package milator.mbglintf;

import android.os.Bundle;
import android.view.KeyEvent;

import milator.view.ActivityWithBuiltInDialogs;

abstract public class TrackNavigatorActivity extends ActivityWithBuiltInDialogs {

	
	public TrackListScreenNavigator _trackNavigator;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_trackNavigator = new TrackListScreenNavigator(this);
		setContentView(_trackNavigator);		
	}


	public abstract void startOperAfterRequestingPerms(int oper, Object args);

	protected boolean getPromptForRating() {
		return true;
	}

	/**
	 * True when the navigator popped a view; a result of -1 from popCurrentView means nothing was
	 * popped.
	 */
	public boolean gotoPreviousView() {
		int ret = _trackNavigator.popCurrentView();
		return(ret != -1); 
	}


	/**
	 * Always reports the click as handled, even when there was no view to pop.
	 */
	@Override
	protected boolean actionBarButtonClick() {
		gotoPreviousView();
		return true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when a view was popped; otherwise the default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && gotoPreviousView()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}     	
    }

    @Override
    protected void onPause() {
    	// In each lifecycle method the navigator hook runs before the superclass call.
    	_trackNavigator.cancelBackgroundThreads();
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	_trackNavigator.OnActivityResume();
    	super.onResume();
    }

    @Override
	protected void onStop() {
		_trackNavigator.OnActivityStop();
		super.onStop();
	}

    
    @Override
	protected void onDestroy() {
		_trackNavigator.OnActivityDestroy();
		super.onDestroy();
	}

	protected boolean showMapExpiredDialog() {		
		return _trackNavigator.displayMapExpiredIfNecessary();
	}
}
