/*
 * Receives fetched track info for one audio item, copies it into the owning activity's track-info
 * fields, and then opens the track-info dialog. A null result still opens the dialog, with artist,
 * album and year left blank.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225306_TrackInfoCallback implements InfoCallback
{
	final Audio225306 owner;
	final AudioItem item;

	Audio225306_TrackInfoCallback(final Audio225306 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog is shown, so the two are never on
		// screen together.
		owner.removeDialog(Audio225306.HTTP_DIALOG_ID);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast text is cleared on both branches, since this path fills only artist, album
		// and year.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio225306.TRACKINFO_DIALOG_ID);
	}
}
