/*
 * Ties a list screen to the store's billing helper. updateCatalog refills the adapter with catalog
 * entries, and prepareInAppBilling later reads the SKUs back out of that adapter, so it asks only
 * for rows already loaded. The inventory the query returns is kept in _inventory and looked up on
 * every tap to get the SkuDetails that launchPurchaseFlow needs. The helper is created lazily,
 * reused, and disposed in onDestroy.
 */
package com.example.dungeons;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.example.android.trivialdrivesample.billing4.IabHelper;
import com.example.android.trivialdrivesample.billing4.IabResult;
import com.example.android.trivialdrivesample.billing4.Inventory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import milator.storage.AppType;
import milator.storage.CatalogEntry;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/**
 * Purchase screen: lists the chart folios of the catalog (fetched by CatalogRefreshUtil with the
 * Refresh button) and buys the tapped one through the store.
 */
public class Dungeons extends ActivityWithBuiltInDialogs implements AdapterView.OnItemClickListener {

    private CatalogRefreshUtil _catalogRefreshUtil;
    private Button _refreshButton;
    private VectorBasedListAdapter _catalogAdapter;
    /**
     * Null until prepareInAppBilling first runs, and null again once onDestroy has disposed it.
     */
    private IabHelper _iabHelper = null;
    /**
     * Result of the last inventory query; it stays null until that query answers, so earlier taps
     * get the not-available dialog.
     */
    private Inventory _inventory = null;

    /**
     * A catalog row: the folio name.
     */
    private static class CatalogListElement implements VectorBasedListAdapter.ListElement {
        CatalogEntry _entry;

        CatalogListElement(CatalogEntry entry) {
            _entry = entry;
        }

        public String getName() {
            return _entry.displayName;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Purchase Chart Folios");
        setContentView(R.layout.catalog_screen_view);
        _refreshButton = (Button) findViewById(R.id.refresh);
        _refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The refresh util is assigned further down in onCreate, but a click can only
                // arrive after onCreate returns, when the field is set.
                _catalogRefreshUtil.refreshCatalogList();
            }
        });
        _catalogAdapter = new VectorBasedListAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(_catalogAdapter);
        list.setOnItemClickListener(this);

        // A missing "country" extra becomes an empty string, so CatalogRefreshUtil never receives
        // null.
        String countryCode = getIntent().getStringExtra("country");
        _catalogRefreshUtil = new CatalogRefreshUtil(this, (countryCode == null) ? "" : countryCode);
        _catalogRefreshUtil.setUpView();
    }

    @Override
    protected void onDestroy() {
        // Nulling the helper makes a setup callback that arrives after destruction skip its
        // inventory query.
        if (_iabHelper != null) {
            _iabHelper.dispose();
            _iabHelper = null;
        }
        super.onDestroy();
    }

    public void setRefreshButtonVisibility(int visibility) {
        _refreshButton.setVisibility(visibility);
    }

    public void updateCatalog(Vector catalog) {
        // The rows are rebuilt from scratch, so entries dropped from the catalog disappear; each
        // is wrapped so the adapter shows its displayName.
        _catalogAdapter.removeAllElements();
        for (Enumeration e = catalog.elements(); e.hasMoreElements();) {
            _catalogAdapter.addElement(new CatalogListElement((CatalogEntry) e.nextElement()));
        }
        // Without this the ListView keeps drawing the old rows.
        _catalogAdapter.notifyDataSetChanged();
    }

    /**
     * Connects to the store and asks it for the catalog's products.
     */
    public void prepareInAppBilling() {
        // An existing helper is reused rather than a second one created.
        if (_iabHelper == null) {
            _iabHelper = new IabHelper(this, AppType.getBase64LicensingKey());
        }
        _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Setup may have failed or the activity may be gone by now; either way no query
                // runs and _inventory keeps its old value.
                if (_iabHelper != null && _iabHelper.getSetupDone()) {
                    // The SKUs are collected now, from whatever rows the adapter holds at this
                    // moment.
                    _iabHelper.queryInventoryAsync(true, getCatalogSkus(), _inventoryListener);
                }
            }
        });
    }

    private List<String> getCatalogSkus() {
        List<String> skus = new ArrayList<String>();
        // Order follows the list rows; an empty catalog gives an empty list.
        for (int i = 0; i < _catalogAdapter.getCount(); i++) {
            skus.add(((CatalogListElement) _catalogAdapter.getItem(i))._entry.sku);
        }
        return skus;
    }

    /**
     * The result code is not checked; whatever inv is delivered replaces the previous inventory.
     */
    private IabHelper.QueryInventoryFinishedListener _inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            _inventory = inv;
        }
    };

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes the same adapter rows that updateCatalog built.
        CatalogListElement element = (CatalogListElement) _catalogAdapter.getItem(position);
        if (element == null) {
            return;
        }
        // Null when the inventory has not arrived or holds no details for this SKU; both cases
        // lead to the same dialog.
        SkuDetails details = (_inventory == null) ? null : _inventory.getSkuDetails(element._entry.sku);
        if (details == null) {
            prepareInfoDialog("Purchase", "Purchase of " + element._entry.displayName
                              + " is not available at this time.", null);
            showDialog(1);
            return;
        }
        // The outcome comes back through _purchaseListener.
        _iabHelper.launchPurchaseFlow(this, details, _purchaseListener);
    }

    private IabHelper.OnIabPurchaseFinishedListener _purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Only whether a Purchase object came back decides the message; the result code is not
            // read.
            prepareInfoDialog("Purchase", (purchase == null) ? "The purchase was not completed."
                                                              : "Thank you for your purchase.", null);
            showDialog(1);
        }
    };
}
