package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225298_TrackInfoError implements Runnable {


    Audio225298_TrackInfoError(Audio225298 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed, and the user is told track info could not be fetched.
        owner.removeDialog(Audio225298.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio225298 owner;
}
