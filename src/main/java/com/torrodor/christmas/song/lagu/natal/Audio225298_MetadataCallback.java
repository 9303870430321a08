package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_MetadataCallback implements TrackMetadataLoader.Callback {


    Audio225298_MetadataCallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata tm) {
        // The loaded metadata is handed back to the activity together with the item that was
        // requested.
        owner.showTrackInfo(item, tm);
    }


    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 store the message, and all other codes are ignored.
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = message;
                break;
        }
    }

    final Audio225298 owner;
    final AudioItem item;
}
