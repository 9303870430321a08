package com.torrodor.christmas.song.lagu.natal;

final class Audio225298$16 implements TrackMetadataLoader.Callback {


    Audio225298$16(Audio225298 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata tm) {
        // The loaded metadata is handed back to the activity together with the item that was
        // requested.
        this$0.showTrackInfo(item, tm);
    }


    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 store the message, and all other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                this$0.lastBadHtml = message;
                break;
        }
    }

    final Audio225298 this$0;
    final AudioItem item;
}
