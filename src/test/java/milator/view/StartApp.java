/*
 * Runs the app interactively under Robolectric: a local MarineServer and an optional NMEA feeder
 * are started, the launcher activity is built, and each action line becomes taps, typing, key
 * presses, menu picks, map touches, GPS fixes or file hand-overs on the current screen. After
 * every action the looper and real threads get time, permission requests are granted, newly
 * started activities are pushed onto a stack and finished ones popped, and the screen, its dialog,
 * notifications, speech and toasts are printed. Three shadows make dialogs and started services
 * behave as on a device, and a small content provider serves local files to the import screen.
 */
package milator.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: `mvn -B -Pstart test` starts the app as a user does, with Robolectric as its host. It starts the
 * launcher Activity, then reads user actions, one a line, from the file named by -Dactions=FILE (or standard input)
 * and prints the screen after each. The app talks to the local server stand-in, started here on 127.0.0.1. The
 * actions are listed in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.ManagedDialogs.class, StartApp.StartedServices.class, StartApp.SelfStoppedServices.class})
public class StartApp {
  /** As on a device, Activity.removeDialog also dismisses the dialog when it shows (Robolectric's only forgets it). */
  @Implements(Activity.class)
  public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {
    /**
     * The dialog is looked up before super.removeDialog, as afterwards the id no longer leads to
     * it; dismissing it takes it off the screen and out of the showing dialogs the actions search.
     */
    @Implementation
    @Override
    protected void removeDialog(int id) {
      Dialog dialog = getDialogById(id);
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
      super.removeDialog(id);
    }
  }

  /**
   * As on a device, a started service runs until stopService or its stopSelf, also while no client is bound
   * (Robolectric's real bindings end a service at its last unbind): the host holds it bound meanwhile.
   */
  @Implements(className = "android.app.ContextImpl")
  public static class StartedServices extends org.robolectric.shadows.ShadowContextImpl {
    /**
     * Class names of started services, each mapped to the binding that keeps it alive; static, so
     * SelfStoppedServices can release entries and every context shares one map.
     */
    private static final java.util.Map<String, ServiceConnection> running = new java.util.HashMap<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
      ComponentName name = super.startService(service);
      // Only services started by explicit component are held, and a second start of the same class
      // binds nothing more, so a single unbind later releases it.
      if (service.getComponent() != null && !running.containsKey(service.getComponent().getClassName())) {
        ServiceConnection hold = new ServiceConnection() {
          public void onServiceConnected(ComponentName n, IBinder b) {}

          public void onServiceDisconnected(ComponentName n) {}
        };
        running.put(service.getComponent().getClassName(), hold);
        // The hold binds through the application with a copy of the intent, so it outlives the
        // activity that started the service.
        RuntimeEnvironment.getApplication().bindService(new Intent(service), hold, Context.BIND_AUTO_CREATE);
      }
      return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
      // The hold is released before the real stop, so that once both the start and the binding are
      // gone the service can end.
      release(service.getComponent() == null ? null : service.getComponent().getClassName());
      return super.stopService(service);
    }

    /**
     * Unbinds and forgets the hold for this class; a class with no hold, or null, does nothing.
     */
    static void release(String serviceClass) {
      ServiceConnection hold = running.remove(serviceClass);
      if (hold != null) {
        RuntimeEnvironment.getApplication().unbindService(hold);
      }
    }
  }

  @Implements(Service.class)
  public static class SelfStoppedServices extends org.robolectric.shadows.ShadowService {
    @RealObject private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
      // The hold is released by the service's class name, the same name that startService recorded
      // from the intent's component.
      super.stopSelf();
      StartedServices.release(service.getClass().getName());
    }
  }

  // Activity controllers in launch order, newest on top; current() is the top one's activity.
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  // The last permission request already answered, so the same request object is not granted twice.
  private Object answeredPermissions;
  // The last toast text seen, so a toast prints only once.
  private CharSequence lastToast;
  // Notification lines already printed, so each prints once.
  private final java.util.Set<String> shownNotifications = new java.util.HashSet<>();
  // Each TextToSpeech instance with how many of its spoken texts have been printed.
  private final java.util.Map<android.speech.tts.TextToSpeech, Integer> spoken = new java.util.HashMap<>();
  private localserver.NmeaFeeder nmeaFeeder;
  // How many of the lines the feeder received have been printed.
  private int nmeaShown;

  @Test
  public void start() throws Exception {
    // Port 0 lets the system choose a free port; the app finds the server through the
    // milator.server property.
    localserver.MarineServer server = new localserver.MarineServer(new File("stubs/server/data")).start(0);
    System.setProperty("milator.server", server.getHostAndPort());
    if (System.getProperty("chartrate") != null) { // a slow link for chart files, in bytes a second
      server.setChartRate(Integer.parseInt(System.getProperty("chartrate")));
    }
    // the app's services are created and bound for real, as the system would
    System.setProperty("robolectric.bindRealServices", "true");
    // -Dnmea with only digits uses that port; any other value, empty included, picks a free one.
    String nmea = System.getProperty("nmea");
    if (nmea != null) {
      // the boat's NMEA/AIS source: a TCP server on -Dnmea=PORT (or a free port), UDP datagrams to that port
      nmeaFeeder = new localserver.NmeaFeeder(new File("stubs/server/data/nmea.txt"), 200)
          .startTcp(nmea.matches("\\d+") ? Integer.parseInt(nmea) : 0);
      // UDP datagrams go to the same port number the TCP listener uses.
      nmeaFeeder.startUdp(nmeaFeeder.getTcpPort());
      System.out.println("[nmea] feeder at 127.0.0.1:" + nmeaFeeder.getTcpPort() + " (TCP and UDP)");
    }
    Context app = RuntimeEnvironment.getApplication();
    // the manifest's install-time (normal) permissions, which Android grants without asking
    shadowOf((android.app.Application) app).grantPermissions("android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
        "android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.FOREGROUND_SERVICE",
        "android.permission.RECEIVE_BOOT_COMPLETED");
    // the device's speech engine, which speaks US English
    org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
    // The launcher intent's component names the first activity, which becomes the bottom of the
    // stack.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    startActivity(launch);
    idle(200);
    printScreen();

    String file = System.getProperty("actions");
    // An empty or missing actions property reads from standard input, so actions can be typed
    // live.
    try (BufferedReader in = new BufferedReader(file == null || file.isEmpty()
        ? new InputStreamReader(System.in) : new FileReader(file))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        // Blank lines and lines starting with # are skipped without printing the screen.
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        System.out.println("> " + line);
        // A failing action is printed with a leading "!" and the run goes on with the next line.
        try {
          act(line);
        } catch (Exception e) {
          System.out.println("! " + e);
        }
        // The order matters: the looper runs first so the requests and starts that the action
        // queued exist, then permissions are answered, then started activities are followed, and
        // only then is the screen printed.
        idle(200);
        allowPermissions();
        followStartedActivities();
        // An empty stack means the last activity finished, so the run ends without reading further
        // lines.
        if (stack.isEmpty()) {
          System.out.println("(the app has closed)");
          return;
        }
        printScreen();
        // Prints only the lines received since the last print, advancing nmeaShown.
        for (; nmeaFeeder != null && nmeaShown < nmeaFeeder.getReceived().size(); nmeaShown++) {
          System.out.println("  [nmea] received: " + nmeaFeeder.getReceived().get(nmeaShown));
        }
      }
    }
  }

  // Only valid while the stack is not empty; the action loop returns before that can happen.
  private Activity current() {
    return stack.peek().get();
  }

  // The screen below is paused and stopped before the new one is built, so only the top activity
  // stays resumed; setup runs create, start and resume.
  private void startActivity(Intent intent) throws Exception {
    Class<? extends Activity> cls =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    if (!stack.isEmpty()) {
      stack.peek().pause().stop();
    }
    stack.push(Robolectric.buildActivity(cls, intent).setup());
  }

  /** Answers the app's permission request as a user who allows it. */
  private void allowPermissions() {
    // At most three rounds, each answering one new request, so an app that keeps asking cannot
    // hold the loop.
    for (int i = 0; i < 3 && !stack.isEmpty(); i++) {
      org.robolectric.shadows.ShadowActivity.PermissionsRequest req =
          shadowOf(current()).getLastRequestedPermission();
      // Seeing the same request object again means the app has asked nothing new.
      if (req == null || req == answeredPermissions) {
        return;
      }
      answeredPermissions = req;
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
      System.out.println("  [permission] allowed " + String.join(", ", req.requestedPermissions));
      // the system's answer ends the request, so that the app may ask again
      org.robolectric.util.ReflectionHelpers.setField(current(), "mHasCurrentPermissionsRequest", false);
      // Every permission asked for is granted; the result array is all zeros, which is
      // PERMISSION_GRANTED.
      current().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
          new int[req.requestedPermissions.length]);
      idle(200);
    }
  }

  // Builds, in turn, each activity the top one started, so a screen that starts another at once is
  // followed too; an intent without a component stops the loop.
  private void followStartedActivities() throws Exception {
    while (!stack.isEmpty()) {
      Intent next = shadowOf(current()).getNextStartedActivity();
      if (next == null || next.getComponent() == null) {
        break;
      }
      startActivity(next);
      idle(200);
    }
    // Then pops finished activities from the top, destroying each and restarting and resuming the
    // one below, as the back stack does.
    while (!stack.isEmpty() && current().isFinishing()) {
      stack.pop().pause().stop().destroy();
      if (!stack.isEmpty()) {
        stack.peek().restart().resume();
      }
    }
  }

  /** Runs the main looper and gives the app's own threads (network, files) real time. */
  static void idle(long ms) {
    // Alternates 50 ms of looper time with 20 ms of real sleep until ms of wall time have passed,
    // so posted work and background threads both advance; ms 0 still runs one round. Each round
    // moves the looper clock 50 ms but takes at least 20 ms of real time, so looper time can run
    // up to about 2.5 times ahead. A final idle runs whatever is then due.
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early and skips the final idle.
        return;
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Splits the line into a verb and the rest, and the rest again into words for the numeric
  // actions; "tap 100 200" gives the verb tap and a = [100, 200].
  private void act(String line) throws Exception {
    String[] w = line.split("\\s+", 2);
    String verb = w[0];
    String arg = w.length > 1 ? w[1] : "";
    String[] a = arg.split("\\s+");
    switch (verb) {
      case "click":
        click(arg, false);
        break;
      case "longclick":
        click(arg, true);
        break;
      case "menu":
        menu(arg);
        break;
      case "type": {
        String[] p = arg.split("\\s+", 2);
        Dialog dialog = shownDialog();
        // If the name is not a known id and a dialog shows, the dialog's first text field is typed
        // into; otherwise the field is looked up by id. With nothing after the name the field is
        // cleared.
        View field = current().getResources().getIdentifier(p[0], "id", current().getPackageName()) == 0
            && dialog != null ? firstField(dialog.getWindow().getDecorView()) : null; // an id-less input
        ((EditText) (field != null ? field : byId(p[0]))).setText(p.length > 1 // ${server}: the server stand-in
            ? p[1].replace("${server}", System.getProperty("milator.server")) : "");
        break;
      }
      // performClick toggles the box, so check on a ticked box unticks it.
      case "check":
        ((CompoundButton) byId(a[0])).performClick();
        break;
      case "select": {
        String[] p = arg.split("\\s+", 2);
        Spinner spinner = (Spinner) byId(p[0]);
        // The entry is matched by its exact string form, and the action returns as soon as it is
        // selected.
        for (int i = 0; i < spinner.getCount(); i++) {
          if (String.valueOf(spinner.getItemAtPosition(i)).equals(p[1])) {
            spinner.setSelection(i);
            return;
          }
        }
        throw new IllegalArgumentException("no entry " + p[1]);
      }
      case "back": {
        // A dialog on the current screen takes the back key before the activity does.
        Dialog dialog = shownDialog();
        if (dialog != null) {
          dialog.onBackPressed(); // as the back key: a dialog that can't be cancelled stays
        } else {
          // the back key, as a device sends it: inner screens take it in onKeyDown
          current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        break;
      }
      case "tap":
        // A tap is a 50 ms touch with no move; longpress holds 1500 ms, well past the usual
        // long-press timeout.
        touchMap(Float.parseFloat(a[0]), Float.parseFloat(a[1]), 0, 0, 50);
        break;
      case "longpress":
        touchMap(Float.parseFloat(a[0]), Float.parseFloat(a[1]), 0, 0, 1500);
        break;
      case "drag": {
        // A drag starts at the map's centre and moves by the given dx, dy over 300 ms.
        View map = mapView();
        touchMap(map.getWidth() / 2f, map.getHeight() / 2f,
            Float.parseFloat(a[0]), Float.parseFloat(a[1]), 300);
        break;
      }
      case "gps":
        gps(a);
        break;
      case "file": {
        // Answers the latest startActivityForResult with RESULT_OK and a file Uri for the path, as
        // a file picker does.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick =
            shadowOf(current()).getNextStartedActivityForResult();
        if (pick == null) {
          throw new IllegalStateException("nothing asked for a file");
        }
        shadowOf(current()).receiveResult(pick.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File(arg))));
        break;
      }
      case "view":
        // Opens the import screen on a content Uri served by Files, as another app sharing the
        // file would.
        startActivity(new Intent(Intent.ACTION_VIEW, Files.uriOf(new File(arg)))
            .setClassName(RuntimeEnvironment.getApplication(), "milator.view.ImportFromEmailActivity"));
        break;
      case "wait":
        idle(Long.parseLong(a[0]));
        break;
      case "home": // the Home key: the app is left for MS milliseconds, then the user comes back to it
        // Only the top screen is paused and stopped, then restarted and resumed after the wait.
        stack.peek().pause().stop();
        idle(Long.parseLong(a[0]));
        stack.peek().restart().resume();
        break;
      case "screen":
        screenshot(arg);
        break;
      default:
        throw new IllegalArgumentException("unknown action " + verb);
    }
  }

  /** The latest shown dialog that is still showing over the current screen, or null. */
  private Dialog shownDialog() {
    // Walks shown dialogs newest first, unwraps each one's context to its activity and returns the
    // first that belongs to the current screen, so dialogs left by screens below are ignored.
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog dialog = shown.get(i);
      if (!dialog.isShowing()) {
        continue;
      }
      Context context = dialog.getContext();
      while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
        context = ((android.content.ContextWrapper) context).getBaseContext();
      }
      if (context == current()) {
        return dialog;
      }
    }
    return null;
  }

  private View byId(String name) {
    Activity activity = current();
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    Dialog dialog = shownDialog();
    // The dialog is searched before the activity, so an id present in both resolves to the
    // dialog's view.
    View view = dialog != null && dialog.getWindow() != null
        ? dialog.getWindow().getDecorView().findViewById(id) : null;
    if (view == null && dialog != null && dialog.getWindow() != null && name.equals("-")) {
      // "-": the dialog's text field, which has no id
      view = find(dialog.getWindow().getDecorView(), EditText.class.getName());
    }
    if (view == null) {
      view = activity.getWindow().getDecorView().findViewById(id);
    }
    if (view == null) {
      throw new IllegalArgumentException("no view " + name);
    }
    return view;
  }

  // Order of search: the dialog's buttons by exact label, then its list rows, then anything else
  // in it; only without a match there, or without a dialog, is the activity's screen searched.
  private void click(String text, boolean longClick) {
    Dialog dialog = shownDialog();
    if (dialog != null) {
      if (dialog instanceof AlertDialog) {
        AlertDialog alert = (AlertDialog) dialog;

        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL}) {
          Button b = alert.getButton(which);
          if (b != null && b.getVisibility() == View.VISIBLE && text.contentEquals(b.getText())) {
            b.performClick();
            return;
          }
        }
      }
      // a dialog's list rows come before its title
      View rows = dialog.getWindow() == null ? null
          : find(dialog.getWindow().getDecorView(), "android.widget.AdapterView");
      if (rows != null && clickIn(rows, text, longClick)) {
        return;
      }
      if (dialog.getWindow() != null && clickIn(dialog.getWindow().getDecorView(), text, longClick)) {
        return;
      }
    }
    if (!clickIn(current().getWindow().getDecorView(), text, longClick)) {
      throw new IllegalArgumentException("nothing shows \"" + text + "\"");
    }
  }

  /** Clicks a list row holding the text, or the innermost clickable view that shows it. */
  private static boolean clickIn(View root, String text, boolean longClick) {
    // Hidden views and everything under them are skipped.
    if (root.getVisibility() != View.VISIBLE) {
      return false;
    }
    if (root instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) root;
      if (list instanceof ListView) {
        // A matching row that is off screen is scrolled into view first, as only rows laid out as
        // children are searched below.
        scrollTo((ListView) list, text);
      }
      for (int i = 0; i < list.getChildCount(); i++) {
        View row = list.getChildAt(i);
        Button button = buttonIn(row, text);
        if (button != null) {
          // A button inside a row is clicked directly; "| true" counts the click as done even when
          // performClick returns false.
          return longClick ? button.performLongClick() | true : button.performClick() | true;
        }
        if (shows(row, text)) {
          // Child i of the list is adapter position first-visible + i; child 2 with the list
          // scrolled to row 10 is position 12.
          int pos = list.getFirstVisiblePosition() + i;
          long id = list.getItemIdAtPosition(pos);
          // A long click goes to the item long-click listener when one is set, else to the row; a
          // short click uses performItemClick on a ListView, or the item-click listener on other
          // AdapterViews.
          if (longClick) {
            AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
            if (l != null) {
              l.onItemLongClick(list, row, pos, id);
            } else {
              row.performLongClick();
            }
          } else if (list instanceof ListView) {
            ((ListView) list).performItemClick(row, pos, id);
          } else if (list.getOnItemClickListener() != null) {
            list.getOnItemClickListener().onItemClick(list, row, pos, id);
          }
          return true;
        }
      }
    }
    // Children are tried before the view itself, so the innermost match wins.
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (clickIn(group.getChildAt(i), text, longClick)) {
          return true;
        }
      }
    }
    // A clickable image matches by its name or by its drawable's resource name.
    if (imageName(root) != null && (text.equals(imageName(root)) || text.equals(imageResourceName(root)))) {
      return longClick ? root.performLongClick() | true : root.performClick() | true;
    }
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      View target = root;
      // From the matching text it climbs to the nearest clickable (or long-clickable) ancestor, as
      // a finger on a label reaches the row or button around it; the top of the tree is the last
      // try.
      while (target != null && !(longClick ? target.isLongClickable() : target.isClickable())
          && target.getParent() instanceof View) {
        target = (View) target.getParent();
      }
      target = target == null ? root : target;
      return longClick ? target.performLongClick() | true : press(target) | true;
    }
    return false;
  }

  /** Clicks the view; one that acts on touch (a button held to repeat) gets a finger's press and lift. */
  private static boolean press(View view) {
    // The listener info is read by reflection: a view with an OnTouchListener gets a down and an
    // up at (1, 1), since performClick would not reach that listener.
    Object listeners = org.robolectric.util.ReflectionHelpers.getField(view, "mListenerInfo");
    if (listeners == null || org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnTouchListener") == null) {
      return view.performClick();
    }
    long down = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
    // Down and up share one timestamp, so this is a press with no hold.
    return view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  // Depth-first; returns the first EditText found, visible or not.
  private static EditText firstField(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      EditText field = firstField(((ViewGroup) view).getChildAt(i));
      if (field != null) {
        return field;
      }
    }
    return null;
  }

  /** A button in a list row (such as a list footer) that shows the text, or null. */
  private static Button buttonIn(View view, String text) {
    // A Button ends the search on its branch whether it matches or not; a hidden one gives null.
    if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
      return text.contentEquals(((Button) view).getText()) ? (Button) view : null;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button b = buttonIn(((ViewGroup) view).getChildAt(i), text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * A clickable image button's name: its resource id, else the image it shows, else a system id (the zoom control's
   * zoomIn and zoomOut); null for other views.
   */
  private static String imageName(View view) {
    if (!(view instanceof android.widget.ImageView) || !view.isClickable()) {
      return null;
    }
    // Ids above 0x7f000000 lie in the app's own resource range and give their entry name directly.
    if (view.getId() > 0x7f000000) {
      return view.getResources().getResourceEntryName(view.getId());
    }
    String image = imageResourceName(view);
    // Other views prefer the drawable's name; without one, a system id gives its entry name (such
    // as zoomIn), and a view with no id gives null.
    return image != null || view.getId() == View.NO_ID ? image : view.getResources().getResourceEntryName(view.getId());
  }

  /** The name of the drawable an image view shows, or null. */
  private static String imageResourceName(View view) {
    android.graphics.drawable.Drawable image = ((android.widget.ImageView) view).getDrawable();
    // Only a drawable that Robolectric saw created from a resource has an id here; others give 0
    // and so null.
    int res = image == null ? 0 : shadowOf(image).getCreatedFromResId();
    return res > 0 ? view.getResources().getResourceEntryName(res) : null;
  }

  /** Brings a row that shows the text, lying past the screen's edge, into view, as a user scrolls. */
  private static void scrollTo(ListView list, String text) {
    // Rows already visible are left alone; the first matching row outside the visible range is
    // selected, which scrolls it on screen, and 50 ms let the list lay out.
    for (int pos = 0; list.getAdapter() != null && pos < list.getCount(); pos++) {
      if ((pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition())
          && shows(list.getAdapter().getView(pos, null, list), text)) {
        list.setSelection(pos);
        idle(50);
        return;
      }
    }
  }

  // Exact match on any TextView in the tree, visible or not.
  public static boolean shows(View view, String text) {
    if (view instanceof TextView) {
      return text.contentEquals(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (shows(group.getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  private void menu(String title) {
    Activity activity = current();
    // Uses the menu Robolectric recorded; if none, asks the activity to rebuild it and idles, then
    // falls back to a RoboMenu.
    Menu menu = shadowOf(activity).getOptionsMenu();
    if (menu == null) {
      activity.invalidateOptionsMenu();
      idle(50);
      menu = shadowOf(activity).getOptionsMenu();
    }
    if (menu == null) {
      // an activity whose onCreateOptionsMenu does not call super: build its menu as the system does
      menu = new org.robolectric.fakes.RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
    }
    if (menu != null) {
      // onPrepareOptionsMenu runs first so items are shown or hidden as for the current state, and
      // only visible items can match.
      activity.onPrepareOptionsMenu(menu);
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        if (item.isVisible() && title.contentEquals(String.valueOf(item.getTitle()))) {
          activity.onOptionsItemSelected(item);
          return;
        }
      }
    }
    throw new IllegalArgumentException("no menu item " + title);
  }

  private View mapView() {
    // Matched by class name on the view's class or any superclass.
    View map = find(current().getWindow().getDecorView(), "com.mapbox.mapboxsdk.maps.MapView");
    if (map == null) {
      throw new IllegalStateException("no map on this screen");
    }
    return map;
  }

  // Walks the view's class and its superclasses for the name, so subclasses match; then searches
  // the children depth-first.
  private static View find(View root, String className) {
    for (Class<?> c = root.getClass(); c != null; c = c.getSuperclass()) {
      if (c.getName().equals(className)) {
        return root;
      }
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), className);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * A finger on the map's point (x, y), moved by (dx, dy) over holdMs, or held for holdMs, and lifted: the window hands
   * it to the topmost view at that point. A drag's moves come within the long-press timeout, as a finger's do.
   */
  private void touchMap(float x, float y, float dx, float dy, long holdMs) {
    // Map-relative coordinates become window coordinates by adding the map's offset, as the events
    // go to the activity's window.
    int[] at = new int[2];
    mapView().getLocationInWindow(at);
    x += at[0];
    y += at[1];
    Activity window = current();
    long down = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    if (dx != 0 || dy != 0) {
      // Five moves, each after holdMs / 5 of looper time, reach the end point in equal steps; a
      // 300 ms drag with dx 100 moves to +20, +40, up to +100, every 60 ms.
      for (int i = 1; i <= 5; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs / 5));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
            MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
      }
    } else {
      // A still touch waits with idle, which runs the looper, so a long-press timer it posted
      // fires when the hold lasts past its timeout.
      idle(holdMs);
    }
    // The finger lifts at the end point of the move.
    window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
        MotionEvent.ACTION_UP, x + dx, y + dy, 0));
  }

  private void gps(String[] a) {
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.LOCATION_SERVICE);
    // GPS is enabled before each fix, and every fix has a 5 m accuracy.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(Double.parseDouble(a[0]));
    fix.setLongitude(Double.parseDouble(a[1]));
    // Speed and bearing are set only when both are given, as in "gps 37.8 -122.45 5 90"; with
    // three words the third is ignored.
    if (a.length > 3) {
      fix.setSpeed(Float.parseFloat(a[2]));
      fix.setBearing(Float.parseFloat(a[3]));
    }
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(lm).simulateLocation(fix);
  }

  private void printScreen() {
    // Prints the activity's class and title, then its visible texts, then the current screen's
    // dialog with title and message, then notifications, speech and toasts; those last three print
    // only what is new since the previous call.
    Activity activity = current();
    System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
    List<String> texts = new ArrayList<>();
    texts(activity.getWindow().getDecorView(), texts);
    for (String t : texts) {
      System.out.println("  " + t);
    }
    Dialog dialog = shownDialog();
    if (dialog != null) {
      System.out.println("  [dialog]");
      if (dialog instanceof AlertDialog) {
        CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
        CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
        if (title != null && title.length() > 0) {
          System.out.println("    title: " + title);
        }
        if (message != null && message.length() > 0) {
          System.out.println("    message: " + message);
        }
      }
      if (dialog.getWindow() != null) {
        List<String> dialogTexts = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), dialogTexts);
        for (String t : dialogTexts) {
          System.out.println("    " + t);
        }
      }
    }
    android.app.NotificationManager nm = (android.app.NotificationManager)
        activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // A notification prints once for each distinct "title: text" line.
    for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
      String line = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
          + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
      if (shownNotifications.add(line)) {
        System.out.println("  [notification] " + line);
      }
    }
    android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
    // A new TextToSpeech instance is told once that it initialised, so the app can start speaking;
    // its printed count starts at 0.
    if (tts != null && !spoken.containsKey(tts)) {
      spoken.put(tts, 0); // the engine answers the app's new TextToSpeech as ready
      shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    }
    for (java.util.Map.Entry<android.speech.tts.TextToSpeech, Integer> said : spoken.entrySet()) {
      List<String> words = shadowOf(said.getKey()).getSpokenTextList();
      // Prints only texts spoken since the last print, then stores the new count.
      for (int i = said.getValue(); i < words.size(); i++) {
        System.out.println("  [speech] " + words.get(i));
      }
      said.setValue(words.size());
    }
    CharSequence toast = ShadowToast.getTextOfLatestToast();
    // A toast prints when its text differs from the last one seen, so the same text twice in a row
    // prints once.
    if (toast != null && !toast.equals(lastToast)) {
      System.out.println("  [toast] " + toast);
    }
    lastToast = toast;
  }

  private static void texts(View view, List<String> out) {
    // Each line reads "kind: text", the kind being button, field, text or a [x] / [ ] checkbox;
    // clickable images add "image: name" lines, and hidden views and their children are left out.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
        if (view instanceof CompoundButton) {
          kind = ((CompoundButton) view).isChecked() ? "[x]" : "[ ]";
        }
        out.add(kind + ": " + text);
      }
    }
    if (imageName(view) != null) {
      out.add("image: " + imageName(view));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts(group.getChildAt(i), out);
      }
    }
  }

  /** Hands another app's file to the import activity as a content Uri with its display name. */
  public static class Files extends android.content.ContentProvider {
    /**
     * The authority the files are served under; the provider is registered with Robolectric on
     * first use.
     */
    static final String AUTHORITY = "milator.start.files";
    private static boolean registered;

    /**
     * The Uri path is the file's absolute path, so query and openFile get the file back from
     * uri.getPath().
     */
    static Uri uriOf(File file) {
      if (!registered) {
        Robolectric.setupContentProvider(Files.class, AUTHORITY);
        registered = true;
      }
      return new Uri.Builder().scheme("content").authority(AUTHORITY)
          .path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public android.database.Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
      android.database.MatrixCursor cursor = new android.database.MatrixCursor(
          new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
      // One row with the file's name as its display name, whatever projection is asked for.
      cursor.addRow(new Object[] {new File(uri.getPath()).getName()});
      return cursor;
    }

    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
        throws java.io.FileNotFoundException {
      // Opened read-only, whatever mode is asked for.
      return android.os.ParcelFileDescriptor.open(new File(uri.getPath()),
          android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
      return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues values, String selection,
        String[] selectionArgs) {
      return 0;
    }
  }

  private void screenshot(String file) throws Exception {
    // Draws the current screen's decor view at its laid-out size into a bitmap and writes it as
    // PNG; a dialog, being in its own window, is not in the picture.
    View root = current().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  [screen] " + new File(file).getAbsolutePath());
  }
}
