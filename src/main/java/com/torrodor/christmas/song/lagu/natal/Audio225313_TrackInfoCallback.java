/*
 * Fills the owner's track info fields, taking the title and description from the list item and the
 * artist, album and year from the fetched info, then resets the scroll position.
 */
package com.torrodor.christmas.song.lagu.natal;

/**
 * Shows the track info dialog once info arrives, closing the getting-track-info dialog first.
 */
final class Audio225313_TrackInfoCallback implements InfoCallback {
	Audio225313_TrackInfoCallback(final Audio225313 owner, final AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio225313.GETTING_TRACK_INFO_DIALOG);
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty instead of failing.
		outer.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
		outer.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
		outer.trackInfoYear = trackInfo != null ? trackInfo.year : "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio225313.TRACK_INFO_DIALOG);
	}

	final AudioItem item;
	final Audio225313 outer;
}
