package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225306_TrackInfoError implements Runnable {
	final Audio225306 owner;

	Audio225306_TrackInfoError(final Audio225306 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is closed even when no info could be fetched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
