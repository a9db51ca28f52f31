/*
 * Robolectric tests for ShopActivity, which lists word packs from an in-app billing store
 * installed through Host.installStore and sells them. Store extends StandInStore so a test can
 * force response codes, add an owned purchase with a fixed signature, or ask for no products. Each
 * test opens the shop through open, which keeps idling until a readiness check passes, because the
 * list is filled in after setup. A purchase goes through the buy button's intent-sender request
 * and a faked onActivityResult with request code 10002. The outcome is read from the pack's isPaid
 * column in the word database.
 */
package test.animbuttonstest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;
import com.castadraw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import test.animbuttonstest.shop.ShopItem;
import test.animbuttonstest.wordpacks.WordStore;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Its fields can be changed between calls: purchasesCode and buyCode replace RESPONSE_CODE,
     * owned adds one purchase, and noDetails asks for no products.
     */
    static class Store extends StandInStore {
        int purchasesCode, buyCode;
        boolean noDetails;
        String owned;

        Store(Context c) { super(c); }

        /**
         * Adds owned to all three parallel lists so their indexes stay lined up; the signature is
         * a fixed string, and the tests expect the shop to reject it.
         */
        @Override public Bundle getPurchases(int v, String p, String t, String token) {
            Bundle b = super.getPurchases(v, p, t, token);
            b.putInt("RESPONSE_CODE", purchasesCode);
            if (owned != null) {
                b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(owned);
                b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + owned + "\"}");
                b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("YmFk");
            }
            return b;
        }

        @Override public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
            // Replacing the requested id list with an empty one means super answers for no
            // products at all.
            if (noDetails) skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>());
            Bundle b = super.getSkuDetails(v, p, t, skus);
            // Adds " (Cast-a-Draw)" to each title, so "Movies" becomes "Movies (Cast-a-Draw)"; the
            // tests still expect names built from the sku, such as "en us movies 1".
            b.getStringArrayList("DETAILS_LIST").replaceAll(d -> d.replaceFirst("(\"title\":\"[^\"]*)", "$1 (Cast-a-Draw)"));
            return b;
        }

        @Override public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
            Bundle b = super.getBuyIntent(v, p, sku, t, payload);
            b.putInt("RESPONSE_CODE", buyCode);
            return b;
        }
    }

    /**
     * Tries up to 300 times, sleeping 10 ms and draining the main looper on each pass, which is
     * about three seconds at most; the final assert fails the test if the shop never becomes
     * ready.
     */
    private static ShopActivity open(Predicate<ShopActivity> ready) throws InterruptedException {
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class).setup().get();
        for (int i = 0; i < 300 && !ready.test(a); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ready.test(a));
        return a;
    }

    private static RecyclerView list(Activity a) { return a.findViewById(R.id.shop_recycler_view); }

    private static int rows(Activity a) { return list(a).getAdapter().getItemCount(); }

    private static boolean visible(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Idles first so the RecyclerView has laid out its rows before the first holder is looked up.
     */
    private static View row0(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return list(a).findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private static String text(View v) { return ((TextView) v).getText().toString(); }

    /**
     * Adds up isPaid over all rows of the pack, so 0 means no row is marked paid; each call opens
     * and closes its own WordStore.
     */
    private int paid(String pack) {
        WordStore s = new WordStore(app);
        s.openDatabase();
        Cursor c = s.database.rawQuery("select sum(isPaid) from wordpacks where Pack=?", new String[] {pack});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        s.dbHelper.close();
        return n;
    }

    // Every pack is listed unbought and unpaid, a canceled buy frees the next, back closes the shop.
    @Test
    public void shopListsPacksAndACanceledBuyFreesTheNext() throws Exception {
        Host.installStore(app, new StandInStore(app));
        WordStore s = new WordStore(app);
        s.openDatabase();
        // Movies - 1 is marked paid beforehand, and the store reports no purchases, so the loop
        // below expects the shop to have cleared that flag.
        s.setPaid("Movies - 1", true);
        s.dbHelper.close();
        ShopActivity a = open(x -> rows(x) > 0);
        // Reads the shop's private arrays by reflection so each item can be checked against its
        // sku and title in the same order.
        String[] ids = ReflectionHelpers.getField(a, "skuIds"), titles = ReflectionHelpers.getField(a, "skuTitles");
        List<ShopItem> items = ReflectionHelpers.getField(a, "items");
        assertEquals(ids.length, items.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], items.get(i).sku);
            assertEquals(ids[i].replace('_', ' '), items.get(i).name);
            assertEquals("Stand-in store product " + ids[i], items.get(i).description);
            assertEquals("$0.99", items.get(i).price);
            assertEquals(titles[i], 0, paid(titles[i]));
        }
        assertEquals("en us movies 1", text(row0(a, R.id.textViewShopItemName)));
        assertEquals("$0.99", text(row0(a, R.id.textViewShopItemPrice)));

        // A buy sends an intent-sender request with code 10002; a cancel shows no toast, and the
        // next buy starts a new request.
        row0(a, R.id.buttonShopItemBuy).performClick();
        IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(10002, r.requestCode);
        shadowOf(a).callOnActivityResult(10002, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        row0(a, R.id.buttonShopItemBuy).performClick();
        assertNotSame(r, shadowOf(a).getLastIntentSenderRequest());

        a.findViewById(R.id.buttonShopBack).performClick();
        assertTrue(a.isFinishing());
    }

    // A buy-intent error and a wrongly signed or unsigned purchase own nothing and free the next buy; a badly signed owned pack stays for sale.
    @Test
    public void unsignedPurchasesAndStoreErrorsOwnNothing() throws Exception {
        Store store = new Store(app);
        store.owned = "en_us_movies_1";
        Host.installStore(app, store);
        ShopActivity a = open(x -> rows(x) > 0);
        // All 19 packs are listed, including the "owned" one, because its purchase is rejected.
        assertEquals(19, rows(a));
        assertEquals("en us movies 1", text(row0(a, R.id.textViewShopItemName)));
        assertEquals(0, paid("Movies - 1"));

        // With response 7 on the buy intent, no request is sent and the in-progress flag stays
        // cleared.
        store.buyCode = 7;
        row0(a, R.id.buttonShopItemBuy).performClick();
        assertNull(shadowOf(a).getLastIntentSenderRequest());
        assertFalse(a.purchaseInProgress);
        store.buyCode = 0;
        IntentSenderRequest last = null;
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"en_us_movies_1\"}");
        // One round uses the fixed bad signature and one uses none; each must start a fresh
        // request and end with no purchase in progress.
        for (String signature : new String[] {"YmFk", null}) {
            row0(a, R.id.buttonShopItemBuy).performClick();
            // Java evaluates the first argument before the assignment, so this compares the
            // previous request with the new one.
            assertNotSame(last, last = shadowOf(a).getLastIntentSenderRequest());
            shadowOf(a).callOnActivityResult(10002, Activity.RESULT_OK, data.putExtra("INAPP_DATA_SIGNATURE", signature));
            assertFalse(a.purchaseInProgress);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // No store gives the problem toast; a failing inventory shows "can't connect"; nothing for sale shows "all yours".
    @Test
    public void shopSaysWhenItCannotSell() throws Exception {
        // No store has been installed yet, so the shop fails at once with a toast.
        Robolectric.buildActivity(ShopActivity.class).setup();
        assertEquals(app.getString(R.string.problem_with_the_shop_str), ShadowToast.getTextOfLatestToast());

        Store store = new Store(app);
        Host.installStore(app, store);
        // Response 6 from getPurchases makes the inventory fail, which shows the can't-connect
        // text.
        store.purchasesCode = 6;
        ShopActivity a = open(x -> visible(x, R.id.textViewCantConnect));
        assertEquals(app.getString(R.string.cantConnectShopString), text(a.findViewById(R.id.textViewCantConnect)));
        assertFalse(visible(a, R.id.textViewShopAllYours));

        store.purchasesCode = 0;
        // The inventory loads but no products come back, so the list is empty and the all-yours
        // text shows.
        store.noDetails = true;
        a = open(x -> visible(x, R.id.textViewShopAllYours));
        assertEquals(0, rows(a));
    }
}
