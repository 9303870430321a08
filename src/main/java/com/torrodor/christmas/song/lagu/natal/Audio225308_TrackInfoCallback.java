/*
 * Receives looked-up track info for one AudioItem and shows it on the Audio225308 activity,
 * filling its trackInfo fields and replacing dialog 3 with dialog 2.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225308_TrackInfoCallback implements InfoCallback
{
    final Audio225308 audio;
    final AudioItem item;
    
    Audio225308_TrackInfoCallback(final Audio225308 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(2);
    }
}
