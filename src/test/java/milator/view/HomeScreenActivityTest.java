/*
 * Starts whichever activity the package's launcher intent names and checks the home list's entries
 * by name and in order; adding, removing or reordering a home row must change the expected list
 * here.
 */
package milator.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

  @Test
  public void launcherShowsTheHomeList() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The home class is resolved from the launcher intent at run time, so the test follows the
    // manifest rather than naming it.
    Activity home = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

    ViewGroup content = (ViewGroup) home.findViewById(android.R.id.content);
    // Assumes the list is the first child of the content frame and that its items are
    // VectorBasedListAdapter.ListElement; another layout breaks these casts.
    ListAdapter adapter = ((ListView) content.getChildAt(0)).getAdapter();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      names.add(((VectorBasedListAdapter.ListElement) adapter.getItem(i)).getName());
    }
    assertEquals(Arrays.asList("Select Chart", "Add Charts+", "Route Manager", "Tides & Currents",
        "Favorite Stations", "View Tracks", "Options", "Check For Updates", "Purchase Chart Folios", "About"), names);
  }
}
