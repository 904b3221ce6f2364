package oblanix.app;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: the ad network is not rebuilt here, so no ad is fetched
 * and the ad layout stays empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void reload() {
    }
}
