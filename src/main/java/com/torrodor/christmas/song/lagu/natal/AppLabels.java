package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;

/**
 * The app's label, as shared text names the app: the index is the label's string resource.
 */
public final class AppLabels {
    private AppLabels() {
    }

    public static int getLabelIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        return labelRes > 0 ? context.getString(labelRes) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
