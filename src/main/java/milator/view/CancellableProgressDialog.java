/*
 * A progress dialog that also carries a Cancellable, which callers attach with setCancellable and
 * read back with getCancellable to stop the work being shown.
 */
package milator.view;

import android.app.ProgressDialog;
import android.content.Context;

import milator.util.Cancellable;

public class CancellableProgressDialog extends ProgressDialog {

	private Cancellable _cancellable;
	
	public CancellableProgressDialog(Context context) {
		super(context);
	}

	public void setCancellable(Cancellable cancellable) {
		_cancellable = cancellable;
	}
	
	public Cancellable getCancellable() {
		return _cancellable;
	}
}
