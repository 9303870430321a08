/*
 * Takes the result of a track-info lookup for one item and clears the owner's pending lookup. It
 * fills the owner's track-info fields from that result and from the item, resets scrolling to the
 * top, then closes one dialog and shows another.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225311_TrackInfoCallback implements InfoCallback {
	final Audio225311 owner;
	final AudioItem item;
	
	Audio225311_TrackInfoCallback(Audio225311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);			
	}
}
