/*
 * Drives grid-download mode: it marks already downloaded quads on the map, lets taps select grid
 * quads, and on the download button turns the selected quad DSNs into map keys on a background
 * thread before handing them to the track navigator. addToMap registers this controller and
 * prepares the map; removeFromMap undoes both. The info label and download button swap visibility
 * as the selection becomes empty or not. A progress dialog with id 0 stays open during the
 * conversion until the callback, moved onto the UI thread, closes it.
 */
package milator.mbglintf;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Enumeration;
import java.util.Vector;

import milator.network.DsnToMapkeyConverter;
import milator.storage.MapDb;
import milator.view.ActivityWithBuiltInDialogs;

/* package */class DownloadGridController 
    extends OverlayViewControllerDefaultImpl
    implements DsnToMapkeyConverter.DsnToMapkeyListener
{
    private MapViewLayout _mlv = null;
    private Button _downloadButton;
    private TextView _infoLabel;
    private LinearLayout _topView;  
    private DsnToMapkeyConverter _dsnconv = null;
    
    DownloadGridController(MapViewLayout  mlv, LinearLayout topView, Button downloadButton, TextView infoLabel)
    {
        _mlv = mlv;
        _topView = topView;
        _downloadButton = downloadButton;
        _infoLabel = infoLabel;
       // The button stays hidden after addToMap and appears only once a quad is selected.
       _downloadButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) {
                downloadButtonClick();
            }
        });
    }
    
    /**
     * Shows the panel with only the hint label, registers for map taps, then loads the downloaded
     * quads and switches the map style.
     */
    void addToMap()
    {
        _topView.setVisibility(View.VISIBLE);
        _infoLabel.setVisibility(View.VISIBLE);
        _downloadButton.setVisibility(View.GONE);
        
        _mlv.addOverlayViewController(this, null);
        
        prepareForDownload();
    }
    
    void removeFromMap()
    {
        // The pulse is stopped before hiding so no animation is left on the button, and the
        // regular style is restored last.
        stopAnimation();
        _mlv.removeOverlayViewController(this);
        _topView.setVisibility(View.GONE);        
        _mlv.setStyleRegular();
    }
    
    /**
     * Passes the tap to the map's grid hit test and consumes it only if a quad was hit, then
     * refreshes the label and button for the new selection.
     */
    @Override
    public boolean handleSingleTap(float mapx, float mapy)
    {
        boolean ret = _mlv._mapView.handleGridClickSync(mapx, mapy);
        if (!ret)
            return false;

        setControlsVisibility();
        return true;
    }
    
    /**
     * Long presses act as taps but are always consumed, even off the grid.
     */
    @Override
    public boolean handleLongTouch(float mapx, float mapy)
    {
        handleSingleTap(mapx, mapy);
        return true;    
    }
    
    /**
     * Shows the button and hides the label when at least one quad is selected, and the reverse
     * otherwise; the visibility checks start the pulse only when the button first appears and stop
     * it only when the button is hidden.
     */
    void setControlsVisibility()
    {
        Vector selectedQuads = _mlv._mapView.getSelectedQuads();
        boolean hasGrids = false;
        if (selectedQuads != null && selectedQuads.size() > 0)
            hasGrids = true;
        
        if (hasGrids)
        {
            if (_infoLabel.getVisibility() == View.VISIBLE)
                _infoLabel.setVisibility(View.GONE);
            if (_downloadButton.getVisibility() != View.VISIBLE)
            {
                _downloadButton.setVisibility(View.VISIBLE);
                startAnimation();
            }
        }
        else
        {           
            if (_infoLabel.getVisibility() != View.VISIBLE)
                _infoLabel.setVisibility(View.VISIBLE);
            if (_downloadButton.getVisibility() == View.VISIBLE)
            {
                _downloadButton.setVisibility(View.GONE);
                stopAnimation();
            }
        }       
    }

  
    /**
     * Fades alpha from 0.2 to 1 and back, 800 ms each way, so one full pulse lasts 1.6 s and
     * repeats until stopAnimation clears it.
     */
    void startAnimation()
    {       
        AlphaAnimation anim;
        anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(800);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        _downloadButton.setAnimation(anim);     
    }
    
    void stopAnimation()
    {
        _downloadButton.clearAnimation();
    }
  
    /**
     * Clears any selection, feeds the DSN of every map stored in MapDb into the map's
     * downloaded-quad set, commits that batch, and then switches to the grid-download style.
     */
    void prepareForDownload()
    {
        MapView mapView = _mlv._mapView;
        mapView.clearSelectedQuads();
        MapDb mdb = MapDb.getInstance();
        Enumeration e = mdb.keys();
        while (e.hasMoreElements())
        {
            String mapkey = (String)e.nextElement();
            String dsn = (String)mdb.getMapProperties(mapkey).first;
            mapView.addToTmpDownloadedQuads(dsn);
        }
        mapView.commitTmpDownloadedQuads();
        
        _mlv.setStyleForGridDownload();
    }

    
    /**
     * Does nothing when the selection is empty. Otherwise it copies the DSNs into a new list for
     * the converter, cancels any converter still running and shows a cancellable progress dialog
     * tied to the new one. It then starts the converter on a new thread; a failure to show the
     * dialog is ignored and the conversion still runs.
     */
    private void downloadButtonClick()
    {
        Vector selectedQuads = _mlv._mapView.getSelectedQuads(); 
        boolean hasGrids = (selectedQuads != null && selectedQuads.size() > 0)?true:false;
        
        if (hasGrids)
        {
            stopAnimation();
            // Collect the DSNs of the selected quads
	        Vector dsnV = new Vector();
	        Enumeration e = selectedQuads.elements();
	        while (e.hasMoreElements())
	        {   
	            String dsn = (String)e.nextElement();
	            dsnV.addElement(dsn);
	        }

		if (_dsnconv != null)
		{
		    _dsnconv.cancel();
		    _dsnconv = null;
		}
			    
	        _dsnconv = new DsnToMapkeyConverter(this, dsnV, _mlv.getContext());
	        try
	        {
				ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs)_mlv.getContext();
				
				a.prepareCancellableDialog("Preparing", "Please wait while we prepare for download...", _dsnconv);
	            a.showDialog(0);
	        }
	        catch(Exception ex)
	        {       
	        }
	        
			new Thread(_dsnconv).start();
        }
    } 
    
    @Override
    public void mapViewUpdated()
    {
    }
    
    /**
     * The callback may arrive off the UI thread, so the work is moved onto it before any dialog is
     * touched.
     */
    @Override
    public void dsnToMapkeyConverted(final boolean err, final String errMsg, final Vector resultsV)
    {
        ((ActivityWithBuiltInDialogs)_mlv.getContext()).runOnUiThread(new Runnable() 
        {
            @Override
            public void run()
            {
                PostDsnToMapkeyConverted(err, errMsg, resultsV);
            }
        });
	
    }
    
    /**
     * Closes the progress dialog, ignoring any failure, then shows the error in dialog 1 or
     * downloads the returned map keys; a null result without an error does nothing.
     */
    private void PostDsnToMapkeyConverted(boolean err, String errMsg, Vector resultsV)
    {
        ActivityWithBuiltInDialogs a = (ActivityWithBuiltInDialogs)_mlv.getContext();
            
        // Dismiss the progress dialog
        try
        {
            a.dismissDialog(0);
        }
        catch(Exception e)
        {
        }
        
         if (err)
        {
            a.prepareInfoDialog("Error", errMsg, null);
            a.showDialog(1);
        }
        else
        {
            if (resultsV != null)
            {           
                downloadSelectedQuads(resultsV);
            }
        }
    }
    
    private void downloadSelectedQuads(Vector selectedQuads)
    {
        // Requires the layout's context to be the TrackNavigatorActivity.
        TrackNavigatorActivity a = (TrackNavigatorActivity)_mlv.getContext();
        a._trackNavigator.downloadAllChartsClicked(selectedQuads);
    }

    @Override
    public void reposition_children(boolean changed, int l, int t, int r, int b)
    {
    }
}
