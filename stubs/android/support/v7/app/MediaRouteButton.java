// Stand-in for the support library's MediaRouteButton (com.android.support:mediarouter-v7): a
// cast button whose click opens a chooser of the routes matching its selector, or, while such a
// route is selected, that route's name with "Stop casting", which selects the default route.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends ImageButton {

    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_menu_slideshow);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /**
     * Always returns true and opens a plain AlertDialog; the library's button shows its dialogs as
     * fragments and needs a FragmentActivity for that.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (router.getSelectedRoute().matchesSelector(selector)) showController(router);
        else showChooser();
        return true;
    }

    private void showController(final MediaRouter router) {
        new AlertDialog.Builder(getContext())
                .setTitle(router.getSelectedRoute().getName())
                .setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.selectRoute(router.getDefaultRoute());
                    }
                })
                .show();
    }

    /**
     * Offers every route that matches the selector; the library's chooser also leaves out disabled
     * routes and the default route.
     */
    private void showChooser() {
        final MediaRouter router = MediaRouter.getInstance(getContext());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(selector)) routes.add(route);
        }
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++) names[i] = routes.get(i).getName();
        new AlertDialog.Builder(getContext())
                .setTitle("Cast to")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.selectRoute(routes.get(which));
                    }
                })
                .show();
    }
}
