// Stand-in for Play Services' CastMediaControlIntent (play-services-cast): the media route
// category of a cast receiver app.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {

    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
