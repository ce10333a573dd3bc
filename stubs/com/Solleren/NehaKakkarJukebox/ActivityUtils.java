/*
 * Stand-in for the ad network's configuration lookup: there is no ad network here, so no screen
 * has an ad configuration.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.Activity;

public class ActivityUtils {

    public static Object getAdConfig(Activity activity) {
        return null;
    }
}
