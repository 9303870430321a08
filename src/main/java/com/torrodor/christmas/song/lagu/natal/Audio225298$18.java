package com.torrodor.christmas.song.lagu.natal;

final class Audio225298$18 implements Runnable {


    Audio225298$18(Audio225298 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        item = val$item;
    }

    @Override
    public final void run() {
        // This is the fallback when info is unavailable. Only the item's title and description
        // are known, so all other fields are blanked before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.infoScrollY = 0;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoDescription = item.description;
        this$0.infoShoutcast = "";
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio225298 this$0;
    final AudioItem item;
}
