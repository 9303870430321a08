package com.torrodor.christmas.song.lagu.natal;

final class Audio225298$17 implements InfoCallback {


    Audio225298$17(Audio225298 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is closed before dialog 2 is shown with the collected info.
        this$0.removeDialog(3);
        this$0.infoTitle = item.title;
        // When no track info is returned, the fields are cleared instead of keeping values from
        // the previous item.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoDescription = item.description;
        this$0.infoShoutcast = "";
        // The flag is set before the dialog is shown, and it marks that the info view is active.
        this$0.showingTrackInfo = true;
        this$0.infoScrollY = 0;
        this$0.showDialog(2);
    }

    final Audio225298 this$0;
    final AudioItem item;
}
