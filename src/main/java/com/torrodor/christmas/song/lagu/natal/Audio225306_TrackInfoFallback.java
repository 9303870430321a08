/*
 * Closes the progress dialog and opens the track-info dialog for one audio item with no fetched
 * details. Only the title and description come from the item, and the other text fields are
 * blanked.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225306_TrackInfoFallback implements Runnable {
	final Audio225306 owner;
	final AudioItem item;

	Audio225306_TrackInfoFallback(final Audio225306 activity,
			final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio225306.HTTP_DIALOG_ID);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio225306.TRACKINFO_DIALOG_ID);
	}
}
