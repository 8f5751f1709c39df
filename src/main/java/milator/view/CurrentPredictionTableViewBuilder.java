/*
 * Fills a four-column table of date, time, speed and direction for the current predictions of one
 * station. The constructor stores the station and then calls the inherited buildView(Context).
 * Later calls to buildView with a CurrentPredictionEntryContainer replace all rows. Each row wraps
 * one CurrentPredictionEntry in a TableRowFieldObject, which formats a column only when it is
 * asked for.
 */
package milator.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Enumeration;

import milator.marineweather.CurrentPredictionEntry;
import milator.marineweather.CurrentPredictionEntryContainer;
import milator.marineweather.StationEntry;

class CurrentPredictionTableViewBuilder extends SimpleTableViewBuilder
{
    private StationEntry _stationEntry;

    public CurrentPredictionTableViewBuilder(Context context, StationEntry entry)
    {
        _stationEntry = entry;

        buildView(context);
    }

    public String getFooterMessage()
    {
        // Station type sets the time-zone note: 2 adds the device's time zone, 1 adds LST/LDT, and
        // any other type gives only the units.
        int stationType = _stationEntry.getType();

        String retval = "Speed in knots, Direction in Degrees True";

        if(stationType == 2)
        {
            retval += ", Time in Device's Timezone";
        }
        else
        if(stationType == 1)
        {
            retval += ", Time in LST/LDT";
        }

        return retval;
    }

    /**
     * Clears the rows first, so each call replaces the table, then notifies the adapter so the
     * list redraws.
     */
    public void buildView(CurrentPredictionEntryContainer runningTideEntryContainer)
    {
        _listAdapter.removeAllElements();

        Enumeration e = runningTideEntryContainer.getCurrentPredictionEntriesVI();

        while(e.hasMoreElements())
        {
            CurrentPredictionEntry entry = (CurrentPredictionEntry)e.nextElement();

            TableRowFieldObject tro = new TableRowFieldObject(entry);

            _listAdapter.addElement(tro);
        }

		_listAdapter.notifyDataSetChanged();
    }

    /**
     * Rows take no action when selected.
     */
    public void ListItemClickBody( ListView parent,
			View v, int position, long id)
	{
	}

    /**
     * Column numbers outside 0 to 3 get an empty heading.
     */
    public String getColumnHeading(int columnNum)
    {
        switch(columnNum)
        {
            case 0:
                return "Date";

            case 1:
                return "Time";

            case 2:
                return "Speed";

            case 3:
                return "Direction";
        }

        return "";
    }

    public int getNumColumns()
    {
        return 4;
    }

    public class TableRowFieldObject implements TableViewRowElement
    {
        private CurrentPredictionEntry _entry;

        public TableRowFieldObject(CurrentPredictionEntry entry)
        {
            this._entry = entry;
        }
        public String getColumn(int columnNum)
        {
            float value;

            switch(columnNum)
            {
                case 0:
                    // Month and day are not zero-padded, so March 7 shows as "3/7".
                    return (_entry.getMonth() + "/" + _entry.getDay());

                case 1:
                    return (_entry.getTime());

                case 2:
                    // type 0 is slack water
                    if(_entry.getType() == 0)
                        return("(Slack)");

                    // A NaN speed shows as "--" rather than "NaN".
                    value = _entry.getSpeed();
                    if(Float.isNaN(value))
                        return("--");

                    // Float concatenation gives text such as "1.5" with no fixed number of
                    // decimals.
                    return ("" + value);

                case 3:
                    value = _entry.getDirection();
                    if(Float.isNaN(value))
                        return("--");

                    return ("" + value);
            }

            // Column numbers outside 0 to 3 give an empty cell.
            return "";
        }

        public int getNumColumns()
        {
            return 4;
        }

        public String getName()
        {
            return "";
        }

        public void processSelect()
        {
        }
    }
}
