// Stand-in for Answers (com.crashlytics.sdk.android:answers): events go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Only logs events, where Answers uploads them.
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase " + event);
    }
}
