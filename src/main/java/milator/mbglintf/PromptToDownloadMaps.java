/*
 * Decides which startup dialog to show: for a lite package a one-time thank-you splash, and
 * otherwise, or after that splash is dismissed, a yes/no prompt to download maps when none are
 * downloaded. Dialogs go through the hosting ActivityWithBuiltInDialogs with id 1 for info dialogs
 * and id 2 for the download question, and each button handler removes its managed dialog before
 * going on. Yes starts a grid download on the layout, and No shows a help message about the
 * cancelled download. shouldRunDownloadPrompter checks the same conditions without showing
 * anything.
 */
package milator.mbglintf;

import android.content.DialogInterface;

import milator.storage.AppType;
import milator.storage.MapDb;
import milator.storage.TrackStorePreferences;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;

class PromptToDownloadMaps {
    private MapViewLayout _mlv;

    PromptToDownloadMaps(MapViewLayout mlv) {
        _mlv = mlv;
    }

    private DialogInterface.OnClickListener _splashScreenClick =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SplashScreenClick();
                }
            };

    /**
     * Dismissing the splash leads on to the download prompt, so a lite user with no maps still
     * sees it; a failure while removing the dialog is swallowed so this chain still runs.
     */
    private void SplashScreenClick() {
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
        try {
            ad.removeManagedDialog(1);
        } catch (Exception ex) {
            ;
        }
        promptToDownloadIfNecessary();
    }

    private boolean showLiteSplashScreen() {
        String package_name = AppType.getPackageName();
        boolean run_lite_version = AppType.isPackageLite(package_name);
        TrackStorePreferences tsp = TrackStorePreferences.getInstance();

        if (run_lite_version == true) {
            // The splash is shown only once: the flag is saved right after showDialog, so later
            // starts return false here.
            if (tsp.getLiteVerSplashScreenShown() == true) {
                return false;
            }

            ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
            ad.prepareInfoDialog(
                    ViewUtil.getString(ad, R.string.thanks_for_lite_title),
                    ViewUtil.getString(ad, R.string.thanks_for_lite_message),
                    _splashScreenClick);
            ad.showDialog(1);
            tsp.setLiteVerSplashScreenShown(true);
            tsp.savePreferences();
            return true;
        }

        return false;
    }


    /**
     * Returns true when a dialog was shown; the download prompt is tried here only when the splash
     * was not shown, because otherwise the splash button brings it up.
     */
    boolean execute() {
        boolean result = showLiteSplashScreen();
        if (result == false) {
            result = promptToDownloadIfNecessary();
        }
        return result;
    }

    /**
     * Example: a lite package whose splash was already shown and with 0 maps gives false from the
     * first check and true from the second; a non-lite package with 3 maps gives false.
     */
    static boolean shouldRunDownloadPrompter() {
        // get the package name. If the package name is lite, then show
        // the thank you splash screen
        String package_name = AppType.getPackageName();
        boolean run_lite_version = AppType.isPackageLite(package_name);

        boolean show_splashscreen = false;

        if (run_lite_version == true) {
            TrackStorePreferences tsp = TrackStorePreferences.getInstance();
            if (tsp.getLiteVerSplashScreenShown() == false) {
                show_splashscreen = true;
            }
        }

        if (show_splashscreen == false) {
            MapDb md = MapDb.getInstance();
            if (md.numDownloadedMaps() <= 0) {
                show_splashscreen = true;
            }
        }

        return show_splashscreen;
    }

    private boolean promptToDownloadIfNecessary() {
        MapDb md = MapDb.getInstance();
        // Nothing is shown once at least one map is downloaded.
        if (md.numDownloadedMaps() > 0) {
            return false;
        }
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
        ad.prepareCustomAskDialog(
                ViewUtil.getString(ad, R.string.ask_download_maps_title),
                ViewUtil.getString(ad, R.string.ask_download_maps_message),
                ViewUtil.getString(ad, R.string.yes),
                ViewUtil.getString(ad, R.string.no),
                _clickedYesForDownload,
                _clickedNoForDownload);
        // Id 2 matches removeManagedDialog(2) in both button handlers.
        ad.showDialog(2);
        return true;
    }

    private DialogInterface.OnClickListener _clickedYesForDownload =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ClickedYesForDownload();
                }
            };

    private DialogInterface.OnClickListener _clickedNoForDownload =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ClickedNoForDownload();
                }
            };

    private void ClickedYesForDownload() {
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
        try {
            ad.removeManagedDialog(2);
        } catch (Exception ex) {
            ;
        }
        // Yes hands over to the layout's grid-based download flow.
        _mlv.downloadUsingGrid();
    }

    private void ClickedNoForDownload() {
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
        try {
            ad.removeManagedDialog(2);
        } catch (Exception ex) {
            ;
        }
        giveDownloadHelpMessage();
    }

    private void giveDownloadHelpMessage() {
        ActivityWithBuiltInDialogs ad = (ActivityWithBuiltInDialogs) _mlv.getContext();
        ad.prepareInfoDialog(
                ViewUtil.getString(ad, R.string.download_cancelled_title),
                ViewUtil.getString(ad, R.string.download_cancelled_message),
                null);
        // Info dialog with no click listener, reusing id 1, so dismissing it leads nowhere else.
        ad.showDialog(1);
    }


}
