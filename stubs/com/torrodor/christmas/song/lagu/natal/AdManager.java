package com.torrodor.christmas.song.lagu.natal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows and loads no ads. The screens call
 * it where ads would be set up, placed and refreshed.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Where the ad service would be set up at the app's start. */
    public static void initialize() {
    }

    /** Where a banner would go; the layout stays empty and hidden. */
    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    /** Where the banner would be refreshed on return to a screen. */
    public static void resume() {
    }
}
