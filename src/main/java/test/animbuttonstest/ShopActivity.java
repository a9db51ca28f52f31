/*
 * Shows the in-app word packs that can be bought, runs the purchase flow and keeps a local paid
 * flag for each pack in step with what the billing service reports. onCreate builds the list and
 * an IabHelper, then binds the billing service; once setup succeeds, inventoryListener receives
 * the owned purchases and store details for the SKUs in skuIds, marks each pack paid or unpaid in
 * WordStore and lists the unbought packs the store knows. A tap on a pack calls launchPurchase,
 * which runs the helper's buy-intent steps inline. The result comes back through onActivityResult
 * to the helper, then to purchaseFinishedListener, which queries the inventory again. skuIds and
 * skuTitles are parallel arrays matched by index.
 */
package test.animbuttonstest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.castadraw.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import test.animbuttonstest.billing.IabHelper;
import test.animbuttonstest.billing.IabHelper$1;
import test.animbuttonstest.billing.IabResult;
import test.animbuttonstest.billing.Inventory;
import test.animbuttonstest.billing.Purchase;
import test.animbuttonstest.billing.SkuDetails;
import test.animbuttonstest.shop.ShopAdapter;
import test.animbuttonstest.shop.ShopItem;
import test.animbuttonstest.wordpacks.WordStore;

public class ShopActivity extends AppCompatActivity implements ShopAdapter.PurchaseRequestListener {

    /**
     * The helper calls this when a purchase flow ends, either from handleActivityResult or
     * directly from launchPurchase on an early error; both branches clear purchaseInProgress so a
     * new purchase can start.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                new StringBuilder("Error purchasing: ").append(result);
                purchaseInProgress = false;
                return;
            }
            String purchasedItemSku = purchase.sku;

            // Linear search over the parallel arrays; the matching index gives the title for the
            // toast and the analytics event. A SKU that is not in skuIds gets no toast but still
            // triggers the inventory reload below.
            for (int i=0; i<skuIds.length; i++)
                if(purchasedItemSku.equals(skuIds[i])) {
                    Toast.makeText(getApplicationContext(),getString(R.string.you_have_bought_str) +skuTitles[i], Toast.LENGTH_SHORT).show();

                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemName(skuTitles[i])
                            .putItemId(skuIds[i])
                            .putSuccess(true));
                }

            new StringBuilder("Purchase details:").append(purchase.toString());
            // reload the inventory from Android
            iabHelper.queryInventoryAsync(skuIdList, inventoryListener);
            purchaseInProgress = false;
        }

    };

    String shoppingLabel = "Shopping";

    /**
     * Index i here pairs with skuTitles[i], and it is the title, not the id, that is passed to
     * WordStore.setPaid, so reordering one array without the other marks the wrong pack.
     */
    private String[] skuIds = {
            "en_us_movies_1",
            "en_us_english_large_1",
            "en_us_english_words_easy_1",
            "en_us_english_words_easy_2",
            "en_us_home_1",
            "en_us_xmas_1",
            "nl_nl_dutch_1",
            "nl_nl_dutch_2",
            "es_es_spanish_1",
            "fr_ca_french_words_easy_1",
            "fr_ca_french_words_easy_2",
            "fr_ca_home_1",
            "fr_ca_xmas_1",
            "cs_cz_czech_1",
            "sv_se_swedish_1",
            "ro_ro_romanian_1",
            "de_german_1",
            "it_italian_1",
            "pt_br_brasil_1"
    };
    /**
     * Must have the same length and order as skuIds; both listeners index this array with a loop
     * bounded by skuIds.length.
     */
    private String[] skuTitles = {
            "Movies - 1",
            "English Words - Large 1",
            "English Words - Easy 1",
            "English Words - Easy 2",
            "House-related - 1",
            "Holidays (english) - 1",
            "Dutch - 1",
            "Dutch - 2",
            "Spanish - 1",
            "Mots Fran\u00e7ais - Facile 1",
            "Mots Fran\u00e7ais - Facile 2",
            "\u00c0 la maison - 1",
            "Temps des F\u00eates - 1",
            "Czech - 1",
            "Swedish - 1",
            "Romanian - 1",
            "German - 1",
            "Italian - 1",
            "Brasil - 1"
    };

    /**
     * Set while a buy screen is pending so that further taps are ignored; every path of
     * purchaseFinishedListener resets it, and onCreate sets it to false.
     */
    boolean purchaseInProgress = false;
    @Override
    public void launchPurchase(String skuToBuy) {
        if (!purchaseInProgress) {
            purchaseInProgress = true;
            IabHelper helper = iabHelper;
            IabHelper.OnIabPurchaseFinishedListener listener = purchaseFinishedListener;
            // These calls throw if the helper was disposed, if setup has not finished, or if
            // another async operation is still running.
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                IabResult failure = new IabResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                if (listener != null) {
                    listener.onIabPurchaseFinished(failure, null);
                }
                return;
            }
            try {
                new StringBuilder("Constructing buy intent for ").append(skuToBuy).append(", item type: ").append("inapp");
                // Asks the bound billing service, at API version 3, for a buy intent for this
                // package and SKU.
                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), skuToBuy, "inapp", "");
                // A response code of zero means the bundle holds a usable BUY_INTENT; any other
                // code goes straight to the listener as a failure.
                int response = IabHelper.getResponseCodeFromBundle(buyIntentBundle);
                if (response != 0) {
                    new StringBuilder("Unable to buy item, Error response: ").append(IabHelper.getResponseDesc(response));
                    helper.flagEndAsync();
                    IabResult failure = new IabResult(response, "Unable to buy item");
                    if (listener != null) {
                        listener.onIabPurchaseFinished(failure, null);
                    }
                    return;
                }
                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                new StringBuilder("Launching buy intent for ").append(skuToBuy).append(". Request code: 10002");
                // The helper keeps the request code, listener and item type so that its
                // handleActivityResult can recognise request 10002 and call
                // purchaseFinishedListener; the same code has to be passed to
                // startIntentSenderForResult.
                helper.requestCode = 10002;
                helper.purchaseListener = listener;
                helper.purchasingItemType = "inapp";
                // The three zeros are the flagsMask, flagsValues and extraFlags of the intent
                // sender, so no intent flags are changed.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 10002, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                helper.flagEndAsync();
                IabResult failure = new IabResult(-1004, "Failed to send intent.");
                if (listener != null) {
                    listener.onIabPurchaseFinished(failure, null);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                helper.flagEndAsync();
                IabResult failure = new IabResult(-1001, "Remote exception while starting purchase flow");
                if (listener != null) {
                    listener.onIabPurchaseFinished(failure, null);
                }
            }
        }
    }


    IabHelper iabHelper;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private List<ShopItem> items;
    private TextView cantConnectText, allYoursText;
    private WordStore packStore;


    /**
     * Runs after each inventory query, at setup and after every successful purchase, and rebuilds
     * items from scratch each time.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            // On failure the list keeps its previous contents and only the connection message is
            // shown.
            if (result.isFailure()) {
                cantConnectText.setText(R.string.cantConnectShopString);
                cantConnectText.setVisibility(View.VISIBLE);
                return;
            }

            items.clear();
            // The database stays open for the whole loop and is closed right after it through
            // packStore.dbHelper.
            packStore.openDatabase();
            for (int i = 0; i < skuIds.length; i++) {
                String thisSkuId = skuIds[i];

                // An owned pack is marked paid and left out of the list. An unowned pack is marked
                // unpaid and listed only when the store returned details for it.
                Purchase thisPurchase = inv.purchaseMap.get(thisSkuId);
                if (thisPurchase == null) {
                    new StringBuilder().append( thisSkuId).append(" is NOT bought");

                    packStore.setPaid(skuTitles[i], false);
                    SkuDetails details = inv.skuMap.get(thisSkuId);

                    if (details!=null) {   //ovvero se questo pacchetto parole... ESISTE come prodotto in-app-purchase
                        new StringBuilder().append(thisSkuId).append(" SKUdetails is NOT null, thus it exists as IAP! YAY!");
                        new StringBuilder("skudetails: ").append(details.toString());
                        // Removes the app-name suffix that the store title carries, so the list
                        // shows the bare pack name.
                        String cleanName = details.title.replace(" (Cast-a-Draw)", "");
                        ShopItem shopItem = new ShopItem(cleanName, details.description, details.price, thisSkuId);
                        items.add(shopItem);
                    } else {
                        new StringBuilder().append(thisSkuId).append(" not available from the store yet...");
                    }
                }
                else if (thisPurchase != null) {
                    new StringBuilder().append(thisSkuId).append(" is ALREADY bought");
                    thisPurchase.toString();
                    packStore.setPaid(skuTitles[i], true);
                }
            }
            // Closing through dbHelper pairs with openDatabase above, so every setPaid call in the
            // loop runs against the open database.
            packStore.dbHelper.close();

            //update the list view adapter to show newly downloaded content...
            adapter.notifyDataSetChanged();

            // An empty list means no unbought pack has store details, for example when every pack
            // is owned, so the all-yours message is shown instead.
            if (items.size() == 0) {
                allYoursText.setVisibility(View.VISIBLE);
            } else {
                allYoursText.setVisibility(View.INVISIBLE);

                // turn off the new packs notification
                SharedPreferences newPacksPrefs = getSharedPreferences("newListsPrefs",MODE_PRIVATE);
                SharedPreferences.Editor editor = newPacksPrefs.edit();
                editor.putBoolean("newPacks", false);
                editor.apply();
            }
        }
    };
    
    private ArrayList<String> skuIdList;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult(").append(requestCode).append(",").append(resultCode).append(",").append(data);
        if (iabHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {

            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        purchaseInProgress = false;

        recyclerView = (RecyclerView) findViewById(R.id.shop_recycler_view);
        allYoursText = (TextView) findViewById(R.id.textViewShopAllYours);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter = new ShopAdapter (items, this);
        recyclerView.setAdapter(adapter);

        // In-App Management
        //saving packs in this, such that the in-app system can do its checks
        //noinspection SpellCheckingInspection
        skuIdList = new ArrayList<>();

        // skuIdList is the list of SKUs that every inventory query asks the store about.
        Collections.addAll(skuIdList, skuIds);
        cantConnectText = (TextView) findViewById(R.id.textViewCantConnect);
        cantConnectText.setVisibility(View.GONE);


        //DATABASE
        packStore = new WordStore(this);

        // create a helper with my key (stored with the letter case swapped).
        String obfuscatedKey = "miibiJanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaGscH9CyFb4FT6/TgpuwKCUVApHQkjBEzGpqFpvVfuwyO4B4qEFa8txAoO6DjjonGzOYnuajSaHY+r/XRjwMYIdHSVNR78EWGp7nuOAYOKUN72KIfyh5FHkngBkXxLbbWbm5T4o0oQw4mQt7yMmGaCn1UpV+FvB6jZ8WdCVblGP3Qkt1lfoVZcw/Rmu5l2dK1Dlk4dATMEa073+UzxXOR5fPXnRISqjQmg7QDTi5IEH/GF1eDDdwvGTktBUoeLFGsSy6fPntwb0m2mzc9sJFQJ5S/tja6cy94Sv8rxRxTHrQEuNJ/GCTShnlCwtuFcx7f1Jt8FFqM5LsXRZOYQAInrWidaqab";
        byte[] obfuscatedKeyBytes = obfuscatedKey.getBytes();
        // Swaps the letter case of each ASCII byte, so 'a' becomes 'A' and 'B' becomes 'b';
        // digits, '+' and '/' stay unchanged. The string given to IabHelper is the result of this
        // loop.
        for (int i = 0; i < obfuscatedKeyBytes.length; i++) {
            if (obfuscatedKeyBytes[i] >= 'A' && obfuscatedKeyBytes[i] <= 'Z') {
                obfuscatedKeyBytes[i] = (byte) ('a' + (obfuscatedKeyBytes[i] - 'A'));
            } else if (obfuscatedKeyBytes[i] >= 'a' && obfuscatedKeyBytes[i] <= 'z') {
                obfuscatedKeyBytes[i] = (byte) ('A' + (obfuscatedKeyBytes[i] - 'a'));
            }
        }
        String actualKey = new String(obfuscatedKeyBytes);

        iabHelper = new IabHelper(this, actualKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        IabHelper.OnIabSetupFinishedListener mGotInventoryListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    new StringBuilder("Problem setting up In-app Billing: ").append(result);
                    Toast.makeText(getApplicationContext(), R.string.problem_with_the_shop_str, Toast.LENGTH_LONG).show();
                } else {
                    iabHelper.queryInventoryAsync(skuIdList, inventoryListener);
                }
            }
        };

        // Performs the helper's setup inline: it fails if the helper is disposed or already set
        // up, then stores a connection built from the helper and this listener, which bindService
        // uses.
        iabHelper.checkNotDisposed();
        if (iabHelper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        iabHelper.serviceConnection = new IabHelper$1(iabHelper, mGotInventoryListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If no service answers the bind intent, setup fails at once with code 3 through the same
        // listener; the return skips that failure call when the bind starts.
        if (!iabHelper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            iabHelper.context.bindService(serviceIntent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        mGotInventoryListener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter lets the RecyclerView let go of the adapter and its item list when
        // the activity goes away.
        recyclerView.setAdapter(null);
        if (iabHelper != null) {
            // release the billing service connection
            iabHelper.setupDone = false;
            if (iabHelper.serviceConnection != null && iabHelper.context != null) {
                iabHelper.context.unbindService(iabHelper.serviceConnection);
            }
            iabHelper.disposed = true;
            iabHelper.context = null;
            iabHelper.serviceConnection = null;
            iabHelper.service = null;
            iabHelper.purchaseListener = null;
        }
        iabHelper = null;
    }

    /**
     * Takes a View so that it matches the click-handler signature; it only finishes the activity.
     */
    public void endActivity (View view){
        finish();
    }

}
