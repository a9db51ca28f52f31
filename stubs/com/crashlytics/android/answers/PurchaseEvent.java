// Stand-in for Answers' PurchaseEvent (com.crashlytics.sdk.android:answers): the item bought and
// whether it succeeded.
package com.crashlytics.android.answers;

/**
 * Lacks Answers' price, currency and item-type setters; keeps three fields.
 */
public class PurchaseEvent {

    private String itemName;
    private String itemId;
    private boolean success;

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "itemName=" + itemName + " itemId=" + itemId + " success=" + success;
    }
}
