package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225308_TrackInfoError implements Runnable
{
    final Audio225308 audio;
    
    Audio225308_TrackInfoError(final Audio225308 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
