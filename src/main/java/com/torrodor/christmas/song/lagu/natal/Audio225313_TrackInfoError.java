package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and tells the user the track info could not be fetched.
 */
final class Audio225313_TrackInfoError implements Runnable {
	Audio225313_TrackInfoError(final Audio225313 owner) {
		outer = owner;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio225313.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio225313 outer;
}
