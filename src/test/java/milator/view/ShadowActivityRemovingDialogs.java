package milator.view;

import android.app.Activity;
import android.app.Dialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's Activity as Android has it in one more point: removeDialog(id) dismisses the managed
 * dialog before it forgets it (Robolectric's ShadowActivity only forgets it, so it stays on screen).
 * Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowActivityRemovingDialogs extends ShadowActivity {
  @Implementation
  @Override
  protected void removeDialog(int id) {
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
