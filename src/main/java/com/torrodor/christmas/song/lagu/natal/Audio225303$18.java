package com.torrodor.christmas.song.lagu.natal;

/**
 * Fallback that shows the info dialog with only the file name, leaving title, artist, album and
 * genre blank.
 */
final class Audio225303$18 implements Runnable
{
	
   Audio225303$18(final Audio225303 this$0, final AudioItem audioItem)
	{
		owner = this$0;
		this.item = audioItem;
	}
	
	@Override
   public final void run()
   {
      // Dialog 3 shows track info retrieval progress, dialog 2 shows the track info.
      owner.removeDialog(3);
      Audio225303.resetTrackInfo(owner);
      // Here the display refresh comes before the fields are set, unlike the callback that has
      // info.
      Audio225303.refreshDisplay(owner);
      owner.fileName = item.fileName;
      owner.title    = "";
      owner.artist   = "";
      owner.album    = "";
      owner.genre    = "";
      owner.duration = item.trackId;
      Audio225303.updateTrackView(owner);
      owner.infoLoaded = true;
      owner.showDialog(2);
   }

   private final Audio225303 owner;
   private final AudioItem item;
}
