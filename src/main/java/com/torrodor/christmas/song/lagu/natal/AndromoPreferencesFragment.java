/*
 * A preference fragment whose final onCreatePreferences adds nothing, so the screen starts with no
 * preferences.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
