/*
 * The panel is inflated once in the constructor and reused. setResortSummaryAnalysis only stores
 * the analysis; nothing is shown until buildView clears the content panel and adds one inflated
 * name/value row per figure. Distances and speeds go through TrackStorePreferences, which supplies
 * both the converted number and its unit label.
 */
package milator.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import milator.analyzer.AnalysisSummary;
import milator.analyzer.ResortSummaryAnalysis;
import milator.analyzer.TrailAnalysisEntry;
import milator.storage.TrackStorePreferences;
import milator.util.DateTimeUtil;

/**
 * Builds the season summary panel of a region from its ResortSummaryAnalysis: days, runs, lifts,
 * distance, time and speeds. The panel is refilled on each buildView call.
 */
public class TrackSummaryViewBuilder {
    private ResortSummaryAnalysis _analysis = null;
    private LinearLayout _mainPanel;
    private LinearLayout _fieldContainer;
    private LayoutInflater _inflater;
    private TrackStorePreferences _prefs;

    public TrackSummaryViewBuilder(Context context) {
        _prefs = TrackStorePreferences.getInstance();
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller has to add getView() to its own layout.
        _mainPanel = (LinearLayout) _inflater.inflate(R.layout.summary_view, null);
        _fieldContainer = (LinearLayout) _mainPanel.findViewById(R.id.contentPanel);
    }

    public View getView() {
        return _mainPanel;
    }

    public void setResortSummaryAnalysis(ResortSummaryAnalysis analysis) {
        _analysis = analysis;
    }

    /**
     * With no analysis, or one without a summary, only the number of days is shown.
     */
    public void buildView() {
        // Cleared first so repeated calls do not pile up rows; a null analysis leaves the panel
        // empty, not even Days is shown.
        _fieldContainer.removeAllViews();
        if (_analysis == null) {
            return;
        }
        addField("Days", "" + _analysis.getNumDays());
        AnalysisSummary summary = _analysis.getAnalysisSummary();
        // Without a summary only the Days row remains.
        if (summary == null) {
            return;
        }
        TrailAnalysisEntry runs = summary.getRunSummary();
        TrailAnalysisEntry lifts = summary.getLiftSummary();
        // Runs and lifts are each optional; with no run summary the Lifts row can still appear.
        if (runs != null) {
            addField("Runs", "" + runs.num);
            // The numeric value and its unit label both come from the same preferences object.
            addField("Distance", _prefs.getDistance(runs.distance) + " " + _prefs.getDistanceUnits());
            addField("Time", DateTimeUtil.getTimeInterval(runs.totaltime));
            addField("Max Speed", _prefs.getSpeed(runs.max_speed) + " " + _prefs.getSpeedUnits());
            addField("Avg Speed", _prefs.getSpeed(runs.avg_speed) + " " + _prefs.getSpeedUnits());
        }
        if (lifts != null) {
            addField("Lifts", "" + lifts.num);
        }
    }

    private void addField(String name, String value) {
        View field = _inflater.inflate(R.layout.summary_line, null);
        ((TextView) field.findViewById(R.id.leftText)).setText(name);
        ((TextView) field.findViewById(R.id.rightText)).setText(value);
        _fieldContainer.addView(field);
    }
}
