package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225306_TrackInfoError implements Runnable {
	final Audio225306 owner;

	Audio225306_TrackInfoError(final Audio225306 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio225306.HTTP_DIALOG_ID);
		// The progress dialog is closed even when no info could be fetched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
