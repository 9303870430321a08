/*
 * Fills the owning screen's track-info fields from the tags read off a file, then replaces the
 * progress dialog with the info dialog. Title and description come from the playlist item in both
 * branches, whatever was read.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_TrackInfoCallback implements InfoCallback {


    Audio225298_TrackInfoCallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The progress dialog is closed before the info dialog is shown with the collected info.
        owner.removeDialog(Audio225298.DIALOG_GETTING_TRACK_INFO);
        owner.infoTitle = item.title;
        // A null result means no tags were read, so artist, album and year are blanked; otherwise
        // the previous track's values would stay.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoDescription = item.description;
        owner.infoShoutcast = "";
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(Audio225298.DIALOG_TRACK_INFO);
    }

    final Audio225298 owner;
    final AudioItem item;
}
