/*
 * Shows track info for an item when no lookup result is available. It leaves the owner in exactly
 * the state the track-info callback sets for a null result: title and description come from the
 * item, every other field is blank, the pending lookup is cleared, scrolling starts at the top,
 * and the same dialog swap takes place.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225311_TrackInfoFallback implements Runnable {
	final Audio225311 owner;
	final AudioItem item;
	
	Audio225311_TrackInfoFallback(Audio225311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);			
	}
}
