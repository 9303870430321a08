package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_TrackInfoCallback implements InfoCallback {


    Audio225298_TrackInfoCallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown with the collected info.
        owner.removeDialog(3);
        owner.infoTitle = item.title;
        // When no track info is returned, the fields are cleared instead of keeping values from
        // the previous item.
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
        // The flag is set before the dialog is shown, and it marks that the info view is active.
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(2);
    }

    final Audio225298 owner;
    final AudioItem item;
}
