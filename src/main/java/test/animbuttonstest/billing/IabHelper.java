package test.animbuttonstest.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API version 3) against the store's billing service. ShopActivity binds the
 * service (through IabHelper$1) and runs the purchase flow itself; this class holds the state they
 * share, queries the inventory and checks purchase results against the app's public key.
 */
public class IabHelper {

    /** Callback for the end of setup. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Callback for the end of an inventory query; called on the main thread. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Callback for the end of a purchase flow; the purchase is null on failure. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public Context context;
    public IInAppBillingService service;
    public android.content.ServiceConnection serviceConnection;
    public boolean setupDone = false;
    public boolean disposed = false;
    public boolean subscriptionsSupported = false;

    // Set by the purchase flow so handleActivityResult knows its result and whom to tell.
    public int requestCode;
    public OnIabPurchaseFinishedListener purchaseListener;
    public String purchasingItemType;

    boolean asyncInProgress = false;
    String asyncOperation = "";

    // Base64 of the X.509 encoded RSA public key that signs this app's purchases.
    String signatureBase64;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing helper used after it was disposed.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing setup has not finished; cannot run " + operation);
        }
    }

    // Only one async operation runs at a time; each start is balanced by flagEndAsync.
    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Cannot start " + operation + " while " + asyncOperation + " is running.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** The RESPONSE_CODE of a store bundle; a missing code means OK. */
    public static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        throw new RuntimeException("RESPONSE_CODE is neither int nor long: " + o.getClass().getName());
    }

    /** Text for a store response code (0..8) or one of the helper's own negative codes. */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "ok";
            case 1: return "store: canceled by the user";
            case 2: return "store: service down";
            case 3: return "store: billing not available";
            case 4: return "store: product not for sale";
            case 5: return "store: bad request from the app";
            case 6: return "store: fatal error";
            case 7: return "store: already owned";
            case 8: return "store: not owned";
            case -1001: return "helper: remote call failed";
            case -1002: return "helper: bad store answer";
            case -1003: return "helper: signature not valid";
            case -1004: return "helper: could not send the buy intent";
            case -1005: return "helper: purchase canceled";
            case -1006: return "helper: unexpected purchase result";
            case -1009: return "helper: subscriptions not available";
            default: return "unknown code " + code;
        }
    }

    /**
     * Asks the store for the owned purchases and for the details of the given skus on a worker
     * thread, then reports the inventory to the listener on the main thread.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Read now: onDestroy clears these fields while the query may still be running.
        final IInAppBillingService store = service;
        final String packageName = context.getPackageName();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                result = queryPurchases(store, packageName, inv);
                if (result.isSuccess()) {
                    result = querySkuDetails(store, packageName, skus, inv);
                }
            } catch (RemoteException e) {
                result = new IabResult(-1001, "Store call failed during the inventory query.");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Store sent unreadable JSON during the inventory query.");
            }
            final IabResult finalResult = result;
            handler.post(() -> {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
                }
            });
        }, "iab inventory").start();
    }

    // Owned "inapp" purchases, page by page; only those signed with our key go into the inventory.
    IabResult queryPurchases(IInAppBillingService store, String packageName, Inventory inv)
            throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = store.getPurchases(3, packageName, "inapp", continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != 0) {
                return new IabResult(response, "Inventory query failed: owned items.");
            }
            ArrayList<String> dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return new IabResult(-1002, "getPurchases answer lacks its purchase lists.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(purchaseData, signature)) {
                    Purchase purchase = new Purchase("inapp", purchaseData, signature);
                    inv.purchaseMap.put(purchase.sku, purchase);
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(0, "Inventory loaded.");
    }

    // Store details of the asked "inapp" skus.
    IabResult querySkuDetails(IInAppBillingService store, String packageName, List<String> skus, Inventory inv)
            throws RemoteException, JSONException {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle skuDetails = store.getSkuDetails(3, packageName, "inapp", querySkus);
        int response = getResponseCodeFromBundle(skuDetails);
        if (response != 0) {
            return new IabResult(response, "Inventory query failed: product details.");
        }
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return new IabResult(-1002, "getSkuDetails answer lacks DETAILS_LIST.");
        }
        for (String json : detailsList) {
            SkuDetails d = new SkuDetails(json);
            inv.skuMap.put(d.sku, d);
        }
        return new IabResult(0, "Inventory loaded.");
    }

    /**
     * Handles the result of the purchase flow started with request code requestCode. Returns false
     * for any other request code. Every handled result ends the async operation and goes to
     * purchaseListener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (verifyPurchase(purchaseData, signature)) {
                try {
                    purchase = new Purchase(purchasingItemType, purchaseData, signature);
                    result = new IabResult(0, "Purchase verified.");
                } catch (JSONException e) {
                    result = new IabResult(-1002, "Purchase data is not readable JSON.");
                }
            } else {
                result = new IabResult(-1003, "Purchase is not signed with this app's key.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "Purchase canceled.");
        } else {
            result = new IabResult(-1006, "Purchase ended with an unexpected result code.");
        }

        if (purchaseListener != null) {
            purchaseListener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    // True only when signature is a valid SHA1withRSA signature of purchaseData under our key.
    boolean verifyPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A malformed key or signature verifies nothing.
            return false;
        }
    }
}
