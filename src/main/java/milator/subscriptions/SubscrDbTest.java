/*
 * Runs console self-checks of the subscription store and its helper routines, and reports each
 * case as PASSED or FAILED through Dbg.println instead of throwing, so a failing case never stops
 * the ones after it. Most cases fetch the shared SubscrDb singleton and cast it to SubscrDbImpl.
 * They wipe it with clearSubs and seed it through addSubscriptionToDb, passing a start time in
 * milliseconds and a length in seconds, then compare one query result with a fixed expectation.
 * The parsing and expiry-search cases work on local Vector lists of SubscriptionImpl instead.
 * testSubscrDb is the public entry point: it runs every group in a fixed order and empties the
 * singleton again at the end.
 */
package milator.subscriptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.RestUrls;
import milator.util.Dbg;

/**
 * Holds only static routines and one static comparator, with no instance state. Every routine is
 * package-private except the public testSubscrDb and the private testFindExpiredNotRenewed and
 * testNotificationApis.
 */
public class SubscrDbTest
{
    /**
     * Orders Strings with String.compareTo, which is case-sensitive and compares UTF-16 code
     * units, so "Zed" sorts before "abc". Because it is declared raw, it takes Object arguments
     * and casts both, and a non-String element would throw ClassCastException.
     * testParsingFunctions uses it to sort the expected name lists so they can be compared index
     * by index with the lists the code under test fills.
     */
    private static Comparator _stringComparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((String)o1).compareTo((String)o2);
            }
    };
    
    /**
     * Expects allowGpsFeature to return 0 for a live year-long usmarine next to a marine_trial of
     * length 0. 3.1536E07 seconds is 365 × 86400, one non-leap year. The file's own comments treat
     * a length of 0 as an entry that has already expired.
     */
    static void test1_subscr()
    {
        // The cast assumes getInstance hands back a SubscrDbImpl, because clearSubs and
        // addSubscriptionToDb are reached through that type. Any other implementation would throw
        // ClassCastException here, before the case prints anything.
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        // Wipes the shared store first so entries left by an earlier case cannot change this
        // result. Each allowGpsFeature case depends on this reset being the first step.
        subscrDb.clearSubs();

        // One timestamp serves every add in the case, so the entries start at the same millisecond
        // and differ only in name and length.
        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0); //expired trial
        // Only the returned code is checked; the store is not examined afterwards.
        if( subscrDb.allowGpsFeature() == 0 )
        {
            Dbg.println("SubscrDbTest:" + "test1_subscr" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test1_subscr" + " FAILED");
        }
    }

    /**
     * Same as test1 except that the expired entry is a second usmarine rather than a trial. The
     * expectation stays 0, so an expired entry is expected not to matter while a live entry of the
     * same name exists. Compare test3, where a different name changes the answer.
     */
    static void test2_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        //already expired subscription.
        subscrDb.addSubscriptionToDb("usmarine", currTime, 0);
        if( subscrDb.allowGpsFeature() == 0 )
        {
            Dbg.println("SubscrDbTest:" + "test2_subscr" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test2_subscr" + " FAILED");
        }
    }

    /**
     * Differs from test2 only in the expired entry's name, gbmarine instead of usmarine, and the
     * expected code moves from 0 to 1. An expired marine entry for a country with no live entry of
     * that name is therefore expected to change the outcome.
     */
    static void test3_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        //already expired subscription.
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 0);
        if( subscrDb.allowGpsFeature() == 1 )
        {
            Dbg.println("SubscrDbTest:" + "test3_subscr" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test3_subscr" + " FAILED");
        }
    }

    /**
     * Two live country entries plus one expired bemarine still expect 1, so live entries under
     * other names are not expected to mask an expired one.
     */
    static void test4_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 3.1536E07);
        subscrDb.addSubscriptionToDb("bemarine", currTime, 0);
        if( subscrDb.allowGpsFeature() == 1 )
        {
            Dbg.println("SubscrDbTest:" + "test4_subscr" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test4_subscr" + " FAILED");
        }
    }

    /**
     * The only entry is an expired marine_trial, and the expected code is 2. That value is kept
     * apart from the expired-country cases, which expect 1.
     */
    static void test5_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        if( subscrDb.allowGpsFeature() == 2 )
        {
            Dbg.println("SubscrDbTest:" + "test5_subscr" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test5_subscr" + " FAILED");
        }
    }

    /**
     * A lone expired usmarine expects 1, the same code as test3 and test4. Its expiry alone is
     * expected to give the same answer as an expired country entry sitting next to live ones.
     */
    static void test6_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", currTime, 0);
        if( subscrDb.allowGpsFeature() == 1 )
        {
            Dbg.println("SubscrDbTest:" + "test6_subscr" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test6_subscr" + " FAILED");
        }
    }


    /**
     * An expired trial plus a live gbtides expects 2, the same as test5 with the trial alone, so a
     * tides entry is not expected to affect this result.
     */
    static void test7_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        subscrDb.addSubscriptionToDb("gbtides", currTime, 3.1536E07);
        if( subscrDb.allowGpsFeature() == 2 )
        {
            Dbg.println("SubscrDbTest:" + "test7_subscr" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test7_subscr" + " FAILED");
        }
    }

    /**
     * Pairs an expired gbmarine with a live gbtides for the same country and expects 1, as in
     * test6. A live tides entry is therefore not expected to stand in for an expired marine entry
     * of its country.
     */
    static void test8_subscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 0);
        //and tides of the same country
        subscrDb.addSubscriptionToDb("gbtides", currTime, 3.1536E07);
        if( subscrDb.allowGpsFeature() == 1 )
        {
            Dbg.println("SubscrDbTest:" + "test8_subscr" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test8_subscr" + " FAILED");
        }
    }
    
    /**
     * Runs the eight allowGpsFeature cases. Each one clears the singleton itself, so their order
     * only affects the order of the log lines.
     */
    static void testAllowGpsFeature()
    {
        test1_subscr();
        test2_subscr();
        test3_subscr();
        test4_subscr();
        test5_subscr();
        test6_subscr();
        test7_subscr();
        test8_subscr();
    }

    /**
     * With an empty store, showPurchaseButtonForThisPackage is expected to return true for the
     * lite package name. The method is static, yet the cases below seed the singleton and expect
     * different answers, so clearSubs and the adds must come before the query.
     */
    static void test1_purchasebutton()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();

        subscrDb.clearSubs();
        // All eight purchase-button cases ask about this same package name, so only the store
        // contents vary between them.
        String packageName = AppType.getLitePackageName();

        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test1_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test1_purchasebutton" + " FAILED");
        }
    }

    /**
     * A live year-long marine_trial on its own still expects the button to show.
     */
    static void test2_purchasebutton()    
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        String packageName = AppType.getLitePackageName();
        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 3.1536E07); //lite, an year


        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test2_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test2_purchasebutton" + " FAILED");
        }
    }

    /**
     * Adding a live usmarine to the live trial of test2 turns the expectation to false.
     */
    static void test3_purchasebutton()    
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        String packageName = AppType.getLitePackageName();
        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 3.1536E07); //lite, an year
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07); //us, an year

        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == false )
        {
            Dbg.println("SubscrDbTest:" + "test3_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test3_purchasebutton" + " FAILED");
        }
    }

    /**
     * An expired trial with a live usmarine also expects false, so the trial's state is not
     * expected to matter once a live country entry exists.
     */
    static void test4_purchasebutton()    
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        String packageName = AppType.getLitePackageName();
        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0); //lite, expired trial
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07); //us, an year

        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == false )
        {
            Dbg.println("SubscrDbTest:" + "test4_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test4_purchasebutton" + " FAILED");
        }
    }


    /**
     * Adds an expired gbmarine to test4's setup and expects true again. A single expired country
     * entry is expected to bring the button back even while usmarine is live.
     */
    static void test5_purchasebutton()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        String packageName = AppType.getLitePackageName();
        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0); //lite, 0
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07); //us, an year
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 0); //gb, 0

        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test5_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test5_purchasebutton" + " FAILED");
        }
    }    

    /**
     * An expired gbmarine alone, with no trial entry at all, is expected to show the button.
     */
    static void test6_purchasebutton()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        String packageName = AppType.getLitePackageName();
        long currTime = System.currentTimeMillis();
        //standalone country mode case
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 0);

        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test6_purchasebutton" + " PASSED");

        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test6_purchasebutton" + " FAILED");
        }
    }

    /**
     * An expired trial with a live gbtides expects true, so the tides entry is not expected to
     * hide the button. The package name is read after seeding here rather than before.
     */
    static void test7_purchasebutton()    
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        subscrDb.addSubscriptionToDb("gbtides", currTime, 3.1536E07);
        String packageName = AppType.getLitePackageName();
        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test7_purchasebutton" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test7_purchasebutton" + " FAILED");
        }
    }

    /**
     * An expired gbmarine with a live gbtides for the same country expects true, as in test6, so a
     * tides entry does not count as a marine renewal here.
     */
    static void test8_purchasebutton()    
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();    
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", currTime, 0);
        subscrDb.addSubscriptionToDb("gbtides", currTime, 3.1536E07);

        String packageName = AppType.getLitePackageName();
        if( SubscrDbImpl.showPurchaseButtonForThisPackage(packageName) == true )
        {
            Dbg.println("SubscrDbTest:" + "test8_purchasebutton" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test8_purchasebutton" + " FAILED");
        }
    }    
    
    /**
     * Runs the eight purchase-button cases; each clears the store on its own.
     */
    static void test_purchasebutton()
    {
        test1_purchasebutton();
        test2_purchasebutton();
        test3_purchasebutton();
        test4_purchasebutton();
        test5_purchasebutton();
        test6_purchasebutton();
        test7_purchasebutton();
        test8_purchasebutton();        
    }
    
    /**
     * Builds 44 SubscriptionImpl entries and turns them into one string with
     * subscriptionArrayToString. It parses that string back and checks that the round trip keeps
     * each entry's marine flag and expiry state. It then feeds the parsed list to
     * findExpiredNotRenewedSubscrTypes and checks the names it reports against lists built while
     * seeding. The SubscrDb singleton is not used.
     */
    static void testParsingFunctions()
    {
        Vector < Subscription > subscriptions = new Vector<Subscription>();

        // Kept in seconds as a double so that the offsets below, which are in seconds, can be
        // subtracted before the result is scaled back to milliseconds and truncated to long.
        double currTimeSecs = System.currentTimeMillis()/1000.0;
        //approx half a year ago
        long halfYearAgoMs = (long)((currTimeSecs - 1.5768E07)*1000);
        // 1.5768E07 seconds is half of 3.1536E07, or 182.5 days. A one-year entry that started
        // then runs until about 182.5 days from now, so it is live. These two entries are the only
        // ones added outside the loop, and the count check below expects exactly two non-marine
        // entries.
        subscriptions.addElement(new SubscriptionImpl("allresorts_southamerica",
                                                     halfYearAgoMs, 3.1536E07));
        
        //approx 2 years ago
        long twoYearsAgoMs= (long)((currTimeSecs - 6.3072E07)*1000);
        // 6.3072E07 seconds is two 365-day years, so a one-year entry that started then ended
        // about a year ago.
        subscriptions.addElement(new SubscriptionImpl("fiveresorts",
                                                      twoYearsAgoMs, 3.1536E07));

        // Expected names, filled by the loop with the same valid/expired split the stored entries
        // get. Later they are compared with what the round trip and the finder report.
        Vector < String > expiredSubscrs = new Vector<String> ();

        Vector < String > validSubscrs = new Vector<String> ();



        RestUrls restUrls = RestUrls.getInstance();

        // Counts index down from 41 to 0, which gives 42 names. Multiples of 3 (0, 3, …, 39) get
        // the half-year-ago start, which gives 14 valid names. The other 28 get the two-years-ago
        // start and are expected to be expired. The expected lists are sorted by name before any
        // comparison, so the descending insertion order does not matter.
        for( int index = 41;
             index >= 0; index--)
        {
            // Names come from the RestUrls singleton by index. The same string is placed in the
            // stored entry and in the matching expected list.
            String subscrName = restUrls.getServerSideSubscriptionName(index);
            long subscrTillTimestamp = 0;
            if( (index % 3) == 0 )
            {
                //approx half a year ago, still valid
                subscrTillTimestamp = halfYearAgoMs;
                validSubscrs.addElement(subscrName);
            }
            else
            {
                //approx two years ago, expired
                subscrTillTimestamp = twoYearsAgoMs;
                expiredSubscrs.addElement(subscrName);
            }

            subscriptions.addElement(new SubscriptionImpl(subscrName,
                    subscrTillTimestamp, 3.1536E07));
        }

        // Serializes all 44 entries, the two non-marine ones included, into one string.
        // parseSubscriptionsFromString must read back whatever format this produces.
        String subscrStr = SubscrDbImpl.subscriptionArrayToString(subscriptions);

       
        // A null result skips the whole check block, and nothing is printed for this case.
        Vector parsedSubscriptions = SubscrDbImpl.parseSubscriptionsFromString(subscrStr);
        int count = 0;
        int checkValidCount = 0;        
        int checkExpiredCount = 0;
        if( parsedSubscriptions != null )
        {
            for( int index = 0; index < parsedSubscriptions.size(); index++)
            {
                // Each parsed element is cast to SubscriptionImpl, so the parser is expected to
                // build that class and not some other Subscription type.
                SubscriptionImpl subscrImpl = ((SubscriptionImpl)parsedSubscriptions.elementAt(index));
                // Non-marine entries are only counted, while marine entries are split by
                // hasExpired into expired and live counts.
                if( subscrImpl.isMarineSubscription() )
                {
                    if( subscrImpl.hasExpired())
                        checkExpiredCount++;
                    else
                        checkValidCount++;
                }
                else
                {
                    count++;
                }
            }

            // Passes only when all three counts agree with the setup: 2 non-marine, 14 valid and
            // 28 expired. If any count is off, this line prints nothing.
            if( (count == 2) && (checkValidCount == validSubscrs.size()) &&
                (checkExpiredCount == expiredSubscrs.size()))
            {
                Dbg.println("SubscrDbTest:" + "Test Passed");
            }


            //now test the parsed subscriptions, "expired and valid" find function
            Vector < String > testExpiredSubscrs = new Vector<String>();
            Vector < String > testValidSubscrs = new Vector<String>();
            // Runs on the parsed list rather than the original one, so it also checks that parsed
            // entries carry enough data for the expiry search. The two Vectors are output
            // parameters that the call fills.
            SubscriptionImpl.findExpiredNotRenewedSubscrTypes(
                parsedSubscriptions, testExpiredSubscrs, testValidSubscrs);                        
                      
            //verify expected type names
            boolean passedNamesTest = false;
            // The flag starts false and becomes true only when the sizes match, so a size mismatch
            // fails without any name comparison.
            if( testExpiredSubscrs.size() == expiredSubscrs.size() )
            {
                passedNamesTest = true;
                // Only the expected list is sorted before the position-by-position comparison. The
                // finder's expired list must therefore already come back in ascending name order.
                Collections.sort(expiredSubscrs,_stringComparator);            
                for( int i = 0; i< testExpiredSubscrs.size(); i++)
                {
                    String expect = ((String)testExpiredSubscrs.elementAt(i));
                    String actual = ((String)expiredSubscrs.elementAt(i));
                    if( expect.equals(actual) == false )
                    {
                        passedNamesTest = false;
                        break;
                    }
                }
            }


            boolean passedTest = false;
            // Same size-then-names check for the valid list. The finder is again expected to
            // return the names in ascending order.
            if( testValidSubscrs.size() == validSubscrs.size() )
            {           
                passedTest = true;
                Collections.sort(validSubscrs,_stringComparator);
                for( int i = 0; i< testValidSubscrs.size(); i++)
                {
                    String expect = ((String)testValidSubscrs.elementAt(i));
                    String actual = ((String)validSubscrs.elementAt(i));
                    if( expect.equals(actual) == false )
                    {
                        passedTest = false;
                        break;
                    }
                }
            }

            //report test passed.
            if(passedTest && passedNamesTest)
            {
                // The pass line needs both lists to match; a mismatch in either prints the failure
                // line.
                Dbg.println("SubscrDbTest:" + "Test passed:findExpiredNotRenewedSubscrTypes" );
            }
            else
            //report violation
            {
                Dbg.println("SubscrDbTest:" + "Test failed:findExpiredNotRenewedSubscrTypes" );
            }

        }
    }


    /**
     * Runs five fixed cases of findExpiredNotRenewedSubscrTypes directly on a local list. The
     * input and both output Vectors are cleared before each case so results do not leak between
     * cases. Each case checks the returned int and the exact names placed in the expired and valid
     * lists. Case 4 has one expired type and one valid type yet expects 2, so the expected codes
     * are not a plain OR of a valid bit and an expired bit.
     */
    private static void testFindExpiredNotRenewed()
    {
        Vector < String > expiredSubscrs = new Vector<String>();
        Vector < String > validSubscrs = new Vector<String>();

        Vector < Subscription > subscriptions = new Vector<Subscription>();
        
        // Same offsets as testParsingFunctions: a start half a year back gives a live year-long
        // entry, and a start two years back gives an expired one.
        double currTimeSecs = System.currentTimeMillis()/1000.0;
        //approx half a year ago
        long halfYearAgoMs = (long)((currTimeSecs - 1.5768E07)*1000);
        
        //approx 2 years ago
        long twoYearsAgoMs= (long)((currTimeSecs - 6.3072E07)*1000);

        //Case 1. One sub only.
        subscriptions.removeAllElements();
        expiredSubscrs.removeAllElements();
        validSubscrs.removeAllElements();
        // Case 1 expects a return of 1, an empty expired list, and usmarine as the single valid
        // name.
        subscriptions.addElement(new SubscriptionImpl("usmarine",
                halfYearAgoMs, 3.1536E07));

        boolean testPassed = false;
        // The return value and both output lists are checked together, so the call must fill the
        // lists as well as return the code.
        int foundBitVector = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subscriptions, expiredSubscrs, validSubscrs);
        if( (foundBitVector == 1) && (expiredSubscrs.size() == 0) && (validSubscrs.size() == 1) &&
            (((String) validSubscrs.elementAt(0)).equals("usmarine")) )
            testPassed = true;
       
        if(testPassed )
        {
            Dbg.println("SubscrDbTest:" + "PASSED:One sub only not expired" );
        }
        else
        //report violation
        {
            Dbg.println("SubscrDbTest:" + "FAILED:One sub only not expired" );
        }

        //Case 2. One sub only, expired.
        subscriptions.removeAllElements();
        expiredSubscrs.removeAllElements();
        validSubscrs.removeAllElements();
        // Same name with the two-years-ago start. The case expects 2, with usmarine now in the
        // expired list and the valid list empty.
        subscriptions.addElement(new SubscriptionImpl("usmarine",
                twoYearsAgoMs, 3.1536E07));

        testPassed = false;
        foundBitVector = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subscriptions, expiredSubscrs, validSubscrs);
        if( (foundBitVector == 2) && (expiredSubscrs.size() == 1) && (validSubscrs.size() == 0) &&
            (((String) expiredSubscrs.elementAt(0)).equals("usmarine")) )
            testPassed = true;
       
        if(testPassed )
        {
            Dbg.println("SubscrDbTest:" + "PASSED:One sub only has expired" );
        }
        else
        //report violation
        {
            Dbg.println("SubscrDbTest:" + "FAILED:One sub only has expired" );
        }

        //Case 3. Two subs, for same country.
        //1. expired, 2. not expired
        subscriptions.removeAllElements();
        expiredSubscrs.removeAllElements();
        validSubscrs.removeAllElements();
        // Two entries share one name, the expired one first. The later live entry is expected to
        // cover it, giving 1, with camarine listed once in the valid list even though it appears
        // twice in the input.
        subscriptions.addElement(new SubscriptionImpl("camarine",
                twoYearsAgoMs, 3.1536E07));
        
        subscriptions.addElement(new SubscriptionImpl("camarine",
                halfYearAgoMs, 3.1536E07));

        testPassed = false;
        foundBitVector = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subscriptions, expiredSubscrs, validSubscrs);
        if( (foundBitVector == 1) && (expiredSubscrs.size() == 0) && (validSubscrs.size() == 1) &&
            (((String) validSubscrs.elementAt(0)).equals("camarine")) )
            testPassed = true;
       
        if(testPassed )
        {
            Dbg.println("SubscrDbTest:" + "Passed:Two subs for one country expired, other not expired." );
        }
        else
        //report violation
        {
            Dbg.println("SubscrDbTest:" + "FAILED:Two subs for one country expired, other not expired." );
        }

        //Case 4. Two subs, for separate countries,
        //one expired, one not expired. ca expired case.
        subscriptions.removeAllElements();
        expiredSubscrs.removeAllElements();
        validSubscrs.removeAllElements();
        // Different names: the expired camarine and the live usmarine each go to their own list.
        // As in case 2, an expired type is expected to give 2 even with a valid type present.
        subscriptions.addElement(new SubscriptionImpl("camarine",
                twoYearsAgoMs, 3.1536E07));
        
        subscriptions.addElement(new SubscriptionImpl("usmarine",
                halfYearAgoMs, 3.1536E07));

        testPassed = false;
        foundBitVector = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subscriptions, expiredSubscrs, validSubscrs);
        if( (foundBitVector == 2) && (expiredSubscrs.size() == 1) && (validSubscrs.size() == 1) &&
            (((String) expiredSubscrs.elementAt(0)).equals("camarine")) &&
                (((String) validSubscrs.elementAt(0)).equals("usmarine")))
            testPassed = true;
       
        if(testPassed )
        {
            Dbg.println("SubscrDbTest:" + "PASSED:Two subs for separate countries. One country has expired." );
        }
        else
        //report violation
        {
            Dbg.println("SubscrDbTest:" + "FAILED:Two subs for separate countries. One country has expired." );
        }


        //Case 5. Two subs, lite and ca,
        //one expired, one not expired.
        subscriptions.removeAllElements();
        expiredSubscrs.removeAllElements();
        validSubscrs.removeAllElements();
        // An expired marinelite next to a live camarine behaves like case 4. The expected result
        // is 2, with marinelite in the expired list and camarine in the valid list, so marinelite
        // is treated as a type of its own.
        subscriptions.addElement(new SubscriptionImpl("marinelite",
                 twoYearsAgoMs, 3.1536E07));
        
        subscriptions.addElement(new SubscriptionImpl("camarine",
                 halfYearAgoMs, 3.1536E07));

        testPassed = false;
        foundBitVector = SubscriptionImpl.findExpiredNotRenewedSubscrTypes(subscriptions, expiredSubscrs, validSubscrs);
        if( (foundBitVector == 2) && (expiredSubscrs.size() == 1) && (validSubscrs.size() == 1) &&
            (((String) expiredSubscrs.elementAt(0)).equals("marinelite")) &&
                (((String) validSubscrs.elementAt(0)).equals("camarine")))
            testPassed = true;
       
        if(testPassed )
        {
            Dbg.println("SubscrDbTest:" + "PASSED:One valid and one expired marinelite.." );
        }
        else
        //report violation
        {
            Dbg.println("SubscrDbTest:" + "FAILED:One valid and one expired marinelite.." );
        }
    }

    /**
     * Checks that adding the same name with the same start and length twice stores it only once.
     * It does not call clearSubs, so it measures growth from whatever the singleton already holds.
     */
    static void testRepeatAdds()
    {
        //add tests to ensure addSubscription does not repeatedly add same subscription
        //when called multiple times
        SubscrDbImpl subscrDb =(SubscrDbImpl)SubscrDb.getInstance();

        // Logs the stored entries before the adds so the before and after lines can be compared by
        // eye.
        Vector subscr = subscrDb.getSubscriptionsV();
        Dbg.println(SubscrDbImpl.subscriptionArrayToString(subscr));

        //if already this test has run, this count will come out nonzero.
        int initialSize = subscr.size();
        
        // One timestamp serves all four adds, so each second call is an exact copy of the one
        // before it.
        long millis = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("usmarine", millis,
                                     3.1536E07);

        subscrDb.addSubscriptionToDb("usmarine", millis,
                                     3.1536E07);

        subscrDb.addSubscriptionToDb("camarine", millis,
                                     3.1536E07);

        subscrDb.addSubscriptionToDb("camarine", millis,
                                     3.1536E07);
        
        // Fetched again instead of reusing the earlier reference, so the size read below reflects
        // the store after the adds whether or not the first Vector was a live view.
        subscr = subscrDb.getSubscriptionsV();

        // Four adds of two distinct names must grow the store by exactly 2. For example, starting
        // from 3 entries, the check needs 5.
        if( subscr.size() == (initialSize + 2))
        {
            Dbg.println("SubscrDbTest:SubscrDb Test passed");
            Dbg.println(SubscrDbImpl.subscriptionArrayToString(subscr));
        }
        else
        {
            Dbg.println("SubscrDbTest:SubscrDb Test failed");                    
        }
    }

    /**
     * Runs the three parsing-area checks. Of these, only testRepeatAdds touches the SubscrDb
     * singleton.
     */
    static void testParsing()
    {
        testParsingFunctions();
        testFindExpiredNotRenewed();
        testRepeatAdds();
    }

    /**
     * Adds two marine_trial entries, 2 days (172800 s) and then 1 day (86400 s). It expects
     * getExpiredAndValidSubscrTypes to return 1, with one element in each entry list and type
     * lists of equal size. The valid entry must be the 2-day one, so the longer entry is expected
     * to be chosen even though it was added first.
     */
    static void test1_sort()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //first add the 2 day subscription, then the 1 day, marine trial.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 172800.0);
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 86400.0);
        // Four output Vectors that the call fills, an expired pair and a valid pair. The two
        // ...SubV lists are read back as Subscription objects.
        Vector expiredSubscrV = new Vector();
        Vector expiredSubscrSubV = new Vector();        
        Vector validSubscrV = new Vector();
        Vector validSubscrSubV = new Vector();        

        expiredSubscrV.removeAllElements();
        expiredSubscrSubV.removeAllElements();
        validSubscrV.removeAllElements();
        validSubscrSubV.removeAllElements();        
            
        boolean passed = false; 
        // Only a return of 1 leads into the count checks; any other code leaves passed false.
        int ret = subscrDb.getExpiredAndValidSubscrTypes(expiredSubscrV,
                expiredSubscrSubV, validSubscrV, validSubscrSubV);
        if( ret == 1 )
        {
            int numExpired = expiredSubscrSubV.size();
            int numValid = validSubscrSubV.size();
            int numExpiredTypes = expiredSubscrV.size();
            int numValidTypes = validSubscrV.size();

            // numExpired == 1 together with numExpired == numValid means both entry lists hold
            // exactly one element. The type lists only need to match each other in size.
            if( (numExpired == numValid) && (numExpiredTypes == numValidTypes) &&
                (numExpired == 1) )
            {
                Subscription sub = (Subscription)validSubscrSubV.elementAt(0);
                // Compared with == on doubles. 172800.0 is a whole number well within double
                // precision, so an exact match holds as long as the stored length is passed back
                // unchanged.
                double val = sub.getDisableExpirySecs(); 
                if(val == 172800.0 )
                    passed = true;
            }
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test1_sort" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test1_sort" + " FAILED");
        }            
    }

    /**
     * With an empty store, notificationTypeRequired is expected to return 0. Its two Vector
     * arguments are output lists, and later cases read Subscription objects back from them.
     */
    static void test2_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        //no subscription.
        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 0 )
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test2_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test2_notif" + " FAILED");
        }                
    }

    /**
     * A marine_trial with 7 hours left (25200 s) still expects 0. In test4, 5 hours (18000 s)
     * expects 1, so the trial warning cut-off falls between those two lengths.
     */
    static void test3_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 7 hours to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 25200.0);

        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 0 )
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test3_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test3_notif" + " FAILED");
        }                

    }

    /**
     * A trial with 5 hours left expects 1. The first output list must hold that entry as its only
     * element, identified by its length of 18000.
     */
    static void test4_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 5 hours to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 18000.0);
        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 1 )
        {
            if( (expiredLessThanWeekCrossed.size() == 1) &&
                (((Subscription)expiredLessThanWeekCrossed.elementAt(0)).getDisableExpirySecs() == 18000.0 ))
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test4_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test4_notif" + " FAILED");
        }                       
    }

    /**
     * An expired trial alone expects 2, with that entry (length 0) as the only element of the
     * second output list rather than the first.
     */
    static void test5_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 0, expired
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 2 )
        {
            if( (expiredSubscrTypes.size() == 1) &&
                    (((Subscription)expiredSubscrTypes.elementAt(0)).getDisableExpirySecs() == 0))
            {
                passed = true;
            }
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test5_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test5_notif" + " FAILED");
        }                       
    }

    /**
     * The 5-hour trial from test4 plus a live year-long usmarine expects 0. A live country entry
     * is expected to silence the trial warning, and neither list is checked.
     */
    static void test6_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 5 hours to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 18000.0);
        //also add a one year marine us marine
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 0 )
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test6_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test6_notif" + " FAILED");
        }                
    }

    /**
     * An expired trial with a live usmarine also expects 0, so test5's expired-trial code of 2 is
     * expected to go away once a country entry is live.
     */
    static void test7_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 0 to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        //also add a one year marine us marine
        subscrDb.addSubscriptionToDb("usmarine", currTime, 3.1536E07);
        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 0 )
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test7_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test7_notif" + " FAILED");
        }                
    }

    /**
     * 1.2924E06 s is 1,292,400 s: 15 days are 1,296,000 s, and one hour (3600 s) less gives this
     * value. With an expired trial present, this nearly-due usmarine expects 3 and is the only
     * element of the first list. The expired trial is not expected to push the code to 2.
     */
    static void test8_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 0 to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        //us marine one hour short of 15 days.
        subscrDb.addSubscriptionToDb("usmarine", currTime, 1.2924E06 );

        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( (ret == 3) &&
                (expiredLessThanWeekCrossed.size() == 1) &&
                (((Subscription)expiredLessThanWeekCrossed.elementAt(0)).getDisableExpirySecs()== 1.2924E06 ))
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test8_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test8_notif" + " FAILED");
        }                
    }

    /**
     * An expired trial and an expired usmarine expect 4, with a single length-0 entry in the
     * second list. Only one of the two expired entries is expected there, and since both have
     * length 0 the check cannot tell which one it is.
     */
    static void test9_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //marine trial, 0 to expiry.
        subscrDb.addSubscriptionToDb("marine_trial", currTime, 0);
        //ensure us marine is expired
        subscrDb.addSubscriptionToDb("usmarine", currTime, 0 );

        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( (ret == 4) &&
                (expiredSubscrTypes.size() == 1) &&
                (((Subscription)expiredSubscrTypes.elementAt(0)).getDisableExpirySecs()== (0) ))
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test9_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test9_notif" + " FAILED");
        }                
    }

    /**
     * 1.2996E06 s is 15 days plus one hour (1,296,000 + 3600), and this usmarine expects 0.
     * Together with test11, which is one hour short of 15 days and expects 3, this places the
     * cut-off between the two lengths.
     */
    static void test10_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //ensure us marine is more than 15 days
        subscrDb.addSubscriptionToDb("usmarine", currTime, 1.2996E06 );

        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( ret == 0 )
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test10_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test10_notif" + " FAILED");
        }                
    }

    /**
     * The same nearly-15-day usmarine as test8 but with no trial still expects 3 and the same
     * single entry. The trial is therefore not what produces that code.
     */
    static void test11_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //us marine one hour short of 15 days.
        subscrDb.addSubscriptionToDb("usmarine", currTime, 1.2924E06 );

        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( (ret == 3) &&
                (expiredLessThanWeekCrossed.size() == 1) &&
                (((Subscription)expiredLessThanWeekCrossed.elementAt(0)).getDisableExpirySecs()== 1.2924E06 ))
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test11_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test11_notif" + " FAILED");
        }                
    }

    /**
     * A lone expired usmarine expects 4 with that entry in the second list, as in test9 but
     * without the trial. Compare test5, where an expired trial alone gives 2.
     */
    static void test12_notif()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currTime = System.currentTimeMillis();
        //ensure us marine is expired
        subscrDb.addSubscriptionToDb("usmarine", currTime, 0 );

        
        Vector expiredLessThanWeekCrossed = new Vector();
        Vector expiredSubscrTypes = new Vector();

        expiredLessThanWeekCrossed.removeAllElements();
        expiredSubscrTypes.removeAllElements();

        boolean passed = false;
        int ret = subscrDb.notificationTypeRequired(expiredLessThanWeekCrossed, expiredSubscrTypes);
        if( (ret == 4) &&
                (expiredSubscrTypes.size() == 1) &&
                (((Subscription)expiredSubscrTypes.elementAt(0)).getDisableExpirySecs()== (0) ))
        {
            passed = true;
        }

        if( passed )
        {
            Dbg.println("SubscrDbTest:" + "test12_notif" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test12_notif" + " FAILED");
        }                
    }    
    
    /**
     * Runs the sort check and then the eleven notification cases. Each one clears the store first.
     */
    private static void testNotificationApis()
    {
        test1_sort();
        test2_notif();
        test3_notif();
        test4_notif();
        test5_notif();
        test6_notif();
        test7_notif();
        test8_notif();
        test9_notif();
        test10_notif();
        test11_notif();        
        test12_notif();
    }

    //used just for testing
    public static void testSubscrDb()
    {
        // The groups run in this order. testParsing goes first, so testRepeatAdds sees whatever
        // the singleton held on entry, before any other group calls clearSubs.
        testParsing();
        testAllowGpsFeature();
        test_purchasebutton();
        testNotificationApis();
        test_networkallow_apis();
        test_tidesubscrs();

        // Empties the singleton after the run so the test entries do not stay in the shared store.
        // Anything stored before the run is removed as well.
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

    }

    /**
     * An empty store expects getAllowNetworkMap to allow, with disableReason -1. In every case
     * here, allowed true goes together with -1. The argument is null in all eight cases.
     */
    static void test1_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        // Only the two result fields allowed and disableReason are checked.
        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == true) && (result.disableReason == -1) )
        {
            Dbg.println("SubscrDbTest:" + "test1_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test1_networkallow" + " FAILED");
        }
    }
    
    /**
     * A live year-long trial alone is expected to allow, with reason -1.
     */
    static void test2_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
        subscrDb.addSubscriptionToDb("marine_trial", System.currentTimeMillis(), 3.1536E07);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == true) && (result.disableReason == -1) )
        {
            Dbg.println("SubscrDbTest:" + "test2_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test2_networkallow" + " FAILED");
        }
    }

    /**
     * An expired trial alone expects a refusal with disableReason 0.
     */
    static void test3_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
        subscrDb.addSubscriptionToDb("marine_trial", System.currentTimeMillis(), (double)0);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == false) && (result.disableReason == 0) )
        {
            Dbg.println("SubscrDbTest:" + "test3_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test3_networkallow" + " FAILED");
        }
    }

    /**
     * A live usmarine next to the expired trial is expected to restore permission with reason -1.
     */
    static void test4_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currentTime, (double)0); //already expired trial
        subscrDb.addSubscriptionToDb("usmarine", currentTime, 3.1536E07);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == true) && (result.disableReason == -1) )
        {
            Dbg.println("SubscrDbTest:" + "test4_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test4_networkallow" + " FAILED");
        }
    }

    /**
     * Adding an expired camarine to test4's setup expects a refusal with reason 1, so the live
     * usmarine does not override it. In these cases, reason 0 appears only where the sole marine
     * entry is an expired trial (test3, test7). Reason 1 appears wherever an expired country
     * marine entry is present (test5, test6, test8).
     */
    static void test5_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
        
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currentTime, (double)0); //already expired trial
        subscrDb.addSubscriptionToDb("camarine", currentTime, (double)0); //already expired
        subscrDb.addSubscriptionToDb("usmarine", currentTime, 3.1536E07);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == false) && (result.disableReason == 1) )
        {
            Dbg.println("SubscrDbTest:" + "test5_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test5_networkallow" + " FAILED");
        }
    }

    /**
     * An expired trial with an expired usmarine expects reason 1 rather than the 0 of test3.
     */
    static void test6_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
        
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", currentTime, (double)0); //already expired trial
        subscrDb.addSubscriptionToDb("usmarine", currentTime, (double)0); //already expired

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == false) && (result.disableReason == 1) )
        {
            Dbg.println("SubscrDbTest:" + "test6_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test6_networkallow" + " FAILED");
        }
    }

    /**
     * A live gbtides does not count as a marine entry here. The result matches test3's
     * expired-trial refusal with reason 0.
     */
    static void test7_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
     
        long currentTime = System.currentTimeMillis();
        //expired trial, no marine subscription exists
        subscrDb.addSubscriptionToDb("marine_trial", currentTime, (double)0); //already expired trial
        subscrDb.addSubscriptionToDb("gbtides", currentTime, 3.1536E07);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == false) && (result.disableReason == 0) )
        {
            Dbg.println("SubscrDbTest:" + "test7_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test7_networkallow" + " FAILED");
        }
    }
    
    /**
     * An expired gbmarine is not rescued by the live gbtides of the same country, so the case
     * expects a refusal with reason 1.
     */
    static void test8_networkallow()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();
     
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", currentTime, (double)0);
        subscrDb.addSubscriptionToDb("gbtides", currentTime, 3.1536E07);

        SubscrDb.AllowNetworkMapResult result = subscrDb.getAllowNetworkMap(null);

        if( (result.allowed == false) && (result.disableReason == 1) )
        {
            Dbg.println("SubscrDbTest:" + "test8_networkallow" + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + "test8_networkallow" + " FAILED");
        }        
    }
       
     
    /**
     * Runs the eight network-permission cases; each clears the store on its own.
     */
    static void test_networkallow_apis()
    {
        test1_networkallow();
        test2_networkallow();
        test3_networkallow();
        test4_networkallow();
        test5_networkallow();
        test6_networkallow();
        test7_networkallow();
        test8_networkallow();                
    }
    
    /**
     * With an empty store, hasValidTideSubscriptionForCountry("GB") is expected to be false. The
     * country is asked in upper case while stored names such as gbtides are lower case, so the
     * later true cases expect the match to ignore that difference.
     */
    static void test1_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "no subscrs at all.";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * A live trial alone expects true for GB, with no gbtides entry stored.
     */
    static void test2_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //add only marine lite, not expired, has valid gb
        subscrDb.addSubscriptionToDb("marine_trial", 
                System.currentTimeMillis(), 3.1536E07); //lite, an year        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "only valid marinelite";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }    
    
    /**
     * Once the trial has expired, a live usmarine alone does not give GB tides.
     */
    static void test3_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //current case expired lite and valid usmarine        
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial", 
                currentTime, (double)0); //lite, expired, countries not available
        subscrDb.addSubscriptionToDb("usmarine", 
                currentTime, 3.1536E07); //us, an year        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "expired marinelite, valid usmarine";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * A live gbmarine of the same country is not enough without a gbtides entry.
     */
    static void test4_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //add only gbmarine, not expired
        subscrDb.addSubscriptionToDb("gbmarine", 
                System.currentTimeMillis(), 3.1536E07); //gb, an year        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "valid gbmarine";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * Adding the matching gbtides entry to the live gbmarine gives true.
     */
    static void test5_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //gbmarine, gbtides
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", 
                currentTime, 3.1536E07); //gb, an year
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 3.1536E07); 
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "valid gbmarine, valid gbtides.ask GB";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * CB has no tides entry, so the GB entries do not carry over, and the answer is false.
     */
    static void test6_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //gbmarine, gbtides
        //"cb" is invalid country, ask for this,
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", 
                currentTime, 3.1536E07); //gb, an year
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 3.1536E07); 
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("CB");

        String testName = "valid gbmarine, valid gbtides.ask CB";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    
    /**
     * CB becomes true through cbtides even though no cbmarine entry exists.
     */
    static void test7_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //gbmarine, gbtides, cbtides, ask CB
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", 
                currentTime, 3.1536E07); //gb, an year
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 3.1536E07); 
        subscrDb.addSubscriptionToDb("cbtides", 
                currentTime, 3.1536E07); 
        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("CB");

        String testName = "valid gbmarine, valid gbtides, valid cbtides ask CB";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    
    /**
     * An expired gbtides gives false even while gbmarine is live.
     */
    static void test8_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //gbmarine, expired gbtides. ask GB
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", 
                currentTime, 3.1536E07); //gb, an year
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 0); //expired
         
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "valid gbmarine, expired gbtides. ask GB";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    
    /**
     * An expired and then a live gbtides: the live entry is expected to win, which gives true.
     */
    static void test9_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //gbmarine, expired gbtides, valid gbtides, ask GB
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("gbmarine", 
                currentTime, 3.1536E07); //gb, an year
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 0); //expired
        subscrDb.addSubscriptionToDb("gbtides", 
                currentTime, 3.1536E07); //valid
        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "valid gbmarine, expired gbtides, valid gbtides, ask GB";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    /**
     * A live trial plus a live gbmarine expects false, unlike test2 where the trial alone gave
     * true. A live country entry is expected to take away the trial's tides access.
     */
    static void test10_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //valid marinelite and valid gbmarine: hasValidTideSubscrForCountry: false
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial",
                currentTime,3.1536E07); //valid
        subscrDb.addSubscriptionToDb("gbmarine",
                currentTime, 3.1536E07); //gb, an year
        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "valid marinelite valid gbmarine ask GB: No";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    
    /**
     * An expired and then a live trial, with no country entry, expects true as in test2.
     */
    static void test11_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //expired marinelite and valid marinelite: hasValidTideSubscrForCountry: true
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial",
                currentTime, 0); //expired
        subscrDb.addSubscriptionToDb("marine_trial",
                currentTime,3.1536E07); //valid
        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "expired marinelite valid marinelite ask GB yes:";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    } 
    
    /**
     * Adding a live gbmarine to test11's setup turns the answer to false, as in test10.
     */
    static void test12_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //expired marinelite and valid marinelite, and valid gbmarine: hasValidTideSubscrForCountry: false
        long currentTime = System.currentTimeMillis();
        subscrDb.addSubscriptionToDb("marine_trial",
                currentTime, 0); //expired
        subscrDb.addSubscriptionToDb("marine_trial",
                currentTime,3.1536E07); //valid
        subscrDb.addSubscriptionToDb("gbmarine",
                currentTime, 3.1536E07); //gb, an year
        
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "expired marinelite valid marinelite valid gbmarine ask GB No";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * An expired trial alone gives false, which contrasts with the live trial of test2.
     */
    static void test13_tidesubscr()
    {
        SubscrDbImpl subscrDb = (SubscrDbImpl) SubscrDb.getInstance();
        subscrDb.clearSubs();

        //expired marinelite:
        subscrDb.addSubscriptionToDb("marine_trial",
                System.currentTimeMillis(), 0); //expired
        boolean status = subscrDb.hasValidTideSubscriptionForCountry("GB");

        String testName = "expired marinelite ask GB No";
        if( status == false )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }

    /**
     * Each even index holds an input and the next index its expected output, so the array length
     * must stay even or tests[index+1] would run past the end. The expected outputs keep the
     * prefix's original case ("Gb" stays "Gb"), and the two marine names give empty strings.
     */
    static void test_country_extraction()
    {
        //pairs of input name and expected country code
        String tests[] = {
            "gbtides", "gb", "Gbtides", "Gb",
            "idtides", "id", "gbmarine", "",
            "g5marine", ""
        };

        boolean status = true;
        for( int index = 0; index < tests.length; index+=2)
        {
            String input = tests[index];
            String expectedOutput = tests[index+1];
            // out.equals needs a non-null result. A null return would throw NullPointerException
            // instead of counting as a mismatch.
            String out = SubscriptionImpl.extractCountryCodeFromTideSubscrName(input);
            // The loop does not stop at a mismatch, so every pair is still run, but only one
            // combined PASSED or FAILED line is printed.
            if( out.equals(expectedOutput) == false )
            {
               status = false;
            }
        }
        String testName = "extractCountryCodeFromTideSubscrName";
        if( status == true )
        {
            Dbg.println("SubscrDbTest:" + testName + " PASSED");
        }
        else
        {
            Dbg.println("SubscrDbTest:" + testName + " FAILED");            
        }
    }
    
    /**
     * Runs the thirteen tide cases and then the country-code extraction check, which does not use
     * the store.
     */
    static void test_tidesubscrs()
    {
        test1_tidesubscr();
        test2_tidesubscr();
        test3_tidesubscr();
        test4_tidesubscr();
        test5_tidesubscr();
        test6_tidesubscr();
        test7_tidesubscr();
        test8_tidesubscr();
        test9_tidesubscr();
        test10_tidesubscr();
        test11_tidesubscr();
        test12_tidesubscr();
        test13_tidesubscr();
        test_country_extraction();
    }
    
}
/* EOF */
