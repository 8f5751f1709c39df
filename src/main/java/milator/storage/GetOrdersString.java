/*
 * Fetches the in-app purchase transaction JSON at most once per instance, and only when billing is
 * needed and the purchase database exists; otherwise getOrdersString returns null.
 */
package milator.storage;

import android.content.Context;

import com.example.dungeons.InAppUtil;

public class GetOrdersString 
{
	private String _ordersString = null;
	private boolean _ordersStringCached = false;
	
	public GetOrdersString() {}
	
	public void execute(Context ctx)
	{
		if (!_ordersStringCached)
		{
			if (AppType.getInAppBillingNeeded() && InAppUtil.inAppPurchaseDbExists(ctx))
			{
        _ordersString = InAppUtil.allTransactionJsonString(ctx);
			}
			// The flag is set even when nothing was fetched, so later calls never retry.
			_ordersStringCached = true;
		}
	}
	
	public String getOrdersString()
	{
		return _ordersString;
	}
}
