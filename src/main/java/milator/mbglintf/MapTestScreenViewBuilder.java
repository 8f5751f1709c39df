/*
 * Builds the map-list debug screen in two stages. fetchListAndBuildView starts the download on a
 * new thread. setUrlText parses the reply on that thread, then moves to the UI thread to show an
 * error dialog or to store the entries and pass the built list to the navigator. The view is
 * inflated once and reused; each later reply only replaces the adapter. Row taps read _entries,
 * which is replaced on the UI thread right before the adapter built from it is set.
 */
package milator.mbglintf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Vector;

import milator.network.AsynchronousHttpUrlGetter;
import milator.network.HttpUrlTextReceiver;
import milator.storage.RestUrls;
import milator.util.StringUtil;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

/**
 * Debug screen "MAPLIST.TXT": fetches the test map list and shows one row per map source; a tap
 * restarts the map on that source. The list has the layout KeyValueFileParser reads, with three
 * columns: a header line "type,key,url", then a source type line, a source key line and a TileJSON
 * url line per entry.
 */
class MapTestScreenViewBuilder implements HttpUrlTextReceiver {
    private TrackListScreenNavigator _navigator;
    private View _topView = null;
    private ListView _listView = null;
    /**
     * Each element is {type, key, url}. The whole Vector is replaced on the UI thread and never
     * edited in place.
     */
    private Vector<String[]> _entries = new Vector<String[]>();

    MapTestScreenViewBuilder(TrackListScreenNavigator navigator) {
        _navigator = navigator;
    }

    void fetchListAndBuildView() {
        AsynchronousHttpUrlGetter getter = new AsynchronousHttpUrlGetter(this);
        // The tag is empty because only one URL is queued.
        getter.addUrl("", RestUrls.getInstance().getTestMapListUrl());
        // The getter runs on its own thread, so all three receiver callbacks arrive off the UI
        // thread.
        new Thread(getter).start();
    }

    @Override
    public void setUrlText(Object tag, String url, String text, boolean isErr, final String errMsg) {
        // Parsing runs on the worker thread. A failed fetch or an unreadable list both give null
        // and take the error branch. For a list that fails to parse, errMsg is the getter's empty
        // error text.
        final Vector<String[]> entries = isErr ? null : parseMapList(text);
        // The navigator's context must be an ActivityWithBuiltInDialogs; any other context fails
        // this cast with ClassCastException.
        final ActivityWithBuiltInDialogs activity = (ActivityWithBuiltInDialogs) _navigator.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (entries == null) {
                    activity.prepareInfoDialog("Map List", "Could not read the map list: " + errMsg, null);
                    activity.showDialog(1);
                    return;
                }
                // Set before buildView so the adapter and the tap handler use the same entries.
                _entries = entries;
                _navigator.showMapListView(buildView());
            }
        });
    }

    @Override
    public void allUrlsFetched() {
    }

    @Override
    public void unforeSeenException(String errMsg) {
        // An unexpected failure shows the same error dialog as a failed fetch, with a null tag and
        // url.
        setUrlText(null, null, null, true, errMsg);
    }

    /**
     * Returns null when the text has no header with three columns.
     */
    static Vector<String[]> parseMapList(String text) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // A null text makes StringReader throw, and the catch below turns that into null.
            String header = reader.readLine();
            // The header's contents are not checked, only that it splits into at least three
            // comma-separated fields, as "type,key,url" does.
            if (header == null || StringUtil.split(header, ",").length < 3)
                return null;
            Vector<String[]> entries = new Vector<String[]>();
            // Entries are read three lines at a time, and a missing third line ends the list. A
            // leftover entry of one or two lines is dropped. For example, a header and seven lines
            // give two entries, and the seventh line is ignored.
            for (;;) {
                String type = reader.readLine();
                String key = reader.readLine();
                String url = reader.readLine();
                if (url == null)
                    return entries;
                // Surrounding spaces are removed from each field before it is stored.
                entries.addElement(new String[] {type.trim(), key.trim(), url.trim()});
            }
        } catch (Exception e) {
            return null;
        }
    }

    private View buildView() {
        // Inflated and wired only on the first call; later calls only build a new adapter.
        if (_topView == null) {
            LayoutInflater inflater = (LayoutInflater) _navigator.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _topView = inflater.inflate(R.layout.list_view_empty_in_frame, null);
            _listView = (ListView) _topView.findViewById(R.id.list);
            // The empty view shows when there are no entries, for example a header with no data
            // lines.
            _listView.setEmptyView((TextView) _topView.findViewById(R.id.empty));
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes _entries directly because the adapter was built from it in
                    // the same order.
                    String[] entry = _entries.elementAt(position);
                    _navigator.showSpecificMapSource(entry[0], entry[1], entry[2]);
                }
            });
        }
        // Each row shows the key column.
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < _entries.size(); i++)
            names.addElement(_entries.elementAt(i)[1]);
        _listView.setAdapter(new ArrayAdapter<String>(_navigator.getContext(),
                android.R.layout.simple_list_item_1, names));
        return _topView;
    }
}
