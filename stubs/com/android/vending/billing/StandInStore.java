// Stand-in for the Play Store's billing service (com.android.vending InAppBillingService): it
// answers unpaid, listing the asked products, owning none and completing no purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInStore extends IInAppBillingService.Stub {
    final Context context;

    public StandInStore(Context context) {
        this.context = context;
    }

    // Only one-time "inapp" products are sold here.
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    // Every asked product is for sale at one price, its title made from its id.
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            try {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", "inapp")
                        .put("price", "$0.99")
                        .put("title", sku.replace('_', ' '))
                        .put("description", "Stand-in store product " + sku)
                        .toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    // The buy intent names an activity nothing handles, so the flow ends canceled.
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent intent = new Intent("com.android.vending.billing.STAND_IN_PURCHASE");
        intent.putExtra("productId", sku);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    // Nothing is owned.
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }
}
