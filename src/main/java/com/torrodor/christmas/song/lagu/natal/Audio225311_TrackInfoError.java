/*
 * Closes one of the owner's dialogs and shows a long toast saying that track info could not be
 * obtained.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225311_TrackInfoError implements Runnable {
	final Audio225311 owner;
	
	Audio225311_TrackInfoError(Audio225311 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
