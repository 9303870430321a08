/*
 * Handles a finished track-info lookup for an Audio225303. It closes the progress dialog, fills
 * every one of the owner's track-info fields from the AudioItem and the returned TrackInfo, and
 * then opens the custom track-info dialog.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225303_TrackInfoCallback
   implements InfoCallback
{
   Audio225303_TrackInfoCallback(final Audio225303 activity, final AudioItem item){ owner = activity; this.item = item; }

   @Override
   public final void onTrackInfo (final TrackInfo info)
   {
      owner.removeDialog(Audio225303.DIALOG_GETTING_TRACK_INFO);
      // Every field is filled, so no values from an earlier track remain.
      owner.trackInfoTitle = item.title;
      // A null info blanks year, artist and album, and the dialog still opens.
      if (info != null)
      {
         owner.trackInfoYear = info.year;
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
      }
      else
      {
         owner.trackInfoYear = "";
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
      }
      // The shoutcast field is left empty by this callback, whatever info holds.
      owner.trackInfoShoutcast = "";
      // The description field is filled from the item's description.
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      // The scroll reset makes the dialog open at the top, and every field is set before
      // showDialog, so the dialog is built from the new values.
      owner.trackInfoScrollY = 0;
      owner.showDialog(Audio225303.DIALOG_CUSTOM_TRACK_INFO);
   }

   private final Audio225303 owner;
   private final AudioItem item;
}
