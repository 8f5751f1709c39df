package milator.mbglintf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.view.ActivityWithBuiltInDialogs;

/*
 * AboutScreenHelper builds the help/about dialog and shows it in the given activity.
 */
class AboutScreenHelper {
  private ActivityWithBuiltInDialogs _activity;
  private final static String COPYRIGHT_SIGN = "\u00a9";


  AboutScreenHelper(ActivityWithBuiltInDialogs av) {
    _activity = av;
  }

  /**
   * Returns the app name followed by the version in parentheses. For example, app name "Charts"
   * with version "1.2" gives "Charts (v1.2)". If the version lookup failed, it gives "Charts (v)".
   */
  private String getAboutTitle() {
    StringBuffer aboutBuf = new StringBuffer();
    String versionName = getVersionName();
    String appName = getAppName();
    RestUrls urls = RestUrls.getInstance();
    return aboutBuf.append(appName + " (v" + versionName + ")").toString();
  }

  void aboutAction() {
    String aboutTitleString = getAboutTitle();
    _activity.prepareWebViewDialog(aboutTitleString, 
        "<table><tr><td><b>Help/Tips</a></td></tr><tr<td><ul>" +
            " <li>Start by adding your favorite charts via <b>'Add Maps+'</b></li><br>" +
            "<li>" + "For demo videos/help/FAQs visit <a href=\"https://www.samplemaps.example\">Sample Maps (samplemaps dot example) </a></li><br>" +
            "<li>Open the chart and press <b>menu button</b> to access all features</li>" +
            " <br><li>For support email us at <b>support AT samplemaps dot example</b>.</a></li>" +
            "<br> <li>Select <b>'Help/About Us'</b> to view this message any time.</li>" +
            "<br> " +
            "</ul></td></tr></table>", 
            getCopyRightMessage(),
        null);
    _activity.showDialog(10);
  }

  /**
   * Reads versionName from the package info of the activity's own package. Any exception leaves
   * the empty string, so callers never see a failure from this lookup.
   */
  private String getVersionName() {
    String versionName = "";
    try {
      PackageManager pm = _activity.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(_activity.getPackageName(), 0);
      versionName = pi.versionName;
    } catch (Exception e) {
      // do nothing
    }
    return versionName;
  }

  private String getAppName() {
    return AppType.getAppName();
  }

  /**
   * Joins the app name, the version, and the support email and website from RestUrls into one
   * text.
   */
  private String getAboutMessage() {
    StringBuffer aboutBuf = new StringBuffer();
    String versionName = getVersionName();
    String appName = getAppName();

    RestUrls urls = RestUrls.getInstance();
    aboutBuf.append(appName + " Version " + versionName + ":");
    aboutBuf.append("For technical support, please email " + urls.getSupportEmail() + " or visit " + urls.getWebsite() + ".");
    return aboutBuf.toString();
  }

  private String getCopyRightMessage() {
    return "Copyright " + COPYRIGHT_SIGN + " 2009 Example Corp. All Rights Reserved. This product has been derived in part from material from 3rd Parties. For detailed copyright notices and acknowledgements of 3rd parties, please visit https://www.samplemaps.example/main/tos";

  }
}
