/*
 * Shows a time-stepped forecast overlay on the map and lets the user play, pause, scrub and tap
 * it. The constructor builds a play bar and a value bubble on the map view. execute() asks
 * GetGribTilesetJson for the prediction columns, which arrive in predictionTimeColumnArray. Each
 * column is a Triplet of a time in seconds and two strings, and addFileAtIndex passes it to a
 * lazily created GribMapOverlay and syncs the seek bar and time label. Playback is a chain of
 * delayed posts of _nextRunnable on a main-looper Handler, and it pauses at the last column. Style
 * reloads save the paused flag, tear down, then redraw or resume.
 */
package milator.grib_supp;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.geojson.Point;
import com.mapbox.services.commons.models.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import milator.mbglintf.BubbleViewControllerBase;
import milator.mbglintf.MapViewLayout;
import milator.mbglintf.OverlayViewControllerDefaultImpl;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.util.MapConsts;
import milator.util.Triplet;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

/***************************************************************************************************************
 * This class is responsible for implementing the animations for the wind prediction overlay
 */
public class GribOverlayViewController extends OverlayViewControllerDefaultImpl implements GetGribTilesetJson.GetGribTilesetJsonListener
{   private TrackListScreenNavigator _trackNavigator;
    /**
     * Null until predictionTimeColumnArray runs; each element is cast to a Triplet whose first is
     * a Number time in seconds and whose second and third are Strings.
     */
    private Vector _gribPredsColumnsV;
    /**
     * -1 means nothing shown yet, so the next animation step shows index 0.
     */
    private int _currIndex;
    private boolean _paused;
    private GribMapOverlay _gribMapOverlay;
    private View _topView;
    private LinearLayout _windPlayBar;
    private ImageButton _playControlButton;
    private SeekBar _seekBar;
    /**
     * The seek bar runs from 0 to 100 whatever the number of predictions, and its position is
     * scaled to a column index.
     */
    private static final int SLIDER_MIN_VALUE = 0;
    private static final int SLIDER_MAX_VALUE = 100;

    private ImageButton _cancelWindOverlayButton;
    private WindSpeedDirBubble _speedDirBubble = null;

    private SimpleDateFormat _sdf;

    private Handler _handler = null;

    /**
     * Each run shows one more column and may post this same runnable again, which makes the
     * animation a self-renewing chain that cancelFutureAnimations breaks.
     */
    private Runnable _nextRunnable = new Runnable() {
        public void run() {
            addNextFileFromScratch();
        }
    };

    private Button _predTimeButton;

    /**
     * Both delays are in seconds and are multiplied by 1000 when posted; the larger one is used
     * only before the second frame of a run.
     */
    private static final long LARGER_DELAY_ANMATION = 6;
    private static final long SMALLER_DELAY_ANIMATION = 3;

    private int _forecastType;

    /**
     * The tap hit box is a 32 by 32 square in pixel-ratio-scaled coordinates, built from the half
     * sizes around the touch point.
     */
    static short CENTER_RECTANGLE_WIDTH = 32;
    static short CENTER_RECTANGLE_HEIGHT = 32;
    static short HALF_CENTER_RECTANGLE_WIDTH = 16;
    static short HALF_CENTER_RECTANGLE_HEIGHT = 16;

    /**
     * Set by handleSingleTap to the feature behind the current bubble and passed on when the
     * bubble itself is tapped.
     */
    private Feature _featureTapped = null;

    private BubbleViewControllerBase.BubbleViewTappedListener _windBubTapListener =
        new BubbleViewControllerBase.BubbleViewTappedListener() {
            public void bubbleViewTapped()
            {
                windBubbleTapped();
            }
        };

    /**
     * Carries the paused flag across a map style reload, because cancelling the pending step there
     * does not change _paused.
     */
    private OverlayState _overlayState;

    /**
     * Delay in seconds for the next post; reset to the larger value whenever a new set of columns
     * arrives.
     */
    long _nextAnimationDelay;

    /**
     * Builds and attaches the play bar right away, so the navigator's container map view must
     * already exist; the overlay starts paused at index -1.
     */
    public GribOverlayViewController (TrackListScreenNavigator trackNavigator, int forecastType)
    {   _trackNavigator = trackNavigator;
        _forecastType = forecastType;
        _gribPredsColumnsV = null;
        _currIndex = -1;
        _nextAnimationDelay = LARGER_DELAY_ANMATION;
        _paused = true;
        _gribMapOverlay = null;
        // Twelve-hour month-day-time pattern used for the label on the prediction time button.
        _sdf = new SimpleDateFormat ("MMM d, hh:mm a");
        addSeekBar();
        _overlayState = new OverlayState();
    }

    /**
     * Inflates the play bar layout, wires the play, seek, close and time buttons to this
     * controller, puts the bar on top of the map and registers the speed/direction bubble as an
     * overlay view controller with a tap listener.
     */
    private void addSeekBar ()
    {   MapViewLayout mapView = _trackNavigator.getContainerMapView();
        Context context = mapView.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams layoutParams;
        View layoutView = inflater.inflate(R.layout.wind_play_bar, null);
        _topView = layoutView;
        _windPlayBar = (LinearLayout) layoutView.findViewById(R.id.windplaybar);
        _playControlButton = (ImageButton) layoutView.findViewById(R.id.toggleanimate);
        _playControlButton.setOnClickListener (new View.OnClickListener() {
                public void onClick (View v)
                {   playControlClick ();
                }
            });
        _seekBar = (SeekBar) layoutView.findViewById(R.id.seek_to_specific_time);
        // Only the max is set; the minimum stays at the SeekBar default of 0, matching
        // SLIDER_MIN_VALUE.
        _seekBar.setMax(SLIDER_MAX_VALUE);
        _seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {   selectedTimeForPredictionChanged (progress, fromUser);
                }

                public void onStartTrackingTouch (SeekBar seekBar) { }
                public void onStopTrackingTouch (SeekBar seekBar) { }
            });
        layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mapView.addViewOnTop (layoutView, layoutParams);
        _cancelWindOverlayButton = (ImageButton) layoutView.findViewById(R.id.close_screen);
        _cancelWindOverlayButton.setOnClickListener (new View.OnClickListener() {
                public void onClick (View v)
                {   cancelWindOverlayClick();
                }
            });
        _predTimeButton = (Button) _topView.findViewById(R.id.predtimebutton);
        // Hidden until addFileAtIndex shows a column while there are at least two predictions.
        _predTimeButton.setVisibility(View.GONE);
        _predTimeButton.setOnClickListener (new View.OnClickListener() {
                public void onClick (View v)
                {   showAvailablePredictionTimes();
                }
            });
        context = _trackNavigator.getContext();
        _speedDirBubble = new WindSpeedDirBubble (context, mapView);
        _speedDirBubble.setUnderlineText(true);
        mapView.addOverlayViewController (_speedDirBubble, null);
        _speedDirBubble.setTapListener(_windBubTapListener);
    }

    // Wind prediction are shown for the specified area
    public void execute()
    {   ActivityWithBuiltInDialogs activityWithDialog = (ActivityWithBuiltInDialogs)_trackNavigator.getContext();
        // The navigator's context is cast to ActivityWithBuiltInDialogs, and this controller is
        // the listener, so results come back through predictionTimeColumnArray or
        // tilesetErrorStatus.
        GetGribTilesetJson gribTilesetJson = new GetGribTilesetJson (activityWithDialog, this, _forecastType);
        // When this call returns successfully, predictionTimeColumnArray is called
        gribTilesetJson.fetch();
    }

    /**
     * Stores the fetched columns, zooms to level 7 without animating, and starts a fresh run:
     * index 0 shows at once, index 1 after 6 s, and each later one 3 s after the previous.
     */
    public void predictionTimeColumnArray (Vector columns)
    {   _gribPredsColumnsV = columns;
        _trackNavigator.getContainerMapView().getMapView().setZoomLevel(7.0, false);
        _currIndex = -1;
        _nextAnimationDelay = LARGER_DELAY_ANMATION;
        resumeAnimation();
    }

    /**
     * An error code of 0 is ignored; any other code hands control back to the navigator's
     * windPredictionAction.
     */
    public void tilesetErrorStatus (int errCode)
    {   if (errCode != 0)
        {   _trackNavigator.windPredictionAction();
        }
    }

    private void cancelWindOverlayClick()
    {   // Toggling the prediction off closes the overlay
        _trackNavigator.togglePrediction(_forecastType);
    }

    /**
     * Clicks before the first column has been drawn do nothing, since the overlay is created only
     * in addFileAtIndex.
     */
    private void playControlClick()
    {   if (_gribMapOverlay != null)
        {   toggleAnimation();
        }
    }

    private void toggleAnimation()
    {   if (_paused)
        {   resumeAnimation();
        }
        else
        {   pauseAnimation();
        }
    }

    /**
     * Restarts from the start when the last column is already shown: with 5 columns and _currIndex
     * 4, the index becomes -1 and the next step shows index 0. Otherwise it continues at
     * _currIndex+1 immediately.
     */
    private void resumeAnimation()
    {   _paused = false;
        if (_currIndex >= _gribPredsColumnsV.size()-1)
        {   _currIndex = -1; // We will resume from the very beginning
        }
        _playControlButton.setImageResource(R.drawable.pausebutton);
        addNextFileFromScratch();
    }

    /**
     * Stops only the pending step; the frame on screen stays, and the button switches to the play
     * image.
     */
    private void pauseAnimation()
    {   _paused = true;
        _playControlButton.setImageResource(R.drawable.playbutton);
        cancelFutureAnimations();
    }

    /**
     * State 0 means the style is about to reload and 1 means it has finished; other values are
     * ignored.
     */
    public void mapViewStyleCallback (int state)
    {   if (state == 0)
        {   // Save up the existing state, we will reload the file and repaint the overlay
            // when the style is done loading
            if (_gribMapOverlay != null)
            {   _gribMapOverlay.mapViewPausedForStyleReset();
            }
            // Saving must come before cancelling so that the flag records whether playback was
            // running when the reload began.
            saveOverlayState();
            cancelFutureAnimations();
        }
        else
        if (state == 1)
        {   if (_gribMapOverlay != null)
            {   _gribMapOverlay.mapViewResumedAfterStyleReset();
            }
            if (_overlayState.paused)
            {   // The animation was paused, reload the file at the current index
                // A paused overlay redraws the same column, whereas the resume branch advances to
                // the next one.
                addFileAtIndex (_currIndex);
            }
            else
            {   // The overlay was actively animating, resume the animation
                resumeAnimation();
            }
        }
    }

    private void saveOverlayState()
    {   _overlayState.paused = _paused;
    }

    /**
     * Creates the overlay on first use, then shows the column at index and moves _currIndex to it;
     * it returns without change when no columns are loaded or index is at or past the end.
     */
    private void addFileAtIndex (int index)
    {   if (_gribMapOverlay == null)
        {   _gribMapOverlay = new GribMapOverlay (_trackNavigator, _forecastType);
        }
        if (_gribPredsColumnsV == null)
        {   return;
        }

        int numPredictions = _gribPredsColumnsV.size();
        // We don't want to repeat any overlay if the animation index has gone outside the wind overlay
        // array bounds
        if (index >= numPredictions)
        {   return;
        }
        // Hide the wind speed/dir bubble while a new prediction is shown
        if (_speedDirBubble != null)
        {   _speedDirBubble.setVisibility(View.GONE);
        }
        // _currIndex moves only after the bounds checks, so a rejected index leaves the current
        // frame and index as they were.
        _currIndex = index;
        Triplet predsColumn = (Triplet)_gribPredsColumnsV.elementAt(_currIndex);
        String binaryGZipString = (String)predsColumn.second;
        String fieldDivisorString = (String)predsColumn.third;
        _gribMapOverlay.addPredictionsForThetaColumn (fieldDivisorString, binaryGZipString);
        // The first Triplet element is the prediction time in whole seconds; it is converted to a
        // long and multiplied by 1000 before building the Date.
        long predTime = ((Number)predsColumn.first).longValue();
        // Prediction time is in seconds, Date expects milliseconds
        predTime *= 1000;
        Date date = new Date(predTime);
        String dateFormattedString = _sdf.format(date);
        // The slider position is round(index * 100 / (n - 1)); with 5 columns, index 2 gives 50.
        // With a single column the seek bar and time button are left untouched, which also avoids
        // dividing by zero.
        if (numPredictions >= 2)
        {   int seekBarValue = (int) Math.round ((double)_currIndex * 1.0*(double)SLIDER_MAX_VALUE/(double) (numPredictions-1));
            _seekBar.setProgress(seekBarValue);
            _predTimeButton.setVisibility(View.VISIBLE);
            _predTimeButton.setText(dateFormattedString);
            positionCurrentTimeBubble();
        }
    }

    /**
     * Created on first use on the main looper, so posted steps run on the UI thread where the
     * views are changed.
     */
    private Handler getHandler()
    {   if (_handler == null)
        {   _handler = new Handler (Looper.getMainLooper());
        }
        return (_handler);
    }

    /**
     * Shows the next column and schedules another step only if a column remains after it. With 3
     * columns starting from -1: shows 0 and posts, shows 1 and posts, shows 2, then 3 < 3 fails
     * and playback pauses on the last frame.
     */
    private void addNextFileFromScratch()
    {   int nextIndex = _currIndex+1;
        addFileAtIndex(nextIndex);
        if (nextIndex+1 < _gribPredsColumnsV.size())
        {   Handler handler = getHandler();
            handler.postDelayed (_nextRunnable, _nextAnimationDelay*1000);
            // After the first post every later step uses the shorter delay until new columns
            // arrive.
            _nextAnimationDelay = SMALLER_DELAY_ANIMATION;
        }
        else
        {   pauseAnimation();
        }
    }

    /**
     * Pending steps are cancelled first so no queued runnable runs addFileAtIndex against an
     * overlay that has been deallocated.
     */
    public void removeFromMap()
    {   cancelFutureAnimations();
        _trackNavigator.getContainerMapView().removeViewFromTop(_topView);
        if (_gribMapOverlay != null)
        {   _gribMapOverlay.deallocObject();
        }
        if (_speedDirBubble != null)
        {   _speedDirBubble.deallocObject();
        }
    }

    private void cancelFutureAnimations()
    {   Handler handler = getHandler();
        handler.removeCallbacks (_nextRunnable);
    }

    // Selected new time for predictions
    private void selectedTimeForPredictionChanged (int value, boolean byUser)
    {   // We only want to respond to user initiated changes in time values
        // Not programmatically set time values
        if (!byUser)
        {   return;
        }
        // Any user drag stops playback so the chosen frame is not replaced by the next scheduled
        // one.
        pauseAnimation ();
        if (_gribPredsColumnsV != null)
        {   int numPredColumns = _gribPredsColumnsV.size();
            if (numPredColumns >= 2)
            {   value -= SLIDER_MIN_VALUE;
                double doubleScaledValue = (double)value * 1.0;
                doubleScaledValue = doubleScaledValue/(double)SLIDER_MAX_VALUE;
                doubleScaledValue = doubleScaledValue * (double)(numPredColumns-1);
                int predictionIndex = (int) Math.round (doubleScaledValue);
                if (predictionIndex != _currIndex)
                {   addFileAtIndex(predictionIndex);
                }
                else
                {   // Just update current time as time has been changed
                    // but the prediction index has not
                    positionCurrentTimeBubble();
                }
            }
        }
    }

    /**
     * Only requests a new layout of the play bar; the time button's placement is left to the
     * layout.
     */
    private void positionCurrentTimeBubble()
    {   // Triggers a relayout so the prediction time button is repositioned
        _topView.requestLayout();
    }

    /* If we have a valid overlay being displayed, then we step in to handle the
     * tap. We find out if any of the features from the overlay are in the touched
     * rectangle. If so, we pause the animation and show a bubble with the
     * predictions at the tapped feature.
     */
    public boolean handleSingleTap (float x, float y)
    {   boolean overlayUsedTap = false;
        if (_gribMapOverlay != null)
        {   MapboxMap mapboxMap = _trackNavigator.getMapboxMap();
            float pixelRatio = mapboxMap.getUiSettings().getPixelRatio();
            float scaledX = x*pixelRatio;
            float scaledY = y*pixelRatio;
            // The square is centered on the scaled point, extending 16 units in each direction.
            RectF srcRect = new RectF (scaledX-HALF_CENTER_RECTANGLE_WIDTH, scaledY-HALF_CENTER_RECTANGLE_HEIGHT, scaledX+HALF_CENTER_RECTANGLE_WIDTH, scaledY+HALF_CENTER_RECTANGLE_HEIGHT);
            String[] layerIds = _gribMapOverlay.layerIdsToSearch();
            // This might be null
            if (layerIds != null)
            {   List<Feature> features = mapboxMap.queryRenderedFeatures (srcRect, layerIds);
                // Returning false when nothing is hit leaves the tap to other handlers.
                if ((features != null) && !features.isEmpty())
                {   for (Feature feature : features)
                    {   if (feature != null)
                        {   pauseAnimation();
                            {   Triplet predsColumn = (Triplet)_gribPredsColumnsV.elementAt(_currIndex);
                                String speedProperty = (String)predsColumn.second;
                                String dirProperty = (String)predsColumn.third;
                                String centerBubbleText;
                                // Remembered so that a later tap on the bubble can open the full
                                // predictions for this feature.
                                _featureTapped = feature;
                                TrackStorePreferences prefs = TrackStorePreferences.getInstance();
                                // The text depends on the forecast type: wind shows speed with
                                // units and bearing, wave shows height and direction,
                                // precipitation shows one value, and other types show empty text.
                                if (MapConsts.WeatherForecastConsts.isWindMapOverlay(_forecastType))
                                {   Number speedVal = feature.getNumberProperty (speedProperty);
                                    Number dirVal = feature.getNumberProperty (dirProperty);
                                    // The wind speed and wind direction are stored times 100
                                    // (i.e. 187.82 will be returned as 18782). So we divide all by 100
                                    double windSpeedTimes100 = (double)speedVal.intValue();
                                    windSpeedTimes100 /= 100.0;
                                    double windDirTimes100 = (double) dirVal.intValue();
                                    windDirTimes100 /= 100.0;
                                    centerBubbleText = prefs.getSpeed(windSpeedTimes100) + " "
                                                        + prefs.getSpeedUnits() + ", "
                                                        + prefs.getBearing(windDirTimes100);
                                }
                                else
                                if (MapConsts.WeatherForecastConsts.isWaveMapOverlay(_forecastType))
                                {   String waveHeightString;
                                    // Wave and precipitation features may lack a property, which
                                    // is shown as N/A instead of being read; the wind branch reads
                                    // both values without this check.
                                    if (!feature.hasProperty(speedProperty))
                                    {   waveHeightString = "N/A";
                                    }
                                    else
                                    {   Number speedVal = feature.getNumberProperty (speedProperty);
                                        // Same times-100 encoding as wind: a stored 250 becomes
                                        // 2.5 before the preferences format it with a depth unit.
                                        double waveHtTimes100 = (double)speedVal.intValue()/100.0;
                                        waveHeightString = prefs.getDepthWithUnit(waveHtTimes100);
                                    }

                                    String waveDirString;
                                    if (!feature.hasProperty(dirProperty))
                                    {   waveDirString = "N/A";
                                    }
                                    else
                                    {   Number dirVal = feature.getNumberProperty (dirProperty);
                                        double waveDirTimes100 = (double)dirVal.intValue()/100.0;
                                        waveDirString = prefs.getBearing(waveDirTimes100);
                                    }

                                    centerBubbleText = waveHeightString + ", " + waveDirString;
                                }
                                else
                                if (MapConsts.WeatherForecastConsts.isPptgMapOverlay(_forecastType))
                                {   String pptgString;
                                    if (!feature.hasProperty(speedProperty))
                                    {   pptgString = "N/A";
                                    }
                                    else
                                    {   Number pptgVal = feature.getNumberProperty (speedProperty);
                                        double pptgTimes100 = (double)pptgVal.intValue()/100.0;
                                        pptgString = prefs.getPredictionWithUnit(pptgTimes100, _forecastType);
                                    }
                                    centerBubbleText = pptgString;
                                }
                                else
                                {   centerBubbleText = "";
                                }
                                // The feature's geometry is cast to a Point, and the bubble is
                                // anchored at its coordinates rather than at the touch position.
                                Point point = (Point)feature.getGeometry();
                                Position position = point.getCoordinates();
                                double lon = position.getLongitude();
                                double lat = position.getLatitude();
                                _speedDirBubble.setText(centerBubbleText);
                                _speedDirBubble.showNewBubbleAt ((float)lon, (float)lat);
                                overlayUsedTap = true;
                            }
                            // Only the first usable feature is shown, even when several fall
                            // inside the square.
                            break;
                        }
                    }
                }
            }
        }
        return (overlayUsedTap);
    }

    /**
     * Hands the last tapped feature, all columns and the forecast type to the navigator, which
     * shows the full predictions for that spot.
     */
    private void windBubbleTapped()
    {   _trackNavigator.showWindPredsAtLocation(_featureTapped, _gribPredsColumnsV, _forecastType);
    }

    /**
     * Pauses first so the shown frame does not change while the navigator lists the prediction
     * times; nothing happens before the columns arrive.
     */
    private void showAvailablePredictionTimes()
    {   if (_gribPredsColumnsV != null)
        {   pauseAnimation();
            _trackNavigator.showAvailWindPredictionTimes(_gribPredsColumnsV, _forecastType);
        }
    }

    // Shows the predictions of the forecast time at the given index
    public void showWindPredictionsAtIndex (int index)
    {   addFileAtIndex(index);
    }

    public int getForeCastType()
    {   return (_forecastType);
    }

    /**
     * Starts as paused, so a style reload without a saved state would redraw the current index
     * rather than resume.
     */
    static class OverlayState
    {   public boolean paused;

        public OverlayState()
        {   paused = true;
        }
    }
}
