/*
 * Hosts the settings screen built by OptionsViewBuilder, plus a menu with diagnose, cache-delete
 * and register actions. Save closes the screen unless the builder reports an error, which is shown
 * in an info dialog; Cancel always closes. The diagnose action gathers device identifiers, a
 * directory and display density into a tagged text block and shows it in an editable dialog to be
 * copied and emailed. Cache deletion and key registration are handed to helper utilities; only the
 * cache deleter is kept, so that onPause can pass the pause on to it.
 */
package milator.view;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import milator.storage.DeviceContext;
import milator.storage.RestUrls;

public class OptionsActivity extends ActivityWithBuiltInDialogs
{
	/**
	 * These menu item ids are matched in onOptionsItemSelected.
	 */
	final private static int DIAGNOSE_CONTEXT_ID = 0;
	final private static int PURGE_ALL_CACHE_ID = 1;
	private static final int REGISTER_ID = 2;

	final private static String DIAGNOSE_CONTEXT_STR = "Diagnose Contexts";	
	final private static String PURGE_ALL_CACHE_STR = "Delete Cache";
	
	private static final String REGISTER_STR = "Register";

	private OptionsViewBuilder _optBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setTitle("Settings");
        
        // The view is built before the listeners are set and before it becomes the content view.
        _optBuilder = new OptionsViewBuilder(this);
        _optBuilder.buildView();
        
        _optBuilder.setSaveClickListener(_saveClick);
        _optBuilder.setCancelClickListener(_cancelClick);

        setContentView(_optBuilder.getView());
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * The builder reports err and a message; when err is false the screen finishes, otherwise mesg
	 * is shown.
	 */
	OptionsViewBuilder.OptionsClickListener _saveClick = new OptionsViewBuilder.OptionsClickListener()
    {
        public void onClick(View v, boolean err, String mesg)
        {
            if(err == false)
            {
                finish();
            }
            else
            {
                prepareInfoDialog("Settings Error", mesg, null);
        		showDialog(1);
            }
        }
    };

    OptionsViewBuilder.OptionsClickListener _cancelClick = new OptionsViewBuilder.OptionsClickListener()
    {
        public void onClick(View v, boolean err, String mesg)
        {
            finish();
        }
    };

	
    /**
     * Any item tap closes dialog 7, and the exception thrown when that dialog was never shown is
     * swallowed.
     */
    AdapterView.OnItemClickListener _actionListCallback = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView parent, View view, int position, long id) 
        {
            try
            {
                dismissDialog(7);
            }
            catch(Exception e)
            {
            }
        }
    };

    /**
     * Returns four entries read from DeviceContext in a fixed order.
     */
    private String[] getDeviceInfoContexts()
    {
        String[] res = new String[4];
        res[0] = DeviceContext.getDeviceId();
        res[1] = DeviceContext.getAndroidIdUsingPhoneManager(this);
        res[2] = DeviceContext.getAndroidIdUsingPhoneManager(this);
        res[3] = DeviceContext.getAndroidIdDeprecated(this);
        return res;
    }

    /**
     * Keeps "null" out of the diagnostic text, so a missing value gives an empty element such as
     * <sec></sec>.
     */
    private static final String NullToEmpty(String str)
    {
        return (str == null? "":str);
    }

    private String getDiagnosisString()
    {
        StringBuffer contentSB = new StringBuffer();
        String cur = NullToEmpty(DeviceContext.getDeviceId());
        String tpm = NullToEmpty(DeviceContext.getAndroidIdUsingPhoneManager(this));
        String sec = NullToEmpty(DeviceContext.getAndroidIdUsingSecure(this));
        String dep = NullToEmpty(DeviceContext.getAndroidIdDeprecated(this));
        String fke = NullToEmpty(DeviceContext.getFakeDeviceId());
        String dir = NullToEmpty(DeviceContext.getTopDirectory());
        float dsf = DeviceContext.getDensityScaleFactor();
        // den starts at 0 and is then overwritten with the density from the default display's
        // metrics.
        float den = 0;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        den = dm.density;
        
        contentSB.append("<diag>\n");
        contentSB.append("<cur>" + cur + "</cur>\n");
        contentSB.append("<tpm>" + tpm + "</tpm>\n");
        contentSB.append("<sec>" + sec + "</sec>\n");
        contentSB.append("<dep>" + dep + "</dep>\n");
        contentSB.append("<fke>" + fke + "</fke>\n");
        contentSB.append("<dir>" + dir + "</dir>\n");
        contentSB.append("<dsf>" + dsf + "</dsf>\n");
        contentSB.append("<den>" + den + "</den>\n");
        
        String model = Build.MODEL;
        if(model == null){model = "";}
        String display = Build.DISPLAY;
        if(display == null){display = "";}
        String product = Build.PRODUCT;
        if(product == null){product = "";}
        
        // Each Build field is replaced with "" if null, then they are joined as product, model and
        // display with spaces. The result goes inside CDATA so characters in these strings do not
        // break the surrounding tags.
        String device = product + " " + model + " " + display;
        
        contentSB.append("<device><![CDATA[" + device + "]]></device>\n"); 
        contentSB.append("</diag>\n");

        
        return contentSB.toString();
    }

    private void diagnoseContexts()
    {
        String diagString = getDiagnosisString();
        // The text is shown in a text input dialog (id 4) so it can be selected and copied; the
        // prompt appends the support email from RestUrls.
        prepareTextInputDialog("Diagnosis Info", "Copy paste and email to:" + RestUrls.getInstance().getSupportEmail(), diagString, null, null);
        showDialog(4);
    }

    /**
     * Holds the most recent cache deleter, kept only so onPause can pass the pause on to it; it
     * stays null until the menu action is used.
     */
    private BaseMapCacheDeleterUtil _bmcdu = null;

    @Override
    protected void onPause()
    {
        if(_bmcdu != null)
        {
            _bmcdu.OnActivityPause();
        }
        super.onPause();
    }

    void purgeAllCache() 
    {
        // Each use makes a new deleter and replaces the reference to any earlier one.
        _bmcdu = new BaseMapCacheDeleterUtil(this);
        _bmcdu.execute();
    }
    
    private void registerAction()
    {
        // Started with a null second argument and no reference kept, so a pause does not reach it.
        KeyVerificationUtil kvu = new KeyVerificationUtil(this, null);
        kvu.execute();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        addHomeButtonToMenu(menu);
        menu.add(0, DIAGNOSE_CONTEXT_ID, 0, DIAGNOSE_CONTEXT_STR);
        menu.add(0, PURGE_ALL_CACHE_ID, 0, PURGE_ALL_CACHE_STR);
        menu.add(0, REGISTER_ID, 0, REGISTER_STR);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();

        switch(itemId)
        {
	        case DIAGNOSE_CONTEXT_ID:
	            diagnoseContexts();
	            return true;
	            
	        case PURGE_ALL_CACHE_ID:
	            purgeAllCache();
	            return true;
	            
	        case REGISTER_ID:
	            registerAction();
	            return true;
	            
	        case android.R.id.home:
	            return actionBarButtonClick();                
	        
	        // Item 9999 leads to the home screen, and any other id returns false.
	        case 9999:
                return goToHomeScreen(this);
                
	        default:
	            return false;
        }
    }
    
    /**
     * The action bar's home button behaves like Back.
     */
    protected boolean actionBarButtonClick()
    {
        return defaultBackButtonAction();
    }
}
