package android.support.v4.view;

import android.view.MenuItem;

import com.torrodor.christmas.song.lagu.natal.R;

/**
 * Stand-in for the obfuscated menu item helper of the support library that the screens call: it
 * starts and stops the refresh spinner on a menu item through the real MenuItemCompat.
 */
public final class g {
    private g() {
    }

    /** Stops the spinner: the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return MenuItemCompat.setActionView(item, null);
    }

    /** Starts the spinner in place of the item's icon. */
    public static MenuItem b(MenuItem item) {
        return MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }
}
