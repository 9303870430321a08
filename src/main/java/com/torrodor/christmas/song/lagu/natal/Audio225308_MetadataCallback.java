package com.torrodor.christmas.song.lagu.natal;

/**
 * Forwards a successful load to the activity and keeps the raw HTML for the error codes -3 and -1
 * only; other codes are ignored.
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
    public final void onStatus(String html, int code) {
        switch (code) {
        case -3:
        case -1:
            this.audio.lastBadHtml = html;
            break;
        }
    }
}
