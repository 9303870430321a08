package com.torrodor.christmas.song.lagu.natal;

/**
 * Forwards a successful load to the activity and keeps the stream's uri for the error codes
 * STATUS_BAD_PAGE and STATUS_NO_PAGE only; other codes are ignored.
 */
final class Audio225308_MetadataCallback implements TrackMetadataLoader.Callback {
    final Audio225308 audio;
    final AudioItem item;

    Audio225308_MetadataCallback(Audio225308 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String uri, int code) {
        switch (code) {
        case TrackMetadataLoader.STATUS_BAD_PAGE:
        case TrackMetadataLoader.STATUS_NO_PAGE:
            this.audio.lastBadHtml = uri;
            break;
        }
    }
}
