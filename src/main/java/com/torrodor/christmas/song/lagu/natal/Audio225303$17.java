package com.torrodor.christmas.song.lagu.natal;

/**
 * Fills the owner's track fields from the fetched info and shows the info dialog in place of the
 * progress one.
 */
final class Audio225303$17
   implements InfoCallback
{
   Audio225303$17(final Audio225303 this$0, final AudioItem item){ owner = this$0; this.item = item; }

   @Override
   public final void onInfo (final TrackInfo info)
   {
      // Dialog 3 shows track info retrieval progress, dialog 2 shows the track info.
      owner.removeDialog(3);
      // Fields are reset first, then filled, so no values from an earlier track remain.
      Audio225303.resetTrackInfo(owner);
      owner.fileName = item.fileName;
      if (info != null)
      {
         owner.title  = info.title;
         owner.artist = info.artist;
         owner.album  = info.album;
      }
      else
      {
         // Null info gives blank fields but the dialog still opens with the file name.
         owner.title  = "";
         owner.artist = "";
         owner.album  = "";
      }
      owner.genre = "";
      // The duration field is filled from the item's trackId.
      owner.duration = item.trackId;
      Audio225303.updateTrackView(owner);
      owner.infoLoaded = true;
      Audio225303.refreshDisplay(owner);
      owner.showDialog(2);
   }

   private final Audio225303 owner;
   private final AudioItem item;
}
