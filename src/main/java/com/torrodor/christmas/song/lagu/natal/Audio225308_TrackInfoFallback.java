/*
 * Shows dialog 2 for an item using only its own title and description, blanking every looked-up
 * field, after removing dialog 3.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225308_TrackInfoFallback implements Runnable
{
    final Audio225308 audio;
    final AudioItem item;
    
    Audio225308_TrackInfoFallback(final Audio225308 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Scroll position is reset to zero, as in the track-info callback, before the dialog is
        // shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
