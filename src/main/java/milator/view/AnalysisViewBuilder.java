/*
 * Builds the analysis panel for recorded tracks: rows for lifts, runs and trails, followed by a
 * footer that names the units in use. buildView walks a vector of pairs whose second element is
 * one track's segment vector. Lifts become single rows; each run becomes a clickable row followed
 * by its own vertical container, and trails go into the container of the most recent run. Clicking
 * a run row toggles its container through RunClickListener. Speeds, distances and heights are
 * formatted by the shared TrackStorePreferences instance.
 */
package milator.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import milator.analyzer.UserRunSegment;
import milator.storage.FeatureAttributesTable;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;
import milator.util.Pair;

class AnalysisViewBuilder {
    private LinearLayout  _mainPanel;
    private LinearLayout  _analysisView;
    private LinearLayout  _footerContainer;

    private LayoutInflater _inflater;

    private Context _context;

    private RunClickListener _rccb;
    private TrackStorePreferences _prefs;

    private TextView      _statusField; //I don't want to allocate this repeatedly

    /**
     * Lifts and runs share black text. The trail colors are opaque ARGB values, and the public
     * ones can be read by other classes.
     */
    private static int LIFT_COLOR = Color.BLACK;
    private static int RUN_COLOR = Color.BLACK;

    public static int GREEN_TRAIL_COLOR =  0xFF01DF01;
    public static int BLUE_TRAIL_COLOR  =  0xFF2E9AFE;
    public static int BLACK_TRAIL_COLOR =  Color.BLACK;
    public static int RED_TRAIL_COLOR   =  Color.RED;
    public static int UNKNOWN_TRAIL_COLOR = 0xFFC0C0C0;

    public AnalysisViewBuilder(Context context) {
        _context = context;
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The panel is inflated once and kept. contentPanel receives the rows and footerPanel
        // receives the status line.
        _mainPanel = (LinearLayout)_inflater.inflate(R.layout.summary_view, null);
        _analysisView = (LinearLayout)_mainPanel.findViewById(R.id.contentPanel);
        _rccb   = new RunClickListener();
        _prefs = TrackStorePreferences.getInstance();
        _footerContainer = (LinearLayout)_mainPanel.findViewById(R.id.footerPanel);
        _statusField = null;
    }

    public View getView() {
        return _mainPanel;
    }

    public void buildTreeForSingleTrack(Vector userRunSegmentsV)
        throws IllegalStateException
    {
        TrackStorePreferences.getInstance();

        // runList lives across loop passes, so every trail after a run lands in that run's
        // container until the next run replaces it.
        Enumeration e = userRunSegmentsV.elements();
        LinearLayout runList = null;
        View runView = null;
        View trailView = null;
        while(e.hasMoreElements()) {
            UserRunSegment urs = (UserRunSegment)e.nextElement();
            if (urs._type == FeatureAttributesTable.LIFT) {
                LinearLayout liftView = (LinearLayout)_inflater.inflate(R.layout.lift_entry, null);
                TextView liftName = (TextView)liftView.findViewById(R.id.liftName);
                String name = urs.getName();
                String text = "Lift" + " - " + name;
                liftName.setText(text);
                _analysisView.addView(liftView);
            }
            else if (urs._type == FeatureAttributesTable.RUN) {
                // Inflating with the parent but with attachToRoot false gives the row proper
                // layout params. The row is then added before its container so the container
                // appears right below it.
                runView = _inflater.inflate(R.layout.run_entry, _analysisView, false);

                _analysisView.addView(runView);
                runList = new LinearLayout(_context);
        		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
                runList.setLayoutParams(p);
                runList.setOrientation(LinearLayout.VERTICAL);

                //handle the case of run view being clicked
                runView.setTag(new Pair(Boolean.TRUE, runList));
                runView.setOnClickListener(_rccb);

                buildRunOrTrailView(runView, urs);
                _analysisView.addView(runList);
            } else {
                //so it is a trail
                if (runList == null) {
                    throw new IllegalStateException("Two consecutive runs without a list getting created.");
                }
                trailView = _inflater.inflate(R.layout.trail_entry, runList, false);
                runList.addView(trailView);
                buildRunOrTrailView(trailView, urs);
            }
        }
    }

    private void buildTree(Vector treeV)
        throws IllegalStateException
    {
        Enumeration e = treeV.elements();
        while(e.hasMoreElements()) {
            Pair p = (Pair)e.nextElement();
            Vector userRunSegmentsV = (Vector)p.second;
            buildTreeForSingleTrack(userRunSegmentsV);
        }
    }

    /**
     * Call this before building again. buildView appends without clearing, and the reused status
     * field would still have the footer as its parent, which addView refuses.
     */
    public void removeAllElements() {
        _analysisView.removeAllViews();
        _footerContainer.removeAllViews();
    }

    public void buildView(Vector treeV)
        throws IllegalStateException
    {
        buildTree(treeV);
        //and if the message is not null - go for the footer
        TextView tv = getStatusField();
        if (tv != null)  {
            setStatus(tv);
	    }
    }

    void buildRunOrTrailView(View runOrTrailView, UserRunSegment urs)
    {
        TextView tl = (TextView)runOrTrailView.findViewById(R.id.topLeft);
        tl.setTextColor(getTextColor(urs._type));
        tl.setText(urs.getName());

        ImageView icon = (ImageView)runOrTrailView.findViewById(R.id.icon);
        addRelevantImage(icon, urs._type);

        // With max and average speeds formatted as 40 and 22, the line starts "40 max, 22 avg, "
        // and ends with DateTimeUtil's interval text.
        String t = _prefs.getSpeed(urs._entry.max_speed) +
            " max, " + _prefs.getSpeed(urs._entry.avg_speed) +
            " avg, " + DateTimeUtil.getTimeInterval(urs._entry.totaltime);

        TextView sl = (TextView)runOrTrailView.findViewById(R.id.secondLine);
        sl.setText(t);

        TextView tr = (TextView)runOrTrailView.findViewById(R.id.topRight);
        String dist = _prefs.getDistance(urs._entry.distance) + _prefs.getDistanceUnits();
        // When vertical is shown, height goes first. A vertical of "120" in "m" and a distance of
        // "2.3" in "km" give "120 m, 2.3km", because the distance units are appended without a
        // space.
        if (_prefs.getShowVertical()) {
            String vert = _prefs.getVertical(urs._entry.altitude) + " " + _prefs.getVerticalUnits();
            vert += ", ";
            dist = vert + dist;
        }
        tr.setText(dist);
    }

    private String getStatusMessage()
    {
        String msg = "Dist in " + _prefs.getDistanceUnits() +
                    ", speed in " + _prefs.getSpeedUnits();
        if (_prefs.getShowVertical()) {
            msg += ", Vert in " + _prefs.getVerticalUnits();
        }
        return msg;
    }

    private TextView getStatusField()
    {
        if (_statusField == null) {
			_statusField = (TextView)_inflater.inflate(android.R.layout.simple_list_item_1, null);
			_statusField.setGravity(Gravity.CENTER);
            _statusField.setBackgroundColor(Color.GRAY);
        }

        if (_statusField != null) {
            String status = getStatusMessage();
            _statusField.setText(status);
        }
        return _statusField;
    }

    private void setStatus(View tv)
    {
        _footerContainer.addView(tv);
    }

    /**
     * Lifts, runs and any type not listed fall back to black, so a new trail type shows black text
     * unless it gets its own branch.
     */
    public int getTextColor(int type) {
        if (type == FeatureAttributesTable.LIFT)
            return LIFT_COLOR;
        else if (type == FeatureAttributesTable.RUN)
            return RUN_COLOR;
        else if (type == FeatureAttributesTable.GREEN_TRAIL)
            return GREEN_TRAIL_COLOR;
        else if (type == FeatureAttributesTable.BLUE_TRAIL)
            return BLUE_TRAIL_COLOR;
        else if (type == FeatureAttributesTable.BLACK_TRAIL)
            return BLACK_TRAIL_COLOR;
        else if (type == FeatureAttributesTable.UKNOWN_TRAIL)
            return UNKNOWN_TRAIL_COLOR;
        else if (type == FeatureAttributesTable.RED_TRAIL)
            return RED_TRAIL_COLOR;
        else
            return Color.BLACK;
    }

    /**
     * Only trail types get an icon here. Lifts, runs and unmatched types keep whatever image the
     * inflated layout provides, and for runs the click listener swaps that image later.
     */
    private void addRelevantImage(ImageView icon, int type) {
        if (type == FeatureAttributesTable.GREEN_TRAIL) {
            icon.setImageResource(R.drawable.greencircle);
        }
        else if (type == FeatureAttributesTable.BLUE_TRAIL) {
            icon.setImageResource(R.drawable.bluerectangle);
        }
        else if (type == FeatureAttributesTable.BLACK_TRAIL) {
            icon.setImageResource(R.drawable.rhombus);
        }
        else if (type == FeatureAttributesTable.UKNOWN_TRAIL) {
            icon.setImageResource(R.drawable.unknownrectangle);
        } else if (type ==FeatureAttributesTable.RED_TRAIL) {
            icon.setImageResource(R.drawable.redrectangle);
        }

    }

    class RunClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Clicks on anything but a RelativeLayout are ignored. The tag is expected to be the
            // Boolean/container pair set when the run row was built.
            if (!(v instanceof RelativeLayout)) return;
            Object o = v.getTag();
            ImageView iv = (ImageView)v.findViewById(R.id.icon);
            if (o != null) {
                Pair p = (Pair)o;
                Boolean isVisible = (Boolean)p.first;
                View trailsView = (View)p.second;
                // Collapsing uses GONE so hidden trails take no space, and the icon switches to
                // the minimized or maximized image to show the state.
                if (isVisible.booleanValue()) {
                    p.first = Boolean.FALSE;
                    trailsView.setVisibility(View.GONE);
                    iv.setImageResource(R.drawable.minimized);
                }
                else {
                    p.first = Boolean.TRUE;
                    trailsView.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.maximized);
                }
            }
        }
    }
}
