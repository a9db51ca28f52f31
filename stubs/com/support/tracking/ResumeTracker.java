// Stand-in for the com.support.tracking resume tracker: each tracked resume goes to the log.
package com.support.tracking;

import android.content.Context;
import android.util.Log;

public class ResumeTracker {

    private final String screen;

    private ResumeTracker(Context context) {
        screen = context.getClass().getSimpleName();
    }

    public static ResumeTracker getInstance(Context context) {
        return new ResumeTracker(context);
    }

    public void track() {
        Log.i("ResumeTracker", "resumed " + screen);
    }
}
