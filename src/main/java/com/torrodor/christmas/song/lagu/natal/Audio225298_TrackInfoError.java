package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225298_TrackInfoError implements Runnable {


    Audio225298_TrackInfoError(Audio225298 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed, and the user is told that track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio225298 owner;
}
