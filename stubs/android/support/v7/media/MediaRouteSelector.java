// Stand-in for the support library's MediaRouteSelector (com.android.support:mediarouter-v7 is not
// served here): the control categories that a route must offer one of to match.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public static final class Builder {

        private final List<String> mControlCategories = new ArrayList<String>();

        /**
         * Accepts null here, unlike the support library, which throws IllegalArgumentException.
         */
        public Builder addControlCategory(String category) {
            mControlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(mControlCategories);
        }

    }

}
