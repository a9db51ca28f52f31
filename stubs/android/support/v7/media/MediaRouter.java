// Stand-in for the support library's MediaRouter (com.android.support:mediarouter-v7), with one
// stand-in cast TV whose presentation display is a virtual display.
package android.support.v7.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds its one cast TV synchronously inside addCallback by creating a virtual display, whereas
 * the support library discovers routes asynchronously through its route providers.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";

    private static MediaRouter router;

    private final Context appContext;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<CallbackRecord> records = new ArrayList<>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private RouteInfo tv;
    // Held for the router's lifetime, so the TV's display stays up.
    private VirtualDisplay tvDisplay;

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
        defaultRoute = new RouteInfo("Phone", CATEGORY_LIVE_AUDIO, new Bundle(), -1);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    // One router per application: a new application (a new test) gets a fresh router and TV.
    public static MediaRouter getInstance(Context context) {
        // There is no main-thread check here or in addCallback, removeCallback or selectRoute,
        // unlike the support library, which throws IllegalStateException when called off the main
        // thread.
        Context appContext = context.getApplicationContext();
        if (router == null || router.appContext != appContext) {
            router = new MediaRouter(appContext);
            CastRemoteDisplayLocalService.dropInstance();
        }
        return router;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        for (CallbackRecord record : records) {
            if (record.callback == callback) {
                // A callback added again has its selector replaced, where the support library
                // merges the new selector into the old one.
                record.selector = selector;
                return;
            }
        }
        records.add(new CallbackRecord(selector, callback));
        if (tv == null) {
            String castCategory = findCastCategory(selector);
            if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0 && castCategory != null)
                discoverTv(castCategory);
        } else if (tv.matchesSelector(selector)) {
            // An already found TV is reported at once, which the support library's addCallback
            // does not do.
            callback.onRouteAdded(this, tv);
        }
    }

    public void removeCallback(Callback callback) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).callback == callback) {
                records.remove(i);
                return;
            }
        }
    }

    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute) return;
        RouteInfo oldRoute = selectedRoute;
        selectedRoute = route;
        for (CallbackRecord record : new ArrayList<>(records)) {
            if (oldRoute.matchesSelector(record.selector))
                record.callback.onRouteUnselected(this, oldRoute);
        }
        for (CallbackRecord record : new ArrayList<>(records)) {
            if (route.matchesSelector(record.selector))
                record.callback.onRouteSelected(this, route);
        }
    }

    private static String findCastCategory(MediaRouteSelector selector) {
        for (String category : selector.controlCategories) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) return category;
        }
        return null;
    }

    // The TV offers the cast category it was asked for and shows on a 1280x720 virtual display.
    private void discoverTv(String castCategory) {
        DisplayManager displayManager =
                (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
        tvDisplay = displayManager.createVirtualDisplay("Living Room TV", 1280, 720, 213, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        int displayId = tvDisplay.getDisplay().getDisplayId();
        Bundle extras = new Bundle();
        new CastDevice(displayId).putInBundle(extras);
        tv = new RouteInfo("Living Room TV", castCategory, extras, displayId);
        routes.add(tv);
        for (CallbackRecord record : new ArrayList<>(records)) {
            if (tv.matchesSelector(record.selector))
                record.callback.onRouteAdded(this, tv);
        }
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        private final String name;
        private final String controlCategory;
        private final Bundle extras;
        private final int presentationDisplayId;

        RouteInfo(String name, String controlCategory, Bundle extras, int presentationDisplayId) {
            this.name = name;
            this.controlCategory = controlCategory;
            this.extras = extras;
            this.presentationDisplayId = presentationDisplayId;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        // -1 when the route has no presentation display.
        public int getPresentationDisplayId() {
            return presentationDisplayId;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.controlCategories.contains(controlCategory);
        }
    }
}
