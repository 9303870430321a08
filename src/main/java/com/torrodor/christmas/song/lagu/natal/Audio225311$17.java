package com.torrodor.christmas.song.lagu.natal;

/**
 * Fills the track info fields from the loaded info, or blanks them when it is null, then swaps
 * dialog 3 for dialog 2.
 */
final class Audio225311$17 implements InfoCallback {
	final Audio225311 owner;
	final AudioItem item;
	
	Audio225311$17(Audio225311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog with the item's own title and description.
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
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);			
	}
}
