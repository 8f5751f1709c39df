/*
 * Builds and refreshes a view that shows predictions for one station: a line chart over time, a
 * list of events or raw values below it, and a footer stating units and time zone.
 * showPredsForStation is the entry point. It gets the station row and predictions from the
 * MapView, stores them with a per-station date formatter, swaps in a fresh chart, and plots each
 * raw value at its offset in seconds from the first raw prediction. For stations where
 * isUkhoCurrentStation is true, it also draws bearing curves on the right axis. The list adapter,
 * axis formatter, marker text and footer all read the shared _srow, _stationPredVals and _sdf
 * fields, so they depend on setStationPredictionVal having run first. The daily, weekly and
 * monthly methods repeat the prediction for the last station id, and addFavorite hands that
 * station to a WeatherDbOperUtil whose callback releases it.
 */
package milator.tidegraph;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.StationPredictionVals;
import com.mapbox.mapboxsdk.maps.StationRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import milator.marineweather.StationEntry;
import milator.mbglintf.TrackListScreenNavigator;
import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.WeatherDbOperUtil;

public class TideGraphBuilder implements WeatherDbOperUtil.WeatherDbOperUtilListener {

	/**
	 * Day count that dailyTideGraph passes through repredictForCurrStation to showPredsForStation.
	 */
	public static final int DAILY_GRAPH_NUM_DAYS = 3;
	/**
	 * Set on every showPredsForStation call that gets a valid station row, even when its
	 * predictions fail, so the repredict methods can retry that id.
	 */
	private String _stationid = null;
	/**
	 * Assigned only together with _srow in setStationPredictionVal, so whenever this is non-null,
	 * _srow is non-null too.
	 */
	private StationPredictionVals _stationPredVals = null;
	private StationRow _srow = null;
	/**
	 * Held only while a favorite is being added; listOfResults sets it back to null.
	 */
	private WeatherDbOperUtil _wdou = null;
	/**
	 * Rebuilt for each station with that station's time zone; the axis labels, list rows and
	 * marker text all format through it.
	 */
	private SimpleDateFormat _sdf;
	TrackListScreenNavigator _trackNavigator;
	private LinearLayout _containerView;
	private ListView _listView;
	private TextView _footerTextView;

	/**
	 * Replaced by a new LineChart at the start of every showPredsForStation call.
	 */
	LineChart _chart;
	private TideEventsListAdapter _listAdapter;

	// Station id prefixes for which monthly predictions are not offered
	private static String[] s_prefixesForLimitedPreds = { "GB_" };

	/**
	 * Chart x values are second offsets, so the label adds them back to the first raw time; for
	 * example, first time 1000 and value 3600 give 4600 s, formatted as Date(4,600,000 ms).
	 */
	private IAxisValueFormatter _dateTimeFormatter = new IAxisValueFormatter() {
		public String getFormattedValue(float value, AxisBase axis) {
			long rawPredVal = getTimeForFirstRawPred();
			// value is difference between timeinsec in raw pred and base time
			// (which is time for index 0 pred).
			return getSimpleDateFormat().format(new Date((rawPredVal + (long) value) * 1000L));
		}
	};

	/**
	 * Requires loaded predictions with at least one raw value, because elementAt(0) throws on an
	 * empty Vector; Pair.first holds epoch seconds as a Long.
	 */
	private long getTimeForFirstRawPred() {
		// The x values of the chart are offsets from the first raw prediction time
		Vector rawPreds = _stationPredVals.getRawPredVals();

		StationPredictionVals.Pair pair = (StationPredictionVals.Pair) rawPreds.elementAt(0);
		return ((Long) pair.first).longValue();
	}

	public View getView() {
		return _containerView;
	}

	/**
	 * Supplies one row per raw prediction for stations where isUkhoCurrentStation is true, and one
	 * row per prediction event for all others; count, item and text all pick the source with the
	 * same test.
	 */
	class TideEventsListAdapter extends BaseAdapter {
		private Context mContext;
		protected LayoutInflater mInflater;

		public TideEventsListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
		}

		/**
		 * Returns 0 until predictions are loaded, so the list starts empty.
		 */
		public int getCount() {
			if (_stationPredVals != null) {
				if (_srow.isUkhoCurrentStation()) {
					return _stationPredVals.getRawPredVals().size();
				} else {
					return _stationPredVals.getEventsV().size();
				}
			}
			return 0;
		}

		public Object getItem(int position) {
			if (_stationPredVals != null) {
				if (_srow.isUkhoCurrentStation()) {
					return _stationPredVals.getRawPredVals().elementAt(position);
				} else {
					return _stationPredVals.getEventsV().elementAt(position);
				}
			}
			return null;
		}

		/**
		 * Every row reports as enabled.
		 */
		protected boolean isThisItemEnabled(int position) {
			return true;
		}

		/**
		 * This method returns the text for this row for the desired column. A
		 * single cell is a column, columns start from leftmost as 0. In our
		 * case, the leftmost is for time, 2nd for description.
		 **/
		private String getTextForColumn(int rowNum, int columnNum) {
			if (_stationPredVals != null) {
				// Raw rows pair each height with the bearing at the same index, so the bearing
				// Vector must be at least as long as the raw predictions.
				if (_srow.isUkhoCurrentStation()) {
					Vector rawPreds = _stationPredVals.getRawPredVals();
					StationPredictionVals.Pair pair = (StationPredictionVals.Pair) rawPreds.elementAt(rowNum);

					if (columnNum == 0) {
						long tim = ((Long) pair.first).longValue();
						return getSimpleDateFormat().format(new Date(tim * 1000L));
					} else if (columnNum == 1) {
						double ht = ((Double) pair.second).doubleValue();
						double bearing = ((Double) _stationPredVals.getTidalStreamBeaingValues()
								.elementAt(rowNum)).doubleValue();
						String unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(
								true);
						// Example: height 1.234 and bearing 90 give "1.23 <unit>, 90.0 ° T";
						// Locale.US keeps a dot as the decimal separator.
						String bearingStr = String.format(Locale.US, "%.1f", bearing) + " \u00b0 T";
						String descStr = String.format(Locale.US, "%.2f", ht) + " " + unitStr + ", "
								+ bearingStr;
						return descStr;
					}
				} else {
					// Event times are epoch seconds, like raw times, and are converted to
					// milliseconds for Date.
					StationPredictionVals.PredictionEvent pred = (StationPredictionVals.PredictionEvent) _stationPredVals
							.getEventsV().elementAt(rowNum);
					if (columnNum == 0) {
						long tim = pred.eventTime;
						return getSimpleDateFormat().format(new Date(tim * 1000L));
					} else if (columnNum == 1) {
						return getDescriptionForTideEvent(pred, _srow);
					}
				}
			}
			// Reached for a column other than 0 or 1, or when no predictions are loaded.
			return "";
		}

		/**
		 * An occurance of this class is meant to be shown for each tide
		 * event/raw pred value.
		 **/
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearView;
			// Recycles the row the ListView hands back; a new row is inflated from
			// textviews_in_row only when none is given.
			if (convertView == null) {
				linearView = (LinearLayout) mInflater.inflate(R.layout.textviews_in_row, parent, false);
			} else {
				linearView = (LinearLayout) convertView;
			}
			Object obj = getItem(position);
			// A null item means no predictions, so the row keeps whatever text it had.
			if (obj == null)
				return linearView;

			int numChildren = linearView.getChildCount();
			// Form text for each of the columns.
			int DESIRED_NUM_COLUMNS = 2;
			// The row layout must have at least two TextView children, or getChildAt returns null
			// here.
			for (int i = 0; i < DESIRED_NUM_COLUMNS; i++) {
				TextView childView = (TextView) linearView.getChildAt(i);
				childView.setTypeface(Typeface.DEFAULT_BOLD);
				String text = getTextForColumn(position, i);
				childView.setText(text);
			}

			// Hide any extra columns.
			for (int i = DESIRED_NUM_COLUMNS; i < numChildren; i++) {
				View childView = (TextView) linearView.getChildAt(i);
				childView.setVisibility(View.GONE);
			}
			return linearView;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Configures the chart that comes from the layout with the same settings setChartProperties
	 * later applies to replacement charts.
	 */
	public TideGraphBuilder(TrackListScreenNavigator containerUI) {
		_trackNavigator = containerUI;
		Context mContext = containerUI.getContext();

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_containerView = (LinearLayout) inflater.inflate(R.layout.tide_graph_view, null);
		LineChart chart = (LineChart) _containerView.findViewById(R.id.chart1);

		chart.setBackgroundColor(Color.WHITE);
		chart.getDescription().setEnabled(false);

		// enable touch gestures
		chart.setTouchEnabled(true);

		MyMarkerView mv = new MyMarkerView(mContext, this);
		mv.setChartView(chart); // For bounds control
		chart.setMarker(mv); // Set the marker to the chart

		chart.setDrawGridBackground(false);

		// enable scaling and dragging
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(true);

		Legend chartLegend = chart.getLegend();
		chartLegend.setEnabled(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setTypeface(Typeface.DEFAULT_BOLD);
		xAxis.setTextSize(12f);
		// Needed because x values are second offsets, not times.
		xAxis.setValueFormatter(_dateTimeFormatter);

		_chart = chart;
		// The footer text is empty at this point because _srow is still null.
		setUpListView(mContext);
	}

	private void setChartProperties(LineChart chart, Context mContext) {
		chart.setBackgroundColor(Color.WHITE);
		chart.getDescription().setEnabled(false);

		// enable touch gestures
		chart.setTouchEnabled(true);

		MyMarkerView mv = new MyMarkerView(mContext, this);
		mv.setChartView(chart); // For bounds control
		chart.setMarker(mv); // Set the marker to the chart

		chart.setDrawGridBackground(false);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(true);

		Legend chartLegend = chart.getLegend();
		chartLegend.setEnabled(false);

		XAxis xAxis = chart.getXAxis();
		xAxis.setTypeface(Typeface.DEFAULT_BOLD);
		xAxis.setTextSize(12f);
		xAxis.setValueFormatter(_dateTimeFormatter);
	}

	/**
	 * Height 0 with weight 0.6 lets the LinearLayout share out height by weight, and reusing id
	 * chart1 lets the next replacement find this chart.
	 */
	private LineChart createChartViewFromScratch(Context context) {
		LineChart chart = new LineChart(context);
		setChartProperties(chart, context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.6f);
		chart.setLayoutParams(params);
		chart.setId(R.id.chart1);
		return chart;
	}

	/**
	 * Inserts the new chart at the old chart's child index, so its position relative to the list
	 * and footer is unchanged.
	 */
	private void replaceExistingChartView(Context context) {
		View chart = _containerView.findViewById(R.id.chart1);
		int index = _containerView.indexOfChild(chart);
		_containerView.removeView(chart);
		chart = createChartViewFromScratch(context);
		_containerView.addView(chart, index);
		_chart = (LineChart) chart;
	}

	private void setUpListView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listView = (ListView) _containerView.findViewById(R.id.tideeventslist);
		_listAdapter = new TideEventsListAdapter(context);
		_listView.setAdapter(_listAdapter);
		TextView footer = (TextView) _containerView.findViewById(R.id.footerview);
		footer.setText(getFooterMessage());
		_footerTextView = footer;
	}

	/**
	 * Builds the footer as "<Speed|Height> in <unit>, Time in <zone>". Example: a station where
	 * isUkhoTideStation is true with zone offset -3600 negates it to 3600, giving "LST(UTC + 1.0
	 * hrs)". A Canadian offset of -18000 is kept as is, giving "LST(UTC - 5.0 hrs)".
	 */
	private String getFooterMessage() {
		String footerMsg = "";
		if (_srow != null) {
			boolean isCurrentStation = _srow.isCurrentStation();
			String unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(isCurrentStation);
			String lst;
			boolean isUkhoStation = _srow.isUkhoTideStation();
			boolean isUkhoCurrentStn = _srow.isUkhoCurrentStation();
			boolean isCanadianStn = _srow.isCanadaTideStation();
			if (isUkhoStation || isUkhoCurrentStn || isCanadianStn) {
				StationRow referredStation = null;
				if (isUkhoStation || isCanadianStn) {
					referredStation = _srow;
				} else if (isUkhoCurrentStn) {
					// Stations where isUkhoCurrentStation is true take the offset from their
					// reference station; without one, the offset stays 0.
					StationPredictionVals.RefStationInfo refStationInfo = _stationPredVals.getRefStationInfo();
					if (refStationInfo != null) {
						referredStation = refStationInfo.getRefStationRow();
					}
				}
				long offsetinseconds = 0;
				if (referredStation != null && referredStation.getZoneOffset() != null) {
					offsetinseconds = referredStation.getZoneOffset().longValue();
					// Canadian offsets are used as given, UKHO offsets are negated.
					if (!isCanadianStn) {
						offsetinseconds = 0 - offsetinseconds;
					}
				}

				String sign;
				// A zero offset shows as "+ 0.0 hrs".
				sign = offsetinseconds >= 0 ? "+" : "-";
				double offsetInHours = (double) offsetinseconds / 3600;
				offsetInHours = Math.abs(offsetInHours);
				String strOffsetInHours = sign + " "
						+ String.format(Locale.US, "%.1f", offsetInHours) + " hrs";
				lst = "LST(UTC " + strOffsetInHours + ")";
			} else
				lst = "LST/LDT";
			boolean isCurrStation = _srow.isCurrentStation();
			String predType = isCurrStation ? "Speed" : "Height";
			footerMsg = predType + " in " + unitStr + ", Time in " + lst;
		}
		return footerMsg;
	}

	/**
	 * Stations where isUkhoCurrentStation is true show their id, plus "(Ref: <name>)" when a
	 * reference station is known; others show the station name.
	 */
	public String getStationName() {
		String rv = "";
		if (_srow != null) {
			if (_srow.isUkhoCurrentStation()) {
				String refStationInfo = "";
				if (_stationPredVals != null) {
					StationPredictionVals.RefStationInfo rsInfo = _stationPredVals.getRefStationInfo();
					if (rsInfo != null) {
						refStationInfo = "(Ref: "
								+ rsInfo.getRefStationRow().getStationName() + ")";
					}
				}
				rv = _srow.getStationId() + refStationInfo;
			} else {
				rv = _srow.getStationName();
			}
		}
		return rv;
	}

	private void setStationId(String id) {
		_stationid = id;
	}

	private String getStationId() {
		return _stationid;
	}

	/**
	 * Stores the station and its predictions, then picks the zone that every time label uses: UTC
	 * for the two Ukho kinds, UTC shifted by zoneOffset for Canadian stations, and the
	 * prediction's own zone id otherwise.
	 */
	private void setStationPredictionVal(StationPredictionVals stationPredVals, StationRow srow) {
		_stationPredVals = stationPredVals;
		_srow = srow;
		TimeZone zoneToBeUsed = null;
		if (srow.isUkhoCurrentStation()) {
			zoneToBeUsed = TimeZone.getTimeZone("UTC");
		} else if (srow.isUkhoTideStation()) {
			zoneToBeUsed = TimeZone.getTimeZone("UTC");
		} else {
			if (srow.isCanadaTideStation()) {
				String zoneinfo = "UTC";
				// zoneOffset is in seconds; for example, -18000 becomes a raw offset of
				// -18,000,000 ms, and a missing offset leaves plain UTC.
				long offsetinmillisecs = srow.getZoneOffset() != null ? srow.getZoneOffset() * 1000 : 0;
				zoneToBeUsed = TimeZone.getTimeZone(zoneinfo);
				zoneToBeUsed.setRawOffset((int) offsetinmillisecs);
			} else {
				zoneToBeUsed = TimeZone.getTimeZone(stationPredVals.getLocalTimeZone());
			}
		}
		// Month/day with a 12-hour clock and AM/PM marker, in the default locale.
		_sdf = new SimpleDateFormat("MM/dd hh:mm a");
		_sdf.setTimeZone(zoneToBeUsed);
	}

	/**
	 * Picks the unit code passed to getPredictionsForStation. For tide stations, depth unit 1 or 2
	 * passes through and any other value gives 0. For current stations, metric 0 gives 3, 1 gives
	 * 5, and any other value leaves 4.
	 */
	private static int getPredictionUnitForStation(StationRow srow) {
		boolean currentStation = srow.isCurrentStation();
		TrackStorePreferences tsp = TrackStorePreferences.getInstance();
		int pref = 4;
		if (!currentStation) {
			int thisunit = tsp.getDepthUnit();
			if (thisunit == 1) {
				pref = 1;
			} else if (thisunit == 2) {
				pref = 2;
			} else {
				pref = 0;
			}
		} else {
			int thismetric = tsp.getMetric();
			if (thismetric == 0) {
				pref = 3;
			} else if (thismetric == 1) {
				pref = 5;
			}
		}
		return pref;
	}

	private SimpleDateFormat getSimpleDateFormat() {
		return _sdf;
	}

	/**
	 * The label joins the station id and a running count, so each bearing run gets a distinct
	 * label; curves are drawn against the right axis.
	 */
	private LineDataSet LineDataSetForBearingValues(ArrayList<Entry> entries, int count) {
		LineDataSet setComp2 = new LineDataSet(entries, "bearings_" + _srow.getStationId() + count);
		setComp2.setMode(LineDataSet.Mode.LINEAR);

		setComp2.setCubicIntensity(0.2f);
		setComp2.setDrawFilled(true);

		int linecolor = Color.argb(255, 175, 85, 0);
		setComp2.setCircleColor(linecolor);
		setComp2.setColor(linecolor);
		setComp2.setAxisDependency(YAxis.AxisDependency.RIGHT);
		setComp2.setCircleRadius(3f);
		setComp2.setDrawCircleHole(false);
		setComp2.setValueTextSize(9f);
		setComp2.setLineWidth(3f);
		return setComp2;
	}

	/**
	 * Splits the bearings into separate curves wherever a bearing is NaN. Example: bearings 10,
	 * NaN, 20, 30 at times t0 to t3 give two sets: (0,10), then (t2-t0,20) and (t3-t0,30). The
	 * base time is the first raw time even if its bearing is NaN, so both curves line up with the
	 * height curve and the axis labels.
	 */
	private List<ILineDataSet> getBearingValuesLineDataSet(StationPredictionVals stationPredVals) {
		long basetime = -1;
		long xval;
		double bearing;
		List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

		Vector rawPreds = stationPredVals.getRawPredVals();
		Vector bearings = stationPredVals.getTidalStreamBeaingValues();
		ArrayList<Entry> entryarray = null;
		int count = 0;
		for (int i = 0; i < rawPreds.size(); i++) {
			StationPredictionVals.Pair pair = (StationPredictionVals.Pair) rawPreds.elementAt(i);
			xval = ((Long) pair.first).longValue();
			bearing = ((Double) bearings.elementAt(i)).doubleValue();
			if (i == 0)
				basetime = xval;

			if (Double.isNaN(bearing)) {
				// A missing bearing closes the current curve, if any.
				if (entryarray != null) {
					LineDataSet lset = LineDataSetForBearingValues(entryarray, count);
					dataSets.add(lset);
					count++;
					entryarray = null;
				}
			} else {
				// A float holds whole seconds exactly up to 16,777,216, about 194 days of offset.
				float xvalInSecs = xval - basetime;

				if (entryarray == null)
					entryarray = new ArrayList<Entry>();

				Entry entry = new Entry(xvalInSecs, (float) bearing);
				entryarray.add(entry);
			}
		}
		// Closes the last run when the data ends without a NaN.
		if (entryarray != null) {
			LineDataSet lset = LineDataSetForBearingValues(entryarray, count);
			dataSets.add(lset);
		}

		return dataSets;
	}

	/**
	 * The chart is replaced before any checks, so a failed lookup leaves an empty chart. A bad
	 * station row returns with the previous station's state untouched. Failed predictions still
	 * record the id and refresh the list.
	 */
	public void showPredsForStation(String stationid, MapView navRender, int timeDurationInDays) {
		StationRow srow;
		Context mContext = _trackNavigator.getContext();
		replaceExistingChartView(mContext);
		srow = navRender.getStationRow(stationid);
		if (srow == null || srow.getErr()) {
			if (srow != null && srow.getErrorString() != "") {
				String msg = srow.getErrorString();
			}
			return;
		}
		int metricToUse = getPredictionUnitForStation(srow);
		StationPredictionVals stationPredVals;
		stationPredVals = navRender.getPredictionsForStation(stationid, timeDurationInDays,
				metricToUse);

		// On null predictions, _srow and _stationPredVals keep the previous station's values.
		if (stationPredVals != null)
			setStationPredictionVal(stationPredVals, srow);
		setStationId(stationid);
		if (stationPredVals == null || stationPredVals.getError()) {
			String msg = "";
			if (stationPredVals != null && stationPredVals.getErrorMessage() != "") {
				msg = stationPredVals.getErrorMessage();
			}
			_listAdapter.notifyDataSetChanged();
			return;
		}
		// Clears any data before the new data set is built.
		_chart.clear();

		long xval;
		double yval;

		boolean isUkhoCurrentStation = srow.isUkhoCurrentStation();

		ArrayList<Entry> entryarray = new ArrayList<Entry>();
		Vector rawPreds = stationPredVals.getRawPredVals();
		long xAxisBaseTime = -1;

		for (int i = 0; i < rawPreds.size(); i++) {
			StationPredictionVals.Pair pair = (StationPredictionVals.Pair) rawPreds.elementAt(i);
			xval = ((Long) pair.first).longValue();
			yval = ((Double) pair.second).doubleValue();
			if (i == 0)
				xAxisBaseTime = xval;

			// Example: raw times 1000, 1600 and 2200 become x values 0, 600 and 1200.
			float xvalInSecs = xval - xAxisBaseTime;
			Entry entry = new Entry(xvalInSecs, (float) yval);
			entryarray.add(entry);
		}

		LineDataSet set1;

		String predType = "rawpres_";

		set1 = new LineDataSet(entryarray, predType + stationid);

		set1.setValueFormatter(new CustomFormatter());

		XAxis xAxis = _chart.getXAxis();
		// Granularity is in seconds, like the x values: 14,400 for four hours and 86,400 for one
		// day set the minimum spacing between axis labels.
		if (isUkhoCurrentStation) {
			// Granularity is four hours.
			set1.setMode(LineDataSet.Mode.LINEAR);
			set1.setCircleRadius(3);
			xAxis.setGranularity(4 * 3600);
		} else {
			// Granularity is one day.
			set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
			set1.setCircleRadius(3f);
			xAxis.setGranularity(24 * 3600);
		}

		set1.setCubicIntensity(0.2f);
		set1.setDrawFilled(true);
		set1.setCircleColor(Color.BLACK);
		set1.setDrawCircleHole(false);
		set1.setValueTextSize(9f);
		set1.setLineWidth(3f);
		// Point labels show one decimal, for example 2.46 as "2.5".
		set1.setValueFormatter(new OneDigisAfterDecimalFormatter());
		LineData data;
		if (isUkhoCurrentStation) {
			// Bearing curves first, the prediction curve last.
			List<ILineDataSet> dataSets = getBearingValuesLineDataSet(stationPredVals);
			dataSets.add(set1);
			data = new LineData(dataSets);
		} else {
			data = new LineData(set1);
		}

		data.setHighlightEnabled(true);
		_chart.setData(data);

		YAxis heightAxis = _chart.getAxisLeft();
		// The left axis is padded by one unit on each side; for example, min -0.5 and max 3.2 give
		// an axis from -1.5 to 4.2.
		float ymin = _stationPredVals.getMinPredVal().floatValue();
		float ymax = _stationPredVals.getMaxPredVal().floatValue();

		ymin -= 1;
		ymax += 1;

		heightAxis.setAxisMinimum(ymin);
		heightAxis.setAxisMaximum(ymax);

		YAxis bearingAxis = _chart.getAxisRight();
		if (isUkhoCurrentStation) {
			// -1 to 361 keeps bearings of 0 and 360 inside the axis; other stations mirror the
			// left axis so both sides read the same.
			bearingAxis.setAxisMinimum(-1);
			bearingAxis.setAxisMaximum(361);
			int brown = Color.argb(255, 175, 85, 0);
			bearingAxis.setAxisLineColor(brown);
		} else {
			bearingAxis.setAxisMinimum(ymin);
			bearingAxis.setAxisMaximum(ymax);
		}

		// Both notifications come after the axis limits are set, so the chart recomputes with its
		// final data and ranges before the visible window is applied.
		_chart.getData().notifyDataChanged();
		_chart.notifyDataSetChanged();

		if (isUkhoCurrentStation) {
			// 43,200 s shows half a day at a time; 36 * 3600 = 129,600 s is the 1.5 days mentioned
			// below.
			_chart.setVisibleXRangeMaximum(12 * 3600);
		} else {
			// We want to show only 1.5 days and more movement must be 'drag'
			// based
			_chart.setVisibleXRangeMaximum(36 * 3600);
		}

		_listAdapter.notifyDataSetChanged();
		// Scrolls back to the first row, since the list content was just replaced.
		_listView.setSelection(0);

		// Recomputed here because the zone and unit depend on the station just loaded.
		_footerTextView.setText(getFooterMessage());
	}

	/**
	 * Does nothing until a station id has been recorded.
	 */
	private void repredictForCurrStation(int timeDurationInDays) {
		String stationid = getStationId();
		if (stationid != null) {
			MapView navRender = _trackNavigator.getContainerMapView().getMapView();
			this.showPredsForStation(stationid, navRender, timeDurationInDays);
		}
	}

	public void dailyTideGraph() {
		repredictForCurrStation(DAILY_GRAPH_NUM_DAYS);
	}

	public void weeklyTideGraph() {
		repredictForCurrStation(7);
	}

	/**
	 * canShowMonthlyTideGraph reports whether the current station allows this 30-day span.
	 */
	public void monthlyTideGraph() {
		repredictForCurrStation(30);
	}

	/**
	 * Rereads the station row from the map view, and requires the navigator's context to be an
	 * ActivityWithBuiltInDialogs for the cast to work.
	 */
	public void addFavorite() {
		String stationid = getStationId();
		if (stationid != null) {
			MapView navRender = _trackNavigator.getContainerMapView().getMapView();
			StationRow stationRow = navRender.getStationRow(stationid);
			StationEntry sentry = StationEntry.makeStationEntry(stationRow.getStationId(),
					stationRow.getStationName(), (float) stationRow.getLongitude(),
					(float) stationRow.getLatitude(), 0);

			ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _trackNavigator
					.getContext();
			_wdou = new WeatherDbOperUtil(activity, this);
			_wdou.addFavoriteStation(sentry);
		}
	}

	/**
	 * The callback ignores results and type, and only drops the helper reference.
	 */
	@Override
	public void listOfResults(Vector results, int type) {
		_wdou = null;
	}

	/**
	 * Returns true when no station is loaded; for example, id "GB_123" matches the "GB_" prefix
	 * and gives false.
	 */
	public boolean canShowMonthlyTideGraph() {
		if (_srow == null) {
			// No station loaded yet.
			return true;
		}

		String id = _srow.getStationId();
		if (id != null) {
			for (int i = 0; i < s_prefixesForLimitedPreds.length; i++) {
				if (id.startsWith(s_prefixesForLimitedPreds[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Turns an event into its list text. A fixed label in body takes precedence over the
	 * value-based text in timestr, and an unknown event type gives "". Example: a high event of
	 * 1.5 at a current station with flood direction 45 gives "Flood (1.50 <unit>, 45.0 ° T) ".
	 */
	public static String getDescriptionForTideEvent(StationPredictionVals.PredictionEvent pred, StationRow stationRow) {
		String timestr = "";
		String body = null;
		String liketxt = "";
		boolean isCurrentStation;
		double eventval;
		String unitStr;

		switch (pred.eventType) {
		case 0:
			/**
			 ** High event: for tide stations the height with H, for current
			 * stations the flood (or weakest ebb) with its direction.
			 **/
			isCurrentStation = stationRow.isCurrentStation();
			eventval = pred.eventVal;
			unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(
					isCurrentStation);
			if (isCurrentStation) {
				// A value of exactly 0 counts as Flood here, while in the low case below it counts
				// as Ebb; with no stored direction, the bracket ends in ", ) ".
				if (eventval >= 0) {
					if (stationRow.hasFloodDir()) {
						liketxt = String.format(Locale.US, "%.1f", stationRow.getFloodDir()) + " \u00b0 T";
					}
				} else if (stationRow.hasEbbDir()) {
					liketxt = String.format(Locale.US, "%.1f", stationRow.getEbbDir()) + " \u00b0 T";
				}

				String label = (eventval >= 0? "Flood":"Min Ebb") + " (" +
					String.format(Locale.US, "%.2f", eventval) + " " + unitStr + ", "+
					liketxt + ") ";

				timestr = label;

			} else {
				// Tide stations get the height with a trailing H, for example "2.10 <unit> H".
				timestr = String.format(Locale.US, "%.2f", eventval) + " " + unitStr + " H";
			}
			break;

		case 1:
			/**
			 ** Low event: for tide stations the height with L, for current
			 * stations the ebb (or weakest flood) with its direction.
			 **/
			isCurrentStation = stationRow.isCurrentStation();
			eventval = pred.eventVal;
			unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(isCurrentStation);
			if (isCurrentStation) {
				if (eventval <= 0) {
					if (stationRow.hasEbbDir()) {
						liketxt = String.format(Locale.US, "%.1f", stationRow.getEbbDir()) + " \u00b0 T";
					}
				} else if (stationRow.hasFloodDir()) {
					liketxt = String.format(Locale.US, "%.1f", stationRow.getFloodDir()) + " \u00b0 T";
				}

				String label = (eventval <= 0? "Ebb":"Min Flood") + " (" +
					String.format(Locale.US, "%.2f", eventval) + " " + unitStr+ ", "+
					liketxt + ") ";

				timestr = label;

			} else {
				timestr = String.format(Locale.US, "%.2f", eventval) + " " + unitStr + " L";
			}
			break;

		case 2:
			body = "Slack, Flood Begins";
			break;
		case 3:
			body = "Slack, Ebb Begins";
			break;
		case 4:
			/**
			 ** For current stations, describe the mark by the direction of
			 * the stream.
			 **/
			isCurrentStation = stationRow.isCurrentStation();
			if (!isCurrentStation) {
				body = "Mark Rising";
				break;
			}
			eventval = pred.eventVal;
			// Only current stations reach here; the sign of the value chooses ebb or flood, and
			// exactly 0 means the flood is beginning.
			if (eventval < 0) {
				body = "Mark, Ebb Decreasing";
			} else if (eventval > 0) {
				body = "Mark, Flood Increasing";
			} else {
				body = "Mark, Flood Begins";
			}
			break;
		case 5:
			/**
			 ** For current stations, describe the mark by the direction of
			 * the stream.
			 **/
			isCurrentStation = stationRow.isCurrentStation();
			if (!isCurrentStation) {
				body = "Mark Falling";
				break;
			}
			// Mirrors the case above, with exactly 0 meaning the ebb is beginning.
			eventval = pred.eventVal;
			if (eventval < 0) {
				body = "Mark, Ebb Increasing";
			} else if (eventval > 0) {
				body = "Mark, Flood Decreasing";
			} else {
				body = "Mark, Ebb Begins";
			}
			break;
		case 6:
			body = "Sunrise";
			break;
		case 7:
			body = "Sunset";
			break;
		case 8:
			body = "Moonrise";
			break;
		case 9:
			body = "Moonset";
			break;
		case 10:
			body = "New moon";
			break;
		case 11:
			body = "First Quarter";
			break;
		case 12:
			body = "Full Moon";
			break;
		case 13:
			body = "Last Quarter";
			break;
		case 14:
			// Shows only the value with its unit, with no H or L suffix.
			isCurrentStation = stationRow.isCurrentStation();
			eventval = pred.eventVal;
			unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(isCurrentStation);
			timestr = String.format(Locale.US, "%.2f", eventval) + " " + unitStr;
			break;
		default:
			break;
		}
		if (body != null) {
			return body;
		}

		return timestr;
	}

	/**
	 * Locale.US keeps a dot as the decimal separator whatever the device locale.
	 */
	private class OneDigisAfterDecimalFormatter implements IValueFormatter {
		public String getFormattedValue(float value, Entry entry, int dataSetIndex,
				ViewPortHandler viewPortHandler) {
			return String.format(Locale.US, "%.1f", value);
		}
	}

	/**
	 * Uses Java float-to-string conversion, so 1.5 shows as "1.5" and 2 as "2.0".
	 */
	private class CustomFormatter implements IValueFormatter {

		public String getFormattedValue(float value, Entry entry, int dataSetIndex,
				ViewPortHandler viewPortHandler) {
			return value + "";
		}
	}

	/**
	 * Rebuilds the absolute time as the first raw time plus the entry's x offset, with the cast
	 * dropping any fraction. Stations where isUkhoCurrentStation is true look up the raw value and
	 * bearing by exact time match, so a point on any curve resolves the same way; a miss shows
	 * "Unknown". Other stations use the entry's own y value.
	 */
	String getTextForEntry(Entry e) {
		float xval = e.getX();
		// yval is pred val (tide height, current speed etc)
		long timeForIt = getTimeForFirstRawPred() + (long) xval;
		String xvalPart = getSimpleDateFormat().format(new Date(1000 * timeForIt));
		String unitStr = TrackStorePreferences.getInstance().getTidePredictionUnit(
				_srow.isCurrentStation());
		String yvalPart;
		if (_srow.isUkhoCurrentStation()) {
			double bearing = Double.NaN;
			double predVal = Double.NaN;
			Vector rawPreds = _stationPredVals.getRawPredVals();

			for (int i = 0; i < rawPreds.size(); i++) {
				StationPredictionVals.Pair pair = (StationPredictionVals.Pair) rawPreds.elementAt(i);
				long tim = ((Long) pair.first).longValue();
				if (tim == timeForIt) {
					bearing = ((Double) _stationPredVals.getTidalStreamBeaingValues().elementAt(i))
							.doubleValue();
					predVal = ((Double) pair.second).doubleValue();
					break;
				}
			}
			// Formats in the default locale, unlike the bearing next to it, which uses Locale.US.
			yvalPart = Double.isNaN(predVal) ? "Unknown" : String.format("%.2f", predVal);
			yvalPart += " " + unitStr + ",";
			yvalPart += !Double.isNaN(bearing) ? (String.format(Locale.US, "%.1f", bearing))
					: "Unknown";
			yvalPart += " \u00b0 T";

		} else {
			yvalPart = String.format("%.2f", e.getY()) + " " + unitStr;
		}
		yvalPart += " @ ";
		// Example result: "1.25 <unit> @ <formatted time>".
		return yvalPart + xvalPart;
	}

}
