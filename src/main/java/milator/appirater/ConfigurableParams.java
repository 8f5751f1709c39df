/*
 * Holds the tunable thresholds and dialog texts for the rating prompt, and converts them to and
 * from a one-line XML string. A new instance starts from the static defaults, and
 * setLocaleSpecificAlertDialogMessages can then replace the four texts with strings from app
 * resources. toString writes the numbers as attributes of an rpar element and the texts as CDATA
 * child elements, and can skip values equal to their defaults. parseFromString reads that form
 * back and overwrites only fields that are present and valid, so a compact string restores fully
 * only onto an object that still holds those defaults.
 */
package milator.appirater;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import milator.mbglintf.ViewUtil;
import milator.storage.TrackStorePreferences;
import milator.view.R;

class ConfigurableParams {
	// number of events to be seen by the raterstats to show appirater dialog
	static int DEFAULT_SIG_EVENTS_TILL_PROMPT = 3;
	/**
	 * Default texts; toString compares the current texts against these with equals, so they also
	 * decide which text elements a compact string leaves out.
	 */
	static String APPIRATER_MESSAGE_TITLE = "Liked our app?";
	static String APPIRATER_MESSAGE	= "Enjoying our app? Please help us make it better by rating on the App Store.";
	static String APPIRATER_RATE_BUTTON	= "Rate - Review";
	static String APPIRATER_RATE_LATER	= "Cancel";
	static int DEFAULT_MINIMUM_NUM_DOWNLOADS = 1;
	static int DEFAULT_DAYS_TILL_PROMPT = 1;
	static int DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT = 2;
	static int DEFAULT_DAYS_BEFORE_REMINDING = 3;
	static int DEFAULT_MAX_NUM_REMINDERS = 3;
	
	static boolean DEFAULT_SHOW_PERM_RATE_BUTTON_VAL = true;
	
	// Following strings are used to write this to a single line string.
	static String SHOW_PERM_BUTTON_KEY = "show_perm"; 
	/**
	 * Attribute names of the rpar element, shared by toString and parseFromString; renaming one
	 * makes strings already written unreadable for that field.
	 */
	static String NUM_SIG_EVENTS_KEY = "num_sig";
	static String NUM_MINIMUM_MAPS_KEY = "min_maps";
	static String NUM_DAYS_KEY = "num_days";
	static String NUM_MAP_VIEWS_KEY = "map_views";
	static String DAYS_BEFORE_REMINDING_KEY = "days_remind";
	static String MAX_REMINDERS_KEY =  "max_remind";
	
	/**
	 * Child element names; each holds one dialog text inside a CDATA section.
	 */
	static String TITLE_KEY = "title";
	static String MESSAGE_KEY = "message";
	static String RATE_BUTTON_KEY = "ok";
	static String CANCEL_BUTTON_KEY = "cncl";

	/**
	 * Current values, read directly by RatingParamsDb's getters. No range checks are applied, so a
	 * parsed 0 or negative count is kept as given.
	 */
	String _alertTitle;
	String _alertMessage;
	String _rateButtonText;
	String _rateCancelButtonText;
	
	boolean _okayToShowPermanentRateButton;
	int _sigEventsTillPrompt;
	int _minimumNumDownloads;
	int _daysTillPrompt;
	int _numTimesMapAppearsBeforePrompt;
	int _daysBeforeReminding;
	int _maxNumReminders;
	
	
	/**
	 * Copies every default into the instance fields, so no text is null and no count is left at
	 * zero before any parsing.
	 */
	private void resetToDefaults() {
    	_okayToShowPermanentRateButton = DEFAULT_SHOW_PERM_RATE_BUTTON_VAL;
    	_sigEventsTillPrompt = DEFAULT_SIG_EVENTS_TILL_PROMPT;
    	_minimumNumDownloads = DEFAULT_MINIMUM_NUM_DOWNLOADS;
    	_daysTillPrompt = DEFAULT_DAYS_TILL_PROMPT;
    	_numTimesMapAppearsBeforePrompt = DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT;
    	_daysBeforeReminding = DEFAULT_DAYS_BEFORE_REMINDING;
    	_maxNumReminders = DEFAULT_MAX_NUM_REMINDERS;
    	_alertTitle = APPIRATER_MESSAGE_TITLE;
    	_alertMessage = APPIRATER_MESSAGE;
    	_rateButtonText	= APPIRATER_RATE_BUTTON;
    	_rateCancelButtonText = APPIRATER_RATE_LATER;    	
    }
	
	
	ConfigurableParams() {
		resetToDefaults();
	}
	
	/**
	 * Replaces only the four dialog texts, using resource strings for the current locale; numeric
	 * fields are untouched. Because toString compares against the constant defaults, a translated
	 * text counts as non-default and is written even in compact form.
	 */
	void setLocaleSpecificAlertDialogMessages(Context ctx) {
		_alertTitle = ViewUtil.getString(ctx, R.string.rate_dialog_title);
		_alertMessage = ViewUtil.getString(ctx, R.string.rate_dialog_message);
		_rateButtonText = ViewUtil.getString(ctx, R.string.rate_dialog_rate);
		_rateCancelButtonText = ViewUtil.getString(ctx, R.string.rate_dialog_cancel);
	}

	//<rpar show_perm="1" num_sig="4" min_maps="3" num_days="2" map_views="2" days_remind="2" max_remind="3">
	//<title><![CDATA[Liked our app?]]></title><message><![CDATA[Enjoying our app? Please help us make it better by rating on the App Store.]]></message><ok><![CDATA[Rate - Review]]></ok><cncl><![CDATA[Cancel]]></cncl>
	//</rpar>
	String toString(boolean includeDefaultVals) {
		// With includeDefaultVals false, each field equal to its default is skipped. For example,
		// defaults except _sigEventsTillPrompt = 4 give <rpar  num_sig="4" ></rpar>; the doubled
		// space comes from the leading space of each attribute.
		StringBuffer sb = new StringBuffer();
		sb.append("<rpar ");
		if (includeDefaultVals || (_okayToShowPermanentRateButton != DEFAULT_SHOW_PERM_RATE_BUTTON_VAL)) {
			// The flag is stored as 1 or 0, and parseFromString maps it back with a
			// greater-than-zero test.
			sb.append(" " + SHOW_PERM_BUTTON_KEY + "=\"" + (_okayToShowPermanentRateButton ? "1" : "0") + "\"");
		}
		if (includeDefaultVals || (_sigEventsTillPrompt != DEFAULT_SIG_EVENTS_TILL_PROMPT)) {
			sb.append(" " + NUM_SIG_EVENTS_KEY + "=\"" + _sigEventsTillPrompt + "\"");
		}
		if (includeDefaultVals || (_minimumNumDownloads != DEFAULT_MINIMUM_NUM_DOWNLOADS)) {
			sb.append(" " + NUM_MINIMUM_MAPS_KEY + "=\"" + _minimumNumDownloads + "\"");
		}
		if (includeDefaultVals || (_daysTillPrompt != DEFAULT_DAYS_TILL_PROMPT)) {
			sb.append(" " + NUM_DAYS_KEY + "=\"" + _daysTillPrompt + "\"");
		}
		if (includeDefaultVals || (_numTimesMapAppearsBeforePrompt != DEFAULT_NUM_TIMES_MAP_APPEARS_BEFORE_PROMPT)) {
			sb.append(" " + NUM_MAP_VIEWS_KEY + "=\"" + _numTimesMapAppearsBeforePrompt + "\"");
		}
		if (includeDefaultVals || (_daysBeforeReminding != DEFAULT_DAYS_BEFORE_REMINDING)) {
			sb.append(" " + DAYS_BEFORE_REMINDING_KEY + "=\"" + _daysBeforeReminding + "\"");
		}				
		if (includeDefaultVals || (_maxNumReminders != DEFAULT_MAX_NUM_REMINDERS)) {
			sb.append(" " + MAX_REMINDERS_KEY + "=\"" + _maxNumReminders + "\"");
		}
		// Attributes end here; the texts follow as CDATA child elements, where quotes, < and &
		// need no escaping.
		sb.append(" >");
		
		// equals is called on the current text, so these fields must be non-null at this point.
		if (includeDefaultVals || (!_alertTitle.equals(APPIRATER_MESSAGE_TITLE))) {
			sb.append("<" + TITLE_KEY + "><![CDATA[" + _alertTitle + "]]></" + TITLE_KEY + ">");
		} 
		if (includeDefaultVals || 	(!_alertMessage.equals(APPIRATER_MESSAGE))) {
			sb.append("<" + MESSAGE_KEY + "><![CDATA[" + _alertMessage + "]]></" + MESSAGE_KEY + ">");
		}
										
		if (includeDefaultVals || (!_rateButtonText.equals(APPIRATER_RATE_BUTTON))) {
			sb.append("<" + RATE_BUTTON_KEY + "><![CDATA[" + _rateButtonText + "]]></" + RATE_BUTTON_KEY + ">");
		}
		if (includeDefaultVals ||
			!_rateCancelButtonText.equals(APPIRATER_RATE_LATER)) {
			sb.append("<" + CANCEL_BUTTON_KEY + "><![CDATA[" + _rateCancelButtonText + "]]></" + CANCEL_BUTTON_KEY + ">");
		}

		sb.append("</rpar>");

		return sb.toString();
	}
	
	boolean parseFromString(String s) {
		// Only the outer catch sets this to false, so true does not mean every field was present
		// or valid.
		boolean retval = true;
		if (s == null) {
			return false; // Nothing to parse from, so returning false.
		} else {
		    try {
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        // Refuse DOCTYPE declarations so no external entities get resolved.
		        try {
		        	// With this feature set, input containing a DOCTYPE makes db.parse throw; the
		        	// outer catch then returns false and no field changes.
		        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        } catch (ParserConfigurationException e) {
		        	// Feature not supported by this parser.
		        }
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        // Encoded as UTF-8, the XML default when no encoding is declared, so non-ASCII
		        // dialog text survives the round trip.
		        InputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
		        // Parse the XML into an in-memory DOM.
		        Document doc = db.parse(is);
		        // The root element's name is not checked; attributes and child tags are read from
		        // whatever element is outermost.
		        Element rootEl = doc.getDocumentElement();
		        // normalize merges adjacent text nodes under the root, so each text value is
		        // looked up as one node.
		        rootEl.normalize();		        
		        
		        // Per DOM, getAttribute returns an empty string for a missing attribute, and the
		        // checks below skip it just as they skip null.
		        String showPermButtonStr = rootEl.getAttribute(SHOW_PERM_BUTTON_KEY);
		        String numSigEventsStr = rootEl.getAttribute(NUM_SIG_EVENTS_KEY);
		        String minNumDownloadsStr = rootEl.getAttribute(NUM_MINIMUM_MAPS_KEY);
		        String numDaysStr = rootEl.getAttribute(NUM_DAYS_KEY);
		        String numMapViewsStr = rootEl.getAttribute(NUM_MAP_VIEWS_KEY);
		        String numDaysRemindingStr = rootEl.getAttribute(DAYS_BEFORE_REMINDING_KEY);
		        String maxRemindersStr = rootEl.getAttribute(MAX_REMINDERS_KEY);
		        
		        // Any value above zero enables the button: "1" or "7" gives true, and "0" or "-1"
		        // gives false. "yes" throws and keeps the old value.
		        if ((showPermButtonStr != null) && !showPermButtonStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(showPermButtonStr, 10);
		        		_okayToShowPermanentRateButton = (tmpVal > 0);
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}
		        }
		        
		        if ((numSigEventsStr != null) && !numSigEventsStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		// Out-of-range text such as "99999999999" fails parseInt just as
		        		// non-digits do, so the field keeps its prior value; the same holds for
		        		// each attribute below.
		        		tmpVal = Integer.parseInt(numSigEventsStr, 10);
		        		_sigEventsTillPrompt = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }
		        
		        if ((minNumDownloadsStr != null) && !minNumDownloadsStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(minNumDownloadsStr, 10);
		        		_minimumNumDownloads = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }

		        if ((numDaysStr != null) && !numDaysStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(numDaysStr, 10);
		        		_daysTillPrompt = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }
		        
		        if ((numMapViewsStr != null) && !numMapViewsStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(numMapViewsStr, 10);
		        		_numTimesMapAppearsBeforePrompt = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }
		        
		        if ((numDaysRemindingStr != null) && !numDaysRemindingStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(numDaysRemindingStr, 10);
		        		_daysBeforeReminding = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }
		        
		        if ((maxRemindersStr != null) && !maxRemindersStr.equals("")) {
		        	int tmpVal = 0;
		        	try {
		        		tmpVal = Integer.parseInt(maxRemindersStr, 10);
		        		_maxNumReminders = tmpVal;
		        	} catch (Exception e) {
		        		// Keep the previous value.
		        	}		        	
		        }	
		               
		        // A null result leaves the current text unchanged; any non-null result, even an
		        // empty one, replaces it.
		        String alertTitleStr = TrackStorePreferences.getTextFieldOfATag(rootEl, TITLE_KEY);
		        if (alertTitleStr != null) {
		        	_alertTitle = alertTitleStr;
		        }
		        String alertMessageStr = TrackStorePreferences.getTextFieldOfATag(rootEl, MESSAGE_KEY);
		        if (alertMessageStr != null) {
		        	_alertMessage = alertMessageStr;
		        }
		        String rateButtonStr = TrackStorePreferences.getTextFieldOfATag(rootEl, RATE_BUTTON_KEY);
		        if (rateButtonStr != null) {
		        	_rateButtonText = rateButtonStr;
		        }
		        String cancelButtonStr = TrackStorePreferences.getTextFieldOfATag(rootEl, CANCEL_BUTTON_KEY);
		        if (cancelButtonStr != null) {
		        	_rateCancelButtonText = cancelButtonStr;
		        }
		    } catch (Exception e) {
		  	  // Fields assigned before the exception keep their new values, so a failure midway
		  	  // can leave a mix of parsed and earlier values.
		  	  retval = false;
		    }
		}

		return retval;
	}
	
}
