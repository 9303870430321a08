/*
 * A Runnable that closes the progress dialog and opens an Audio225303's custom track-info dialog.
 * Only the AudioItem's title and description are filled, and year, artist, album and shoutcast are
 * left empty.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225303_TrackInfoFallback implements Runnable
{
	
   Audio225303_TrackInfoFallback(final Audio225303 activity, final AudioItem audioItem)
	{
		owner = activity;
		this.item = audioItem;
	}
	
	@Override
   public final void run()
   {
      owner.removeDialog(Audio225303.DIALOG_GETTING_TRACK_INFO);
      // Here the scroll reset comes before the fields are set, unlike the callback that has
      // info.
      owner.trackInfoScrollY = 0;
      owner.trackInfoTitle = item.title;
      owner.trackInfoYear = "";
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The flag and every field are set before showDialog, so the dialog shows this item's
      // values.
      owner.showingTrackInfo = true;
      owner.showDialog(Audio225303.DIALOG_CUSTOM_TRACK_INFO);
   }

   private final Audio225303 owner;
   private final AudioItem item;
}
