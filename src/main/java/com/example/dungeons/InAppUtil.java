/*
 * Reads the in-app purchase transaction table through PurchaseDatabase. It either serialises every
 * row to a JSON array string or checks purchase times against a 90-day window. Each public query
 * method opens its own PurchaseDatabase and cursor and closes both in a finally block. Rows are
 * read by column name, so the column order of the table does not matter.
 */
package com.example.dungeons;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppUtil {
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms per day, times 90 = 7,776,000,000 ms. The leading 24L
   * keeps the product in long arithmetic, since the result exceeds the int range.
   */
  private static final long NOT_ALLOW_REPURCHASE_THRESHOLD = 24L*60*60*1000*90;
  public static final String STATE_UNKNOWN = "unknown";
  public static final String STATE_PURCHASED = "purchased";
  public static final String STATE_CANCELLED = "cancelled";
  public static final String STATE_REFUNDED = "refunded";

  /**
   * Looks only for the purchase.db file in the app's database directory. Any exception counts as
   * not existing.
   */
  public static boolean inAppPurchaseDbExists(Context context)
  {
     boolean exists = false;
     try {
        File f = context.getDatabasePath("purchase.db");
	if(f != null) {
	  exists = f.exists();
	}
     } catch (Exception e) {
       // Nothing to do
     }
     return exists;
  }

  /**
   * Returns "" when the query yields no cursor. Query exceptions are not caught and propagate, but
   * the cursor and database are still closed.
   */
  public static String allTransactionJsonString(Context context)
  {
     String retStr = "";
     PurchaseDatabase pd = new PurchaseDatabase(context);
     Cursor cur = null;
     try {
        cur = pd.queryAllTransactionItems(); 
	if(cur != null) {
	  JSONArray transactions = dbTableToJsonArray(cur); 
	  retStr = transactions.toString();
	}
     } finally {
       if(cur != null) {
         cur.close();
       }
       pd.close();
     }
     return retStr;
  }

  /**
   * For an empty cursor, isAfterLast is true right after moveToFirst, so the result is an empty
   * array, "[]".
   */
  private static JSONArray dbTableToJsonArray(Cursor cur) {
    JSONArray jArray = new JSONArray();
    cur.moveToFirst();
    while( cur.isAfterLast() == false) {
      JSONObject jo = dbRowToJsonObject(cur);
      jArray.put(jo);
      cur.moveToNext();
    }
    return jArray;
  }

  /**
   * Every column becomes a key. Unrecognised columns and null strings are stored as "", state is
   * stored as its text name, and purchaseTime as a decimal string, for example 1000 becomes
   * "1000".
   */
  private static JSONObject dbRowToJsonObject(Cursor cur) {
    JSONObject jo = new JSONObject();
    int nColumns = cur.getColumnCount();
    for(int  i = 0; i < nColumns; ++i) {
      String columnName = cur.getColumnName(i);
      
      String colData = "";
      String  dbString = ""; 
      if(columnName.equals("_id") ||
         columnName.equals("productId") ||
	 columnName.equals("developerPayload")) { 
        dbString = cur.getString(i);
	colData = dbString;
      } else if(columnName.equals("state")) {
        int state = cur.getInt(i);        
	colData = PurchaseStateToString(state);
      } else if(columnName.equals("purchaseTime")) { 
        long t = cur.getLong(i);
	colData = "" + t;
      } else {
        //ignore
      }

      if(colData == null) {
        colData = "";
      }
      try {
        jo.put(columnName, colData);
      } catch(JSONException je) { }
    }
    return jo;
  }
  


  // See if there is any receipt of an item in the last 90
  // days involving this productId
  public static boolean wasItemPurchasedRecently(Context context, String productId) {
     // Any exception while querying or scanning yields false.
     boolean wasItemPurchasedRecently = false;

     PurchaseDatabase pd = new PurchaseDatabase(context);
     Cursor cur = null;
     try {
        cur = pd.queryAllTransactionItems();
	if(cur != null) {
          wasItemPurchasedRecently = dbTableItemPurchasedRecently(cur,
										productId);
	}
     } catch (Exception e) {
        wasItemPurchasedRecently = false;
     } finally {
       if(cur != null) {
         cur.close();
       }
       pd.close();
     }
     return wasItemPurchasedRecently;
  }

  private static boolean dbTableItemPurchasedRecently(Cursor cur, String productId) {
    cur.moveToFirst();
    while ( cur.isAfterLast() == false) {
      // Stops at the first matching row.
      if(dbRowItemPurchasedRecently(cur, productId) == true) {
        return true;
      }
      cur.moveToNext();
    }
    return false;
  }



  /**
   * A row matches only when both columns are present and the product id is equal. The comparison
   * is inclusive, so a purchase exactly 7,776,000,000 ms old still counts as recent, and a future
   * timestamp gives a negative difference that also counts.
   */
  private static boolean dbRowItemPurchasedRecently(Cursor cur, 
                                                    String productId) {
    int nColumns = cur.getColumnCount();
    String thisRowProductId = "";
    long thisRowPurchaseTime = 0;
    boolean productIdFound = false;
    boolean purchaseTimeFound = false;
    
    for(int  i = 0; i < nColumns; ++i) {
      String columnName = cur.getColumnName(i);
      if(columnName.equals("productId")) {
	thisRowProductId = cur.getString(i);
	productIdFound = true;
      } else if(columnName.equals("purchaseTime")) { 
	thisRowPurchaseTime = cur.getLong(i);
	purchaseTimeFound = true;
      } 
    }

    if(productIdFound == true && purchaseTimeFound == true && 
	     productId.equals(thisRowProductId)) { 
      if( (System.currentTimeMillis() - thisRowPurchaseTime) <= 
			  NOT_ALLOW_REPURCHASE_THRESHOLD) {
	return true;
      }
    }
    return false;
  }


  /**
   * Each qualifying row adds its product id, so a product bought twice in the window appears
   * twice. An exception mid-scan returns whatever was collected so far.
   */
  public static Vector getRecentlyPurchasedItems(Context ctx) {
     Vector recentlyPurchasedItems = new Vector();
     PurchaseDatabase pd = new PurchaseDatabase(ctx);
     Cursor cur = null;
     try {
        cur = pd.queryAllTransactionItems();
	cur.moveToFirst();
	while (cur.isAfterLast() == false) {
	  String productPurchasedRecently = dbRowItemPurchasedRecently(cur);
	  if(productPurchasedRecently != null) {
	    if(productPurchasedRecently.equals("") == false) {
	      recentlyPurchasedItems.addElement(productPurchasedRecently);
	    }
	  }
	  cur.moveToNext();
	}
     } catch (Exception e) {
     } finally {
       if(cur != null) {
         cur.close();
       }
       pd.close();
     }
     return recentlyPurchasedItems;
  }

  /**
   * Returns the product id of any row inside the window, or null. Empty ids are filtered out by
   * the caller.
   */
  private static String dbRowItemPurchasedRecently(Cursor cur) {
    int  nColumns = cur.getColumnCount();
    String purchaseProductId = "";
    long  purchaseTime = 0;
    boolean purchaseTimeFound = false;
    boolean productIdFound = false;
    
    for(int  i = 0; i < nColumns; ++i) {
      String columnName = cur.getColumnName(i);
      if(columnName.equals("productId")) {
	 purchaseProductId = cur.getString(i);
	 productIdFound = true;
      } else if(columnName.equals("purchaseTime")) {
         purchaseTime = cur.getLong(i);
	 purchaseTimeFound = true;
      } 
    }


    if(purchaseTimeFound == true && productIdFound == true) {
      if( (System.currentTimeMillis() - purchaseTime) <= 
			  NOT_ALLOW_REPURCHASE_THRESHOLD) {
	return purchaseProductId;
      }
    }

    return null;
  }

  /**
   * Maps 1 to "purchased", 0 to "unspecified" and 2 to "pending". Any other value, for example -1
   * or 3, becomes "unknown".
   */
  public static final String PurchaseStateToString(int purchaseState) {
    String pStateString = "";

    if(purchaseState == 1) {
      pStateString = STATE_PURCHASED;
    } else if(purchaseState == 0) {
      pStateString = "unspecified";
    } else if(purchaseState == 2) {
      pStateString = "pending";
    } else {
      pStateString = STATE_UNKNOWN;
    }
    return pStateString;
  }

}
