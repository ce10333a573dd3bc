/*
 * Stand-in for the ad network, which is not part of this app and cannot be reached here: no
 * banner is shown and the ad area stays empty.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    public static void setupBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
