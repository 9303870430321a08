package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_TrackInfoFallback implements Runnable {


    Audio225298_TrackInfoFallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when info is unavailable. Only the item's title and description
        // are known, so all other fields are blanked before the info dialog opens.
        owner.removeDialog(Audio225298.DIALOG_GETTING_TRACK_INFO);
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoDescription = item.description;
        owner.infoShoutcast = "";
        owner.showingTrackInfo = true;
        owner.showDialog(Audio225298.DIALOG_TRACK_INFO);
    }

    final Audio225298 owner;
    final AudioItem item;
}
