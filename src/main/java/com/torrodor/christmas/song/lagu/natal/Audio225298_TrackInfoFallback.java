package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_TrackInfoFallback implements Runnable {


    Audio225298_TrackInfoFallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback when info is unavailable. Only the item's title and description
        // are known, so all other fields are blanked before dialog 2 opens.
        owner.removeDialog(3);
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoDescription = item.description;
        owner.infoShoutcast = "";
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio225298 owner;
    final AudioItem item;
}
