/*
 * Wraps a MediaRouteButton, inflated from a layout resource, in a LinearLayout and turns touches
 * that reach the wrapper into clicks on that button.
 */
package test.animbuttonstest.CCastStuff;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.castadraw.R;

public class MediaRouterButtonView extends LinearLayout {

    private MediaRouteButton routeButton;

    public MediaRouterButtonView(Context context) {
        this(context, null);
    }

    public MediaRouterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_router_button_view, this, true);
        // The inflated layout must make a MediaRouteButton this view's first child, or this cast
        // throws ClassCastException.
        routeButton = (MediaRouteButton) this.getChildAt(0);
    }

    /**
     * Returns the {@link MediaRouteButton} which is used in this component.
     */
    public MediaRouteButton getMediaRouteButton() {
        return routeButton;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN keeps the rest of the gesture from coming here, so one
        // press gives one click.
        routeButton.performClick();
        return false;
    }
}
