/*
 * Edits the boat draft and the disableRecTrc auto-route option in a custom dialog whose controls
 * start from TrackStorePreferences. execute shows the dialog. Save converts the draft to metres,
 * writes both values to preferences, compares them with the snapshot taken at construction,
 * notifies the listener and closes the dialog. Cancel only closes the dialog.
 */
package milator.autoroute;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import milator.mbglintf.LengthEntryViewBuilder;
import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

public class MinDepthSettings {
		
	private ActivityWithBuiltInDialogs _activity;
	private MinDepthSettingsListener _listener;
	private LengthEntryViewBuilder _boatDraftViewBuilder;
	private CheckBox _disableRecTrc;
	private View _topView;
	/**
	 * Filled once in the constructor, so a later save on the same instance is compared with these
	 * original values and not with the last save.
	 */
	private AutoRouteSettings _beforeSave;
	
	public interface MinDepthSettingsListener {
		// somethingChanged is true if a setting was changed.
		void minDepthSettingsSaved(boolean somethingChanged);		
	}
	
	public MinDepthSettings(ActivityWithBuiltInDialogs activity, MinDepthSettingsListener listener) {
		_activity = activity;
		_listener = listener;
		LayoutInflater inflater = activity.getLayoutInflater();
		View dlgView = inflater.inflate(R.layout.auto_route_settings, null);
		EditText boatDraftEditor = (EditText) dlgView.findViewById(R.id.boatDraft);
		Spinner boatDraftUnitSelector = (Spinner) dlgView.findViewById(R.id.unitForBoatDraft);
		TrackStorePreferences tspref = TrackStorePreferences.getInstance();
		double boatDraft = tspref.getBoatDraft();
		_boatDraftViewBuilder = new LengthEntryViewBuilder(activity, boatDraftEditor, boatDraftUnitSelector, boatDraft);
		_disableRecTrc = (CheckBox) dlgView.findViewById(R.id.disableRecTrc);
		_disableRecTrc.setChecked(tspref.getDisableRecTrcAutoRoute());
		_topView = dlgView;
		
		Button saveButton = (Button) _topView.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveActionPress();
            }
		});
		
		Button cancelButton = (Button) _topView.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelActionPress();
            }
		});
		
		_beforeSave = new AutoRouteSettings();
		
		_beforeSave.minDepth = tspref.getBoatDraft();
		_beforeSave.disableRecTrc = tspref.getDisableRecTrcAutoRoute();
	}

    /**
     * The initial value of minDepth is only kept if conversion succeeds, since any failure returns
     * early.
     */
    private void saveActionPress() {
    	double minDepth = 2.7;
		String minDepthErr = null;

		boolean islegal = true;
		
    	try {
    		// A conversion failure shows info dialog 1 with the exception text, saves nothing and
    		// leaves dialog 11 open for correction.
    		minDepth = _boatDraftViewBuilder.getValueInMetres();
    	}
    	catch (Exception ex) {
    		islegal = false;
			minDepthErr = ex.toString();
    	}
    	
    	if (!islegal) {
    		this._activity.prepareInfoDialog("Auto Route Settings Error: Invalid boat draft.", minDepthErr, null);
    		this._activity.showDialog(1);
    		return;
    	}
    	
		boolean disableRecTrc = this._disableRecTrc.isChecked();

    	TrackStorePreferences tspref = TrackStorePreferences.getInstance();
    	tspref.setBoatDraft(minDepth);
    	tspref.setDisableRecTrcAutoRoute(disableRecTrc);
    	tspref.savePreferences();
    	
    	boolean somethingChanged = false;
    	// The comparison is exact. Saving an unchanged draft of 2.0 with the checkbox untouched
    	// gives false, while any other draft value or a toggled checkbox gives true.
    	if (!((minDepth == _beforeSave.minDepth) && (disableRecTrc == _beforeSave.disableRecTrc))) {
    		somethingChanged = true;
    	}
		issueCallback(somethingChanged);    	
    	// The dialog is closed only after the listener has been told, whether or not anything
    	// changed.
    	cancelActionPress();
    }
    
    private void issueCallback(boolean somethingChanged) {
		if (this._listener != null) {
			this._listener.minDepthSettingsSaved(somethingChanged);
		}
	}

    private void cancelActionPress() {
    	this._activity.removeManagedDialog(11);
    }


    /**
     * Shows dialog 11, the same id that cancelActionPress removes.
     */
    public void execute() {
    	this._activity.prepareDialogWithCustomView_1("Min Depth / Boat Draft",_topView);
    	this._activity.showDialog(11);
    }

    class AutoRouteSettings {
    	double minDepth;
    	boolean disableRecTrc;
    }
    
}
