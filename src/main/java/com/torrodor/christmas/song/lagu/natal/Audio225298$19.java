package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225298$19 implements Runnable {


    Audio225298$19(Audio225298 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed, and the user is told that track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio225298 this$0;
}
