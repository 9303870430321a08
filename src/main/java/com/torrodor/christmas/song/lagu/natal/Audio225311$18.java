package com.torrodor.christmas.song.lagu.natal;

/**
 * Shows the track info dialog with only the item's title and description, all other fields blank.
 */
final class Audio225311$18 implements Runnable {
	final Audio225311 owner;
	final AudioItem item;
	
	Audio225311$18(Audio225311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Prepared before the fields are set here, unlike Audio225311$17, which prepares after
		// refreshing the views.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);			
	}
}
