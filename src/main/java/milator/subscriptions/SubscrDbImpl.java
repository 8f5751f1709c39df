/*
 * Keeps the app's subscriptions as an in-memory Vector backed by an XML file in the preferences
 * base directory, and answers feature, notification and button questions from that list. The
 * constructor loads the file. parseSubscriptionsFromString and subscriptionArrayToString convert
 * between the XML text and a Vector of Subscription objects. The mutating methods replace or
 * extend that Vector and then rewrite the file. The static Impl methods fetch the singleton
 * through SubscrDb.getInstance() and classify its entries into expired and valid groups through
 * SubscriptionImpl. Their results depend on whether "marine_trial", the lite type, is the only
 * type present in a group.
 */
package milator.subscriptions;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Dbg;
import milator.util.FileUtil;

/**
 * The static Impl methods below cast SubscrDb.getInstance() to this class, so they only work while
 * the singleton is a SubscrDbImpl.
 */
class SubscrDbImpl extends SubscrDb {

    /**
     * Live list of Subscription objects. Parsing replaces it with a new sorted Vector, so text
     * that fails to parse leaves the previous list in place.
     */
    private Vector _subscriptions = null;

    /**
     * A non-lite subscription counts as about to expire within 15 * 24 * 3600 = 1,296,000 seconds
     * (15 days) of its end. The lite window below is 6 * 3600 = 21,600 seconds, six hours.
     */
    public static final double THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE 	= 15 * 24 * 3600.0;
    public static final double THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE 	= 6 * 3600.0;

    /**
     * Codes compared against the classification result and returned by
     * processExpiredSubscriptions. There, 2 takes precedence: it means at least one non-lite entry
     * was found, and 1 means only lite ones were.
     */
    static private final int HAS_EXPIRED_FOUND_NONE 					= 0;
    static private final int HAS_EXPIRED_FOUND_LITE 					= 1;
    static private final int HAS_EXPIRED_FOUND_PREMIUM 					= 2;
    /**
     * Codes returned by processValidSubscriptions, with the same precedence of premium over lite;
     * none means nothing fell inside its threshold.
     */
    static private final int ABOUT_TO_EXPIRE_FOUND_NONE 				= 0;
    static private final int ABOUT_TO_EXPIRE_FOUND_LITE 				= 1;
    static private final int ABOUT_TO_EXPIRE_FOUND_PREMIUM 				= 2;

    /**
     * Joined to the preferences base directory by getSubscriptionDbFileUrl.
     */
    private String SUBSCRIPTION_FILE_NAME = "rcsbus.db";

    /**
     * Newest network refresh job, kept so the next refreshSubs call can cancel it before starting
     * another.
     */
    PopulateSubscrDbOverNetwork     _refreshSubs = null;

    /**
     * The list starts empty so that a missing or unreadable file still leaves a usable, empty
     * database; the stored XML is then loaded over it.
     */
    SubscrDbImpl() {
        super();

        _subscriptions = new Vector();
        loadDbFromFile();
    }
    /**
     * Returns a sorted Vector, or null on any exception: null input, malformed XML, or a subscr
     * element that SubscriptionImpl fails on. Every caller treats null as "keep the current list".
     */
    static Vector parseSubscriptionsFromString(String s) {
        try {
            Vector vSubs = new Vector();
            //Parse the xml text in s to populate vSubs.

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, a document containing one fails to parse and
            // ends in the null result. A parser that lacks the feature throws here and keeps its
            // defaults.
            try {
                //Do not accept DTDs, so no external entities get resolved.
                dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            } catch( ParserConfigurationException pce ) {
                //Feature not supported by this parser.
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Encoding the text as UTF-8 bytes matches the XML default encoding used when the
            // document declares none.
            byte[] utf8 = s.getBytes("UTF-8");
            InputStream is = new ByteArrayInputStream( utf8 );

            Document doc = db.parse( is );

            Element rootElement = doc.getDocumentElement();
            // normalize merges adjacent text nodes, so each element's text is read as a single
            // node.
            rootElement.normalize();

            // Finds subscr elements at any depth below the root, in document order. A document
            // with none yields an empty, non-null Vector.
            NodeList subscrs = rootElement.getElementsByTagName( "subscr" );

            int numSubscrs = subscrs.getLength();
            for( int i = 0; i < numSubscrs; i++ ) {

                Node n = subscrs.item( i );
                // The cast holds because getElementsByTagName returns only elements.
                Element subscrNode = (Element) n ;
                Subscription subscr = SubscriptionImpl.subscriptionFromXmlElement( subscrNode );
                vSubs.addElement( subscr );
            }
            // Every list loaded or replaced through this parser is ordered by SubscriptionImpl's
            // comparator. Entries added later by addSubscriptionToDb go through SubscriptionImpl's
            // own add routine instead.
            Collections.sort( vSubs, SubscriptionImpl.getSubscriptionComparator() );

            return vSubs;
        } catch( Exception e ) {
            return null;
        }
    }
    /**
     * Produces the text written to the file: each entry's toString() plus a newline, between the
     * subscriptions tags. A null or empty list gives just the two tags. To be read back, each
     * entry's text must parse as a subscr element under that root.
     */
    static String subscriptionArrayToString( Vector subscriptions ) {
        StringBuffer dbInXml = new StringBuffer();
        dbInXml.append( "<subscriptions>" );
        if( subscriptions != null ) {
            for( int i = 0; i < subscriptions.size(); ++i ) {
                Subscription subscr = (Subscription) subscriptions.elementAt( i );
                dbInXml.append( subscr.toString() );
                dbInXml.append( "\n" );
            }
        }
        dbInXml.append( "</subscriptions>" );

        return dbInXml.toString();
    }
    /**
     * Adds a slash only when one is missing, so bases "files" and "files/" both give
     * "files/rcsbus.db".
     */
    public String getSubscriptionDbFileUrl() {
        String fileUrl = TrackStorePreferences.getInstance().getBaseDirUrl();

        if( !fileUrl.endsWith( "/" ) ) {
            fileUrl += "/";
        }
        fileUrl += SUBSCRIPTION_FILE_NAME;
        return fileUrl;
    }
    /**
     * The text is parsed first. Only when parsing succeeds are the text itself written to the file
     * and the list replaced. Text that does not parse leaves the file and list unchanged and still
     * returns true; false means an exception was thrown.
     */
    public boolean saveToSubscrDb( String subscriptionsAsString ) {
        try {
            Vector subscr = parseSubscriptionsFromString( subscriptionsAsString );
            if( subscr != null ) {
                //Write contents ( subscriptions ) to the file system.
                FileUtil.writeStringToFile( getSubscriptionDbFileUrl(), subscriptionsAsString );

                _subscriptions = subscr;
            }
            return true;
        } catch( Exception e ) {
            return false;
        }
    }
    // Replace all current entries with the ones in string below
    boolean overwriteSubscriptionDb( String replaceEntriesWith ) {
        // Unlike saveToSubscrDb, this writes the re-serialized list rather than the input text. It
        // writes even when parsing fails, which rewrites the current list. The result is that of
        // saveSubscrDb alone.
        try {
            Vector newSubscr = parseSubscriptionsFromString( replaceEntriesWith );
            if( newSubscr != null ) {
                _subscriptions = newSubscr;
            }
            return saveSubscrDb( );
        } catch( Exception e ) {
            return false;
        }
    }
    /**
     * Runs once, from the constructor. A missing file, a null read or unparsable text all keep the
     * current list. Any exception is logged and swallowed, so construction never fails because of
     * the file.
     */
    private void loadDbFromFile() {
        //Load from the file.
        try {
            String fileUrl = getSubscriptionDbFileUrl();
            if( FileUtil.exists( fileUrl ) ) {

                //Read contents of the file by the name store in fileUrl.
                String inputXml = FileUtil.readStringFromFile( fileUrl );
                if( inputXml != null ) {
                    Vector subscr = parseSubscriptionsFromString( inputXml );
                    if( subscr != null ) {
                        _subscriptions = subscr;
                    }
                }
            }
        } catch( Exception e ) {
            //Log the exception together with its stack trace.
            StringWriter sw = new StringWriter();
            // The trace is printed into a StringWriter so it can be logged through Dbg.println as
            // one string.
            PrintWriter err_pw = new PrintWriter( sw );
            e.printStackTrace( err_pw );
            String stackTrace = sw.toString();

            Dbg.println( "mbgl:loadDbFromFile:exc:" + e.toString() );
            Dbg.println( "mbgl:loadDbFromFile:stack:" + stackTrace );
        }
    }
    /**
     * Returns the field itself, so changes made by callers alter the list in memory without
     * writing the file.
     */
    Vector     getSubscriptionsV() {
        return _subscriptions;
    }
    /**
     * The callers below compare SubscriptionImpl's result against the HAS_EXPIRED_FOUND codes. The
     * two caller-supplied Vectors receive the expired and valid subscription types.
     */
    int getExpiredAndValidSubscrTypes( Vector expiredTypesRetVal, Vector validTypesRetVal ) {
        return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                getSubscriptionsV(),
                expiredTypesRetVal,
                validTypesRetVal
        );
    }
    /**
     * Also fills expiredSubscrs and validSubscrs with the Subscription objects themselves, which
     * the process methods need for types and end times.
     */
    int getExpiredAndValidSubscrTypes( Vector expiredTypesRetVal, Vector validTypesRetVal, Vector expiredSubscrs, Vector validSubscrs ) {
        return SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                getSubscriptionsV(),
                expiredTypesRetVal,
                validTypesRetVal,
                expiredSubscrs,
                validSubscrs
        );
    }

    /**
     * Adds a new subscription to the subscription db, unless it is already there.
     *
     * @param subscrType    : The type of the subscription
     * @param endTimeSecs   : End time of the subscription.
     * @param price         : Price of the subscription.
     * @return              : true if this subscription was added as new. False otherwise.
     */
    @Override
    public boolean addSubscriptionToDb(
            String subscrType,
            long   endTimeSecs,
            double price
    ) {
        // This initial true is always overwritten by the SubscriptionImpl result.
        boolean addedAsNew = true;

        if( _subscriptions == null ) {
            _subscriptions = new Vector();
        }
        // SubscriptionImpl appends to the live list only when it finds no matching entry. The file
        // is rewritten only after a real addition, and the save result is not passed back to the
        // caller.
        addedAsNew = SubscriptionImpl.addToSubscriptionArrayIfNecessary(
                _subscriptions,
                subscrType,
                endTimeSecs,
                price
        );

        if( addedAsNew ) {
            saveSubscrDb();
        } else {
            //This exists.
            Dbg.println( "mbgl:Adding subscription that already exists." );
        }

        return addedAsNew;
    }

    /**
     * Writes the whole list in the subscriptionArrayToString format. Any exception, from
     * serializing or writing, turns into false.
     */
    private boolean saveSubscrDb() {
        boolean bSavedOk = true;

        try {
            //Save the subscription Db.
            String subscriptionsAsXml = subscriptionArrayToString( _subscriptions );
            FileUtil.writeStringToFile( getSubscriptionDbFileUrl(), subscriptionsAsXml );
        } catch( Exception e ) {
            bSavedOk = false;
        }
        return bSavedOk;
    }

    @Override
    public void clearSubs() {
        // Empties the Vector in place, so anyone holding it from getSubscriptionsV sees it empty
        // too, then persists the empty database.
        _subscriptions.removeAllElements();
        saveSubscrDb();
    }

    /**
     * True only when the list is non-empty and every type equals "marine_trial". For example,
     * ["marine_trial"] gives true, ["marine_trial","x"] gives false, and [] gives false.
     */
    static boolean onlyMarineliteInThisArray( Vector types ) {
        int numTypes = types.size();
        if( numTypes > 0 ) {
            for( int i = 0; i < numTypes; ++i ) {
                String type = (String) types.elementAt( i );
                if( !type.equals( "marine_trial" ) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same test over Subscription objects, reading each type through getSubscrType.
     */
    static boolean onlyMarineliteInThisSubscrArray( Vector subscrs ) {
        int numSubscrs = subscrs.size();
        if( numSubscrs > 0 ) {
            for( int i = 0; i < numSubscrs; ++i ) {
                Subscription subscr = (Subscription) subscrs.elementAt( i );
                if( !subscr.getSubscrType().equals( "marine_trial" ) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @return  0 if the GPS feature is allowed, otherwise 1 or 2 as the reason it is not.
     */
    public static short allowGpsFeatureImpl() {
        short status = 0;

        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();

        Vector expiredSubscrTypes = new Vector();
        Vector validSubscrTypes = new Vector(); //Valid subscriptions.

        // Status by code. None expired or lite-only expired gives 0. With the premium code and
        // something valid, the result is 0 when marine_trial is the only expired type and 1
        // otherwise. With nothing valid, it is 2 when marine_trial is the only expired type and 1
        // otherwise. Any other code gives 2. Example: expired ["marine_trial"] with no valid types
        // gives 2.
        int getAnswer = subscrDb.getExpiredAndValidSubscrTypes( expiredSubscrTypes, validSubscrTypes );

        if( getAnswer == HAS_EXPIRED_FOUND_NONE ) {
            status = 0;
        } else if( getAnswer == HAS_EXPIRED_FOUND_LITE ) {
            status = 0;
        } else if( getAnswer == HAS_EXPIRED_FOUND_PREMIUM ) {
            boolean hasValidSubscrs = validSubscrTypes.size() > 0;
            boolean onlyMarineliteSubscrIsExpired = SubscrDbImpl.onlyMarineliteInThisArray( expiredSubscrTypes );

            if( hasValidSubscrs ) {
                if( onlyMarineliteSubscrIsExpired ) {
                    //Only marinelite has expired, other subscriptions are valid.
                    status = 0;
                } else {
                    status = 1;
                }

            } else {
                //No subscription is valid.
                if( onlyMarineliteSubscrIsExpired ) {
                    status = 2;
                } else {
                    status = 1;
                }
            }
        } else {
            status = 2;
        }
        return status;
    }

    /**
     * @param  countryCode  Country code to look for in the tide subscriptions.
     * @return  true if only marinelite subscrs exist and one of them is valid, or if there is
     *          a non-expired tide subscr in the db for the given country code.
     *          false, otherwise.
     */
    public static boolean hasValidTideSubscriptionForCountryImpl( String countryCode ) {
        boolean hasMatch = false;

        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();

        // The live list is read directly, and an empty list returns false. The first pass records
        // whether every entry is marine_trial and whether any of them has not expired. The tide
        // search runs only when that shortcut fails.
        Vector subscrVector = subscrDb.getSubscriptionsV();

        int numSubscrs = subscrVector.size();
        if( numSubscrs > 0 ) {
            boolean onlyMarineliteSubscr = true; //Only marinelite subscr has been purchased.
            boolean hasValidMarineliteSubscr = false;

            for( int i = 0; i < numSubscrs; ++i ) {
                Subscription subscr = (Subscription) subscrVector.elementAt( i );
                String subscrType = subscr.getSubscrType();

                if( !subscrType.equals( "marine_trial" ) ) {
                    onlyMarineliteSubscr = false;
                } else {
                    if( !subscr.hasExpired() ) {
                        hasValidMarineliteSubscr = true;
                    }
                }
            }
            // Example: a single expired marine_trial fails the shortcut, and the second pass finds
            // no tide entry, so the result is false. An unexpired marine_trial alongside any other
            // type also falls through to the country check.
            if( onlyMarineliteSubscr && hasValidMarineliteSubscr ) {
                hasMatch = true;
            } else {
                for( int i = 0; i < numSubscrs; ++i ) {
                    Subscription subscr = (Subscription) subscrVector.elementAt( i );
                    if( !subscr.hasExpired() ) {
                        ///////////////
                        //Valid subscr.
                        //If TIDE based subscr and country code matches return true.
                        ///////////////
                        String subscrType = subscr.getSubscrType();
                        if( SubscriptionImpl.isTideSubscription( subscrType ) ) {
                            String ccFromSubscr = SubscriptionImpl.extractCountryCodeFromTideSubscrName( subscrType );
                            // The comparison ignores case, so "us" matches "US". The first
                            // unexpired matching tide entry ends the scan.
                            if( countryCode.equalsIgnoreCase( ccFromSubscr ) ) {
                                hasMatch = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return hasMatch;
    }

    /**
     * Add the subscriptions that expire within the threshold time to resultSubscrs
     * and then return the notification type.
     *
     * If we find at least one non-lite subscription, we return
     * ABOUT_TO_EXPIRE_FOUND_PREMIUM.
     *
     * If we find it is only lite, we return ABOUT_TO_EXPIRE_FOUND_LITE.
     *
     * If there is none, we return ABOUT_TO_EXPIRE_FOUND_NONE.
     *
     * Lite subscriptions are skipped when onlyMarineliteSubscrsToBeProcessed is true.
     */
    private static int processValidSubscriptions(
            Vector allValidSubscrs,
            Vector resultSubscrs,
            boolean onlyMarineliteSubscrsToBeProcessed ) {

        // Current time in milliseconds; it is divided by 1000 on the next line to compare with
        // getEndTimeSecs.
        double cutOffTime = System.currentTimeMillis();
        double currTimeSecs = cutOffTime / 1000.0;
        double timeUntilExpSecs = 0.0;

        int numSubscrs = allValidSubscrs.size();
        int retVal = ABOUT_TO_EXPIRE_FOUND_NONE;
        boolean hasAlreadyFoundNonLiteSubscrsToNotify
                = false;
        boolean hasAlreadyFoundLiteSubscrsToNotify
                = false;

        for( int i = 0; i < numSubscrs; ++i ) {
            Subscription subscr = (Subscription) allValidSubscrs.elementAt( i );
            String subscrType = subscr.getSubscrType();

            boolean isLiteSubscr
                    = subscrType.equals( "marine_trial" );

            if( onlyMarineliteSubscrsToBeProcessed && isLiteSubscr ) {
                //Skip it.
                continue;
            }
            // An entry that has already ended gives a negative value, which also falls inside the
            // threshold below.
            timeUntilExpSecs = subscr.getEndTimeSecs() - currTimeSecs;
            double thresholdSecs = ( isLiteSubscr )
                    ? SubscrDbImpl.THRESHOLD_SECS_LITE_ABOUT_TO_EXPIRE
                    : SubscrDbImpl.THRESHOLD_SECS_PREMIUM_ABOUT_TO_EXPIRE;

            // Example: a non-lite entry ending in 10 days has 864,000 seconds left, which is
            // within 1,296,000, so it is added. A lite entry ending in 8 hours has 28,800 seconds
            // left, which exceeds 21,600, so it is not added.
            if( timeUntilExpSecs <= thresholdSecs ) {
                resultSubscrs.addElement( subscr );

                // Each flag latches once set, so one later entry of the other kind cannot clear
                // it.
                if( !hasAlreadyFoundNonLiteSubscrsToNotify ) {
                    hasAlreadyFoundNonLiteSubscrsToNotify = !isLiteSubscr;
                }
                if( !hasAlreadyFoundLiteSubscrsToNotify ) {
                    hasAlreadyFoundLiteSubscrsToNotify = isLiteSubscr;
                }
            }
        }

        // Non-lite wins. One premium and any number of lite entries inside the window return
        // PREMIUM, although all of them were added to resultSubscrs.
        if( hasAlreadyFoundNonLiteSubscrsToNotify ) {
            retVal = ABOUT_TO_EXPIRE_FOUND_PREMIUM;
        } else if( hasAlreadyFoundLiteSubscrsToNotify ) {
            retVal = ABOUT_TO_EXPIRE_FOUND_LITE;
        }
        return retVal;
    }

    /**
     * Every entry that is not skipped is added to resultSubscrs without a time check. With the
     * flag true, lite entries are skipped, so the result can only be NONE or PREMIUM.
     */
    private static int processExpiredSubscriptions(
            Vector allExpiredSubscrs,
            Vector resultSubscrs,
            boolean onlyMarineliteSubscrsToBeProcessed ) {

        /////////////////////////////////
        //The incoming processExpiredSubscrs are, by definition, already expired
        //so there is nothing to check here. Just add the minimal conditions for
        //this subscr to be added to the result set and return the type( lite or premium ).
        /////////////////////////////////
        int numSubscrs = allExpiredSubscrs.size();
        int retVal = HAS_EXPIRED_FOUND_NONE;
        boolean hasAlreadyFoundNonLiteSubscrsToNotify
                = false;
        boolean hasAlreadyFoundLiteSubscrsToNotify
                = false;

        for( int i = 0; i < numSubscrs; ++i ) {
            Subscription subscr = (Subscription) allExpiredSubscrs.elementAt( i );
            String subscrType = subscr.getSubscrType();

            boolean isLiteSubscr
                    = subscrType.equals( "marine_trial" );

            if( onlyMarineliteSubscrsToBeProcessed && isLiteSubscr ) {
                //Skip it.
                continue;
            }
            resultSubscrs.addElement( subscr );

            if( !hasAlreadyFoundNonLiteSubscrsToNotify ) {
                hasAlreadyFoundNonLiteSubscrsToNotify = !isLiteSubscr;
            }
            if( !hasAlreadyFoundLiteSubscrsToNotify ) {
                hasAlreadyFoundLiteSubscrsToNotify = isLiteSubscr;
            }
        }

        // Same precedence as processValidSubscriptions: any non-lite entry makes the result
        // PREMIUM.
        if( hasAlreadyFoundNonLiteSubscrsToNotify ) {
            retVal = HAS_EXPIRED_FOUND_PREMIUM;
        } else if( hasAlreadyFoundLiteSubscrsToNotify ) {
            retVal = HAS_EXPIRED_FOUND_LITE;
        }
        return retVal;
    }

    /*
     * Returns 0 if no notification is needed.
     * Returns 1 or 3 if lite or premium subscriptions are about to expire;
     * these are added to validSubscrsToBeRenewedResult.
     * Returns 2 or 4 if lite or premium subscriptions have expired;
     * these are added to expiredSubscrsAwaitingBuyResult.
     */
    public static int notificationTypeRequiredImpl(
            Vector validSubscrsToBeRenewedResult,
            Vector expiredSubscrsAwaitingBuyResult ) {

        // The two result Vectors are only appended to. Which one receives entries depends on the
        // branch taken, and the other is left as the caller passed it.
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();

        Vector expiredSubscrTypes = new Vector();
        Vector validSubscrTypes = new Vector();

        Vector expiredSubscrs = new Vector();
        Vector validSubscrs = new Vector();

        int getAnswer = subscrDb.getExpiredAndValidSubscrTypes(
                expiredSubscrTypes,
                validSubscrTypes,
                expiredSubscrs,
                validSubscrs
        );

        int retVal = 0;

        if( getAnswer == HAS_EXPIRED_FOUND_NONE ) {
            retVal = 0;

        } else if( getAnswer == HAS_EXPIRED_FOUND_LITE ) {
            //Marinelite subscrs are only looked at when they are the only valid ones.
            int foundType = processValidSubscriptions(
                    validSubscrs,
                    validSubscrsToBeRenewedResult,
                    !SubscrDbImpl.onlyMarineliteInThisSubscrArray( validSubscrs )
            );

            // The flag is the negation of onlyMarineliteInThisSubscrArray. For valid
            // [marine_trial, x] it is true and the lite entry is skipped; for [marine_trial] alone
            // it is false, and that entry is checked against the six-hour window. PREMIUM maps to
            // 3, LITE to 1, and none leaves 0.
            if( foundType == ABOUT_TO_EXPIRE_FOUND_PREMIUM ) {
                retVal = 3;
            } else if( foundType == ABOUT_TO_EXPIRE_FOUND_LITE ) {
                retVal = 1;
            }
        } else if( getAnswer == HAS_EXPIRED_FOUND_PREMIUM ) {
            // Some entries are still valid. The decision depends on whether the expired group
            // holds anything besides marine_trial.
            if( validSubscrs.size() > 0 ) {
                //SOME subscriptions are valid
                if( SubscrDbImpl.onlyMarineliteInThisSubscrArray( expiredSubscrs ) ) {
                    //Only marinelite has expired, check the valid ones.
                    int foundType = processValidSubscriptions( validSubscrs, validSubscrsToBeRenewedResult, true );

                    // With the flag true, only non-lite valid entries are checked, so this call
                    // returns PREMIUM or NONE, giving 3 or 0.
                    if( foundType == ABOUT_TO_EXPIRE_FOUND_PREMIUM ) {
                        retVal = 3;
                    } else if( foundType == ABOUT_TO_EXPIRE_FOUND_LITE ) {
                        retVal = 1;
                    }
                } else if( processExpiredSubscriptions( expiredSubscrs, expiredSubscrsAwaitingBuyResult, true )
                        == HAS_EXPIRED_FOUND_PREMIUM ) {
                    //A premium subscr has expired. The user has to buy.
                    retVal = 4;
                } else {
                    // Reached when the test above found no non-lite expired entry. That test
                    // appends every non-lite expired entry to expiredSubscrsAwaitingBuyResult
                    // before comparing, so reaching 4 leaves them there. Here, as before, only
                    // non-lite valid entries are checked.
                    int foundType = processValidSubscriptions( validSubscrs, validSubscrsToBeRenewedResult, true );

                    if( foundType == ABOUT_TO_EXPIRE_FOUND_PREMIUM ) {
                        retVal = 3;
                    } else if( foundType == ABOUT_TO_EXPIRE_FOUND_LITE ) {
                        retVal = 1;
                    }
                }
            } else {
                //ALL subscriptions found have expired.
                //Marinelite subscrs are only looked at when they are the only expired ones.
                int foundType = processExpiredSubscriptions(
                        expiredSubscrs,
                        expiredSubscrsAwaitingBuyResult,
                        !SubscrDbImpl.onlyMarineliteInThisSubscrArray( expiredSubscrs )
                );

                // Example: expired [marine_trial] gives a false flag, so the lite entry is
                // included and the result is 2. Expired [marine_trial, x] skips the lite entry and
                // adds x, giving 4.
                if( foundType == HAS_EXPIRED_FOUND_PREMIUM ) {
                    retVal = 4;
                } else if( foundType == HAS_EXPIRED_FOUND_LITE ) {
                    retVal = 2;
                }
            }
        }

        return retVal;
    }

    /**
     * Packages that AppType does not report as lite always get false. For lite packages the same
     * classification decides, and the case is logged.
     */
    static boolean showPurchaseButtonForThisPackage( String packageName ) {
        boolean ret = false;
        if( AppType.isPackageLite( packageName ) ) {
            SubscrDbImpl mgr = (SubscrDbImpl) SubscrDb.getInstance();

            Vector expiredSubscrTypes = new Vector();
            Vector validSubscrTypes = new Vector(); //Valid subscriptions.

            int getAnswer = mgr.getExpiredAndValidSubscrTypes( expiredSubscrTypes, validSubscrTypes );

            if( getAnswer == HAS_EXPIRED_FOUND_NONE ) {
                //Found No subscriptions. Show them the Purchase Button.
                ret = true;

                Dbg.println( "mbgl:Show Purchase: NO Subscriptions found" + "\n" );
            } else if( getAnswer == HAS_EXPIRED_FOUND_LITE ) {
                // An empty valid-type list also gives false from onlyMarineliteInThisArray, so the
                // button stays hidden in that case.
                if( SubscrDbImpl.onlyMarineliteInThisArray( validSubscrTypes ) ) {
                    ret = true;

                    Dbg.println( "mbgl:Show Purchase: Only Marinelite subscription is valid" + "\n" );

                } else {
                    ret = false;

                    Dbg.println( "mbgl:Do Not Show Purchase: You have valid subscriptions." + "\n" );
                }
            } else if( getAnswer == HAS_EXPIRED_FOUND_PREMIUM ) {
                // With valid entries present, the button shows only if some non-marine_trial type
                // has expired. With none valid, it always shows.
                if( validSubscrTypes.size() > 0 ) {
                    //Some subscriptions are valid
                    if( SubscrDbImpl.onlyMarineliteInThisArray( expiredSubscrTypes ) ) {
                        ////////////////////
                        //Only the marinelite subscr has expired.
                        //Don't show them the buy button as they have valid subscrs.
                        ////////////////////
                        ret = false;

                        Dbg.println( "mbgl:Do Not Show Purchase: You have valid and invalid subscrs. But only marineline has expired." + "\n" );

                    } else {
                        ret = true;

                        Dbg.println( "mbgl:Show Purchase: You have some non lite expired subscrs." + "\n" );
                    }
                } else {
                    //No subscription is valid. Show them the buy button.
                    ret = true;

                    Dbg.println( "mbgl:Show Purchase: All subscriptions are invalid." + "\n" );
                }
            }
        }
        return ret;
    }

    static boolean showPurchaseButtonImpl() {
        return SubscrDbImpl.showPurchaseButtonForThisPackage( AppType.getPackageName() );
    }

    /**
     * Uses the same decision table as showPurchaseButtonForThisPackage and differs only in its log
     * text, so a rule change has to be made in both.
     */
    static boolean showPermanentReviewButtonForThisPackage( String packageName ) {
        boolean ret = false;
        if( AppType.isPackageLite( packageName ) ) {
            SubscrDbImpl mgr = (SubscrDbImpl) SubscrDb.getInstance();

            Vector expiredSubscrTypes = new Vector();
            Vector validSubscrTypes = new Vector(); //Valid subscriptions.

            int getAnswer = mgr.getExpiredAndValidSubscrTypes( expiredSubscrTypes, validSubscrTypes );

            if( getAnswer == HAS_EXPIRED_FOUND_NONE ) {
                //Found No subscriptions. Show them the Review Button.
                ret = true;

                Dbg.println( "mbgl:Show Permanent Review: NO Subscriptions found" );
            } else if( getAnswer == HAS_EXPIRED_FOUND_LITE ) {
                if( SubscrDbImpl.onlyMarineliteInThisArray( validSubscrTypes ) ) {
                    ret = true;

                    Dbg.println( "mbgl:Show Permanent Review: Only Marinelite subscription is valid" );

                } else {
                    ret = false;

                    Dbg.println( "mbgl:Do Not Show Permanent Review: You have valid subscriptions." );
                }
            } else if( getAnswer == HAS_EXPIRED_FOUND_PREMIUM ) {
                if( validSubscrTypes.size() > 0 ) {
                    //Some subscriptions are valid
                    if( SubscrDbImpl.onlyMarineliteInThisArray( expiredSubscrTypes ) ) {
                        ////////////////////
                        //Only the marinelite subscr has expired.
                        //Don't show them the review button as they have valid subscrs.
                        ////////////////////
                        ret = false;

                        Dbg.println( "mbgl:Do Not Show Permanent Review: You have valid and invalid subscrs. But only marineline has expired." );

                    } else {
                        ret = true;

                        Dbg.println( "mbgl:Show Permanent Review: You have some non lite expired subscrs." );
                    }
                } else {
                    //No subscription is valid. Show them the review button.
                    ret = true;

                    Dbg.println( "mbgl:Show Permanent Review: All subscriptions are invalid." );
                }
            }
        }
        return ret;
    }

    static boolean showPermanentRatingButtonImpl() {
        boolean showRatingButton = false;
        // The website package is checked before the lite-package test inside
        // showPermanentReviewButtonForThisPackage is reached.
        if( AppType.isWebsitePackage() ) {
            //Never show the rating button for the website package.
            showRatingButton = false;
        } else {
            showRatingButton = SubscrDbImpl.showPermanentReviewButtonForThisPackage( AppType.getPackageName() );
        }
        return showRatingButton;
    }

    @Override
    public String toString() {
        // Gives the same XML text that saveSubscrDb writes to the file.
        return SubscrDbImpl.subscriptionArrayToString( _subscriptions );
    }

    // Cancel any running refresh and start a new one on a background thread
    @Override
    public void refreshSubs(Context context ) {
        // The previous job is asked to cancel and dropped, so the field refers only to the newest
        // one. The work runs on a new thread, and this method returns at once.
        if( _refreshSubs != null ) {
            _refreshSubs.cancel( );
            _refreshSubs = null;
        }
        _refreshSubs = new PopulateSubscrDbOverNetwork( context, null );
        Thread t = new Thread( _refreshSubs );
        t.start();
    }

    @Override
    public String getValidSubsStringToSyncToCore() {
        // Examples: an empty or null list sends the RestUrls placeholder name. Valid "tide_us"
        // plus "marine_trial" sends "TI". Only a valid "marine_trial" sends "marine_trial". A
        // non-empty list with nothing valid sends an empty string.
        Vector v = getSubscriptionsV();
        Vector validStringSubs = new Vector();
        boolean noSubscrsPresent = ( v == null ) || ( v.size() == 0 );

        if( noSubscrsPresent ) {
            validStringSubs.addElement(
                    RestUrls.getInstance().getNameToSendIfNoSubsPresent()
            );
        } else {
            boolean haveMarineliteSubscr = false;
            for( int i = 0; i < v.size(); ++i ) {
                Subscription s = (Subscription)v.elementAt(i);
                if( !s.hasExpired() ) {
                    String subType = s.getSubscrType();
                    if( subType.equals( "marine_trial" ) ) {
                        haveMarineliteSubscr = true;
                    } else {
                        // Types shorter than two characters are left out. Duplicate prefixes are
                        // kept, so two valid types starting with "ti" send "TI,TI". Locale.ENGLISH
                        // keeps the upper-casing the same in every device locale.
                        if( subType.length() >= 2 ) {
                            //Send the first two letters of the type, upper cased.
                            subType = subType.substring( 0, 2 ).toUpperCase( Locale.ENGLISH );
                            validStringSubs.addElement( subType );
                        }
                    }
                }
            }

            /////////////////
            //Marinelite is only sent when there is no other valid subscr.
            /////////////////
            if( haveMarineliteSubscr ) {
                // marine_trial is sent in full, not shortened to two letters.
                if( validStringSubs.size() == 0 ) {
                    String subType = "marine_trial";

                    validStringSubs.addElement( subType );
                    Dbg.println( "mbgl:valid marinelite added." );
                } else {
                    Dbg.println( "mbgl:marinelite skipped becaues there are other valid subscrs." );
                }
            }
        }
        //Make a comma separated list out of validStringSubs.
        StringBuffer commaSeparatedValidSubscrList = new StringBuffer();
        int numValidSubscrToSend = validStringSubs.size();
        // A comma goes before every element except the first, so one element has no comma and an
        // empty list gives "".
        for( int i = 0; i < numValidSubscrToSend; ++i ) {
            if( i != 0 ) {
                commaSeparatedValidSubscrList.append( "," );
            }
            commaSeparatedValidSubscrList.append( (String)validStringSubs.elementAt( i ) );
        }
        return commaSeparatedValidSubscrList.toString();
    }

    @Override
    public SubscrDb.AllowNetworkMapResult getAllowNetworkMap( SubscrDb.AllowNetworkMapResult result ) {
        // A caller can pass an object for reuse; only a null argument creates a new one.
        if( result == null ) {
            result = new SubscrDb.AllowNetworkMapResult();
        }
        // disableReason stays -1 for any status other than 0, 1 or 2.
        result.allowed = false; // Default condn, false is safe, forbid people from maps
        result.disableReason = -1;

        // Status 0 allows maps. Status 2 is reported as disableReason 0, and status 1 as
        // disableReason 1.
        short allowGpsStatus = allowGpsFeature();
        if( allowGpsStatus == 0 ) {
            result.allowed = true;
        } else if( allowGpsStatus == 2 ) {
            result.disableReason = 0;
        } else if( allowGpsStatus == 1 ) {
            result.disableReason = 1;
        }

        return result;
    }

}
