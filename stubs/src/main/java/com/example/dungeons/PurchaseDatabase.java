// Stand-in for the purchase store of the old in-app billing flow (its billing service is not had
// here): the SQLite file purchase.db with the columns InAppUtil reads. Nothing records a purchase,
// so it stays empty.
package com.example.dungeons;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASE_TABLE_NAME = "history";

    private final SQLiteOpenHelper _helper;

    public PurchaseDatabase(Context context) {
        _helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Creates only the history table; the class this imitates also keeps a table of
                // purchased items.
                db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME + " (_id TEXT PRIMARY KEY, productId TEXT, "
                        + "state INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Every recorded transaction, one row each. */
    public Cursor queryAllTransactionItems() {
        return _helper.getReadableDatabase().query(PURCHASE_TABLE_NAME, null, null, null, null, null, null);
    }

    public void close() {
        _helper.close();
    }
}
