package com.jalvomex.ostdragonball;

// Stand-in: no ad network is built into this project. AdHelper shows no ad; it leaves the ad
// layout empty and hidden, and keeps no count of the user's actions.

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Leaves the ad layout empty. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset: no actions are counted. */
    public static void resetActionCount() {
    }
}
