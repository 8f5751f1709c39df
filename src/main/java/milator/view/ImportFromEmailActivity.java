/*
 * Activity that runs the base activity's setup and then passes itself to ImportFromEmailBase,
 * which does all of the import work.
 */
package milator.view;

import android.os.Bundle;

/**
 * Receives a GPX/KML/KMZ file opened from another app (e-mail, file manager) and hands it to the
 * map screen's import through ImportFromEmailBase.
 */
public class ImportFromEmailActivity extends ActivityWithBuiltInDialogs {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImportFromEmailBase.OnCreateBody(this);
    }
}
