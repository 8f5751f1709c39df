/*
 * Represents a subscription as a type string, a start time in milliseconds and a duration in
 * seconds after which it counts as expired, so its end time is start plus duration. Instances are
 * read from XML elements and written back as a similar XML tag by toString. The static helpers
 * keep a Vector of subscriptions free of exact duplicates and sorted by type, then by end time.
 * findExpiredNotRenewedSubscrTypes relies on that sorted order to group entries of the same type
 * and decide, for each marine type, whether any unexpired entry remains.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.w3c.dom.Element;

import milator.storage.RestUrls;

class SubscriptionImpl implements Subscription {
	public SubscriptionImpl(String subscrType, long startTime, double disableExpiryInSecs) {
		_subscrType = subscrType;
		_startTime = startTime;
		_disableExpiryInSecs = disableExpiryInSecs;
	}
	/**
	 * A plain substring test, so any type containing "marine" anywhere, such as "marine_trial",
	 * counts as marine.
	 */
	static boolean isMarineSubscription(String subscrType) { return (subscrType.indexOf("marine") != -1); }
	public boolean isMarineSubscription() { return isMarineSubscription(_subscrType); }
	// the country code of a tide subscription is the part of the name before "tides"
	private final static String TIDES_SUBSTR_VAL = "tides";
	public static boolean isTideSubscription(String subscrType){ return (subscrType.indexOf(TIDES_SUBSTR_VAL) != -1); }
	/**
	 * Returns everything before the first "tides", so "abtides" gives "ab" and "tides" alone gives
	 * ""; a name without "tides" also gives "".
	 */
	public static String extractCountryCodeFromTideSubscrName(String subscrType) { 
		int index;
		if ((index = subscrType.indexOf(TIDES_SUBSTR_VAL)) != -1) {
			return subscrType.substring(0, index);
		}
		return "";
	}
	public boolean isMarineLiteSubscription() { if (_subscrType.equals("marine_trial")) return true; return false; }
	public String getSubscrType() { return _subscrType; }
	public int getCountryCode() { return RestUrls.getInstance().getCountryCodeFromServerSideSubscriptionName(_subscrType); }
	public double getDisableExpirySecs() {
		return _disableExpiryInSecs;
	}
	public void setDisableExpirySecs(double disableExpiryInSecs) {
		_disableExpiryInSecs = disableExpiryInSecs; 
	}
	public long getStartTimeMillis() { return _startTime; }
	/**
	 * The start time is widened to double before dividing so fractional seconds survive; a start
	 * of 5500 ms with a 60 s expiry ends at 65.5 s.
	 */
	public double getEndTimeSecs() { double startTimeInSecs = _startTime; startTimeInSecs = startTimeInSecs/1000; return _disableExpiryInSecs + startTimeInSecs; }
	public void setStartTimeMillis(long startTime) { _startTime = startTime; }
	/**
	 * Both numbers are truncated to whole seconds, so a start of 1500 ms is written as sts="1" and
	 * reads back through subscriptionFromXmlElement as 1000 ms. The type is written under "name",
	 * the attribute the reader falls back to.
	 */
	public String toString() {
		StringBuffer xmlText = new StringBuffer();	
		xmlText.append("<subscr ");
		xmlText.append(" name=\"" + _subscrType + "\" ");
		xmlText.append(" disableexpiry=\"" + (long)(_disableExpiryInSecs) + "\" ");
		xmlText.append(" sts=\"" + (long)(_startTime/1000) + "\" ");			 
		xmlText.append(" />");
		return xmlText.toString();
	}
	/**
	 * Returns null instead of throwing when anything fails, for example a missing or non-numeric
	 * disableexpiry or sts, since the empty string from a missing attribute does not parse as a
	 * number.
	 */
	public static Subscription subscriptionFromXmlElement(Element e) {
		try {
			String subscrType = e.getAttribute("subscrtype");
			if (subscrType == null || subscrType.equals("")) {
				// fall back to the "name" attribute
				subscrType = e.getAttribute("name");
			}
			String disableExpiryInSecs = e.getAttribute("disableexpiry");
			String startTimeSeconds = e.getAttribute("sts");
			// The expiry passes through float before it is widened to the double field.
			double expiry = Float.parseFloat(disableExpiryInSecs);
			// Seconds become milliseconds, so sts="12.5" becomes 12500.
			long sts1 = (long)(Double.parseDouble(startTimeSeconds)*1000);
			return new SubscriptionImpl(subscrType, sts1, expiry);
		} catch(Exception ex) {
		}
		return null;
	}
	/**
	 * Elapsed seconds are taken as an absolute value, so a start 10 s in the future with a 5 s
	 * expiry also counts as expired. Reaching the expiry exactly counts as expired.
	 */
	public boolean hasExpired() {
		double timeSinceCreationInSecs = System.currentTimeMillis() - getStartTimeMillis();
		timeSinceCreationInSecs = timeSinceCreationInSecs/1000;
		return (Math.abs(timeSinceCreationInSecs) >= getDisableExpirySecs());
	}
	// Static utility methods
	static Comparator getSubscriptionComparator() {
		return _subscriptionComparator;
	}
	/**
	 * A linear scan that needs an exact match on all three fields, including an exact double
	 * comparison of the expiry.
	 */
	static boolean hasSubscription(Vector subscrs, String subscrType, long startTime, double disableExpiryInSecs) {
		for (int i = 0; i < subscrs.size(); i++) {
			Subscription someSubscr = (Subscription)subscrs.elementAt(i);
			if (someSubscr.getStartTimeMillis() == startTime && someSubscr.getDisableExpirySecs() == disableExpiryInSecs &&
					someSubscr.getSubscrType().equals(subscrType)) {
				return true;
			}
		}
		return false;
	}
	public static Subscription SubscriptionObject(String subscrStr, long startTimeMillis, double disableExpiryInSecs) {
		return new SubscriptionImpl(subscrStr, startTimeMillis, disableExpiryInSecs);
	}
	/**
	 * Returns false and adds nothing for an exact duplicate. Otherwise it re-sorts the whole
	 * vector so the type-then-end-time order that findExpiredNotRenewedSubscrTypes needs still
	 * holds. The comparator casts to SubscriptionImpl, so the vector must hold only this class.
	 */
	static boolean addToSubscriptionArrayIfNecessary(Vector subscrs, String subscrType, long startTime, double disableExpiryInSecs) {
		if (hasSubscription(subscrs, subscrType, startTime, disableExpiryInSecs)) {
			return false;
		}
		Subscription subscr = SubscriptionObject(subscrType, startTime, disableExpiryInSecs);
		subscrs.addElement(subscr);
		Collections.sort(subscrs, getSubscriptionComparator());
		return true;
	}
	/**
	 * Expects subscrs sorted by type so that entries of one type are adjacent; otherwise a type is
	 * judged once per run. For example, sorted [marineA expired, marineA unexpired, marineB
	 * expired] puts marineA in the unexpired lists and marineB in the expired ones, and returns 2.
	 * The subscription recorded for a type is the last one in its run, which under the comparator
	 * is the one ending latest. The optional per-subscription vectors may be null.
	 */
	static int findExpiredNotRenewedSubscrTypes(Vector subscrs, Vector expiredSubscrTypes, Vector unexpiredSubscrTypes, 
												Vector expiredSubscrs, Vector unexpiredSubscrs) {
		// return 0 if no marine subscriptions exist
		// return 1 if marine subscriptions exist and none are expired
		// return 2 if marine subscriptions exist and at least some are expired. 
		if (subscrs == null || subscrs.size() == 0)
			return 0;

		Subscription prevSubscr = null;
		String prevSubscrType = null;

		int atLeastOneMarineSubPresent = 0;

		int status = -1;  // -1 unknown, 0 expired, 1 not expired

		for (int i = 0; i < subscrs.size(); i++) {
			SubscriptionImpl subscr = (SubscriptionImpl)subscrs.elementAt(i);
			String currSubscrType = subscr.getSubscrType();

			// A change of type closes the previous run, which is recorded only if it is marine,
			// and then starts a new run from the current entry.
			if (prevSubscrType != null && !prevSubscrType.equals(currSubscrType)) {
				if (SubscriptionImpl.isMarineSubscription(prevSubscrType)) {
					atLeastOneMarineSubPresent++;
					if (status == 0) {
						// subscriptions that have expired
						expiredSubscrTypes.addElement(prevSubscrType);
						if (expiredSubscrs != null)
							expiredSubscrs.addElement(prevSubscr);
					} else {
						unexpiredSubscrTypes.addElement(prevSubscrType);
						if (unexpiredSubscrs != null)
							unexpiredSubscrs.addElement(prevSubscr);
					}
				}

				// new subscription started, reset status.
				if (!subscr.hasExpired()) {
					status = 1;	// not expired
				} else {
					status = 0; // expired
				}
			} else {
				// Within a run, one unexpired entry fixes the status at 1; an expired entry can
				// only move the status from -1 to 0, never from 1 back to 0.
				if (status != 1) {  // no unexpired subscription of this type seen yet
					if (!subscr.hasExpired()) {
						status = 1;
					} else {
						if (status == -1) {
							status = 0;	// expired
						}
					}
				}
			}
			prevSubscr = subscr;
			prevSubscrType = subscr.getSubscrType();
		}

		// stuff left over?
		if (SubscriptionImpl.isMarineSubscription(prevSubscrType)) {
			atLeastOneMarineSubPresent++;
			if (status == 0) {
				// subscriptions that have expired
				expiredSubscrTypes.addElement(prevSubscrType);
				if (expiredSubscrs != null)
					expiredSubscrs.addElement(prevSubscr);
			} else {
				unexpiredSubscrTypes.addElement(prevSubscrType);
				if (unexpiredSubscrs != null)
					unexpiredSubscrs.addElement(prevSubscr);
			}
		}
		if (atLeastOneMarineSubPresent > 0) {
			// The test reads the size of the caller's vector as a whole, not only the entries this
			// call added.
			if (expiredSubscrTypes.size() > 0) {
				// at least some marine subscriptions that have expired
				return 2;
			} else {
				// marine subscriptions exist but have not expired
				return 1;
			}
		}
		return 0;
	}
	static int findExpiredNotRenewedSubscrTypes(Vector subscrs, Vector expiredSubscrTypes, Vector unexpiredSubscrTypes) {
		return findExpiredNotRenewedSubscrTypes(subscrs, expiredSubscrTypes, unexpiredSubscrTypes, null, null);
	}

	/**
	 * Orders by type string first, then by ascending end time, so within a type the latest-ending
	 * subscription sorts last.
	 */
	private static Comparator _subscriptionComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			SubscriptionImpl s1 = (SubscriptionImpl)o1;
			SubscriptionImpl s2 = (SubscriptionImpl)o2;
			int cmp = s1.getSubscrType().compareTo(s2.getSubscrType());
			if (cmp != 0) {
				return cmp;
			}
			// subscr string is same, order by end time
			double end1 = s1.getEndTimeSecs();
			double end2 = s2.getEndTimeSecs();
			if (end1 < end2) {
				return -1;
			} else if (end1 > end2) {
				return 1;
			} else { 
				return 0; 
			}
		}
	};

	String _subscrType;
	// subscr start time in msec since epoch.
	private long   _startTime;
	/**
	 * Duration in seconds, measured from _startTime, after which hasExpired reports true.
	 */
	private double _disableExpiryInSecs;
}
