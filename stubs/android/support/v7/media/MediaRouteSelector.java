// Stand-in for the support library's MediaRouteSelector (com.android.support:mediarouter-v7):
// the control categories a route must offer.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a null category, unlike the support library's builder, which throws.
 */
public final class MediaRouteSelector {

    final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
