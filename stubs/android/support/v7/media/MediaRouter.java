// Stand-in for the support library's MediaRouter (com.android.support:mediarouter-v7 is not served
// here): a small working router with called members only. Its routes start with the default route
// (the phone itself, no control category), selected at first; other routes are added and removed
// by the stand-in Cast device in com.google.android.gms.cast.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter(Context context) {
        mContext = context;
        mDefaultRoute = addRoute("DEFAULT_ROUTE", "Phone", null, new Bundle(), null);
        mSelectedRoute = mDefaultRoute;
    }

    /** One router for the application. */
    public static MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new MediaRouter(application);
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return mRoutes;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * The flags are ignored, so CALLBACK_FLAG_PERFORM_ACTIVE_SCAN starts no discovery here as it
     * does in the support library; routes appear only through addRoute.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** The selection is updated before the callbacks hear of it. */
    public void selectRoute(RouteInfo route) {
        RouteInfo old = mSelectedRoute;
        if (route == old) {
            return;
        }
        mSelectedRoute = route;
        for (Map.Entry<Callback, MediaRouteSelector> kv : callbacks()) {
            if (old.matchesSelector(kv.getValue())) {
                kv.getKey().onRouteUnselected(this, old);
            }
        }
        for (Map.Entry<Callback, MediaRouteSelector> kv : callbacks()) {
            if (route.matchesSelector(kv.getValue())) {
                kv.getKey().onRouteSelected(this, route);
            }
        }
    }

    /** Stand-in: a device on the network publishes its route. */
    public RouteInfo addRoute(String id, String name, String description, Bundle extras, String controlCategory) {
        RouteInfo route = new RouteInfo(id, name, description, extras, controlCategory);
        mRoutes.add(route);
        for (Map.Entry<Callback, MediaRouteSelector> kv : callbacks()) {
            if (route.matchesSelector(kv.getValue())) {
                kv.getKey().onRouteAdded(this, route);
            }
        }
        return route;
    }

    /** Stand-in: a device leaves the network. */
    public void removeRoute(RouteInfo route) {
        // Removing the selected route leaves it selected here, while the support library falls
        // back to the default route and reports the change.
        mRoutes.remove(route);
        for (Map.Entry<Callback, MediaRouteSelector> kv : callbacks()) {
            if (route.matchesSelector(kv.getValue())) {
                kv.getKey().onRouteRemoved(this, route);
            }
        }
    }

    // A copy, so that a callback may add or remove callbacks.
    private List<Map.Entry<Callback, MediaRouteSelector>> callbacks() {
        return new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(mCallbacks.entrySet());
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

    }

    public final class RouteInfo {

        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;
        private final String mControlCategory;

        RouteInfo(String id, String name, String description, Bundle extras, String controlCategory) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras;
            mControlCategory = controlCategory;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isSelected() {
            return this == mSelectedRoute;
        }

        public boolean isDefault() {
            return this == mDefaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.mControlCategories.contains(mControlCategory);
        }

    }

}
