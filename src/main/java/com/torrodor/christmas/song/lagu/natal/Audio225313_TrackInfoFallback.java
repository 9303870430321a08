/*
 * Shows the track info dialog with only the item's title and description, clearing the artist,
 * album, year and shoutcast fields left from an earlier track and resetting the scroll position.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225313_TrackInfoFallback implements Runnable {
	Audio225313_TrackInfoFallback(final Audio225313 owner, final AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio225313.GETTING_TRACK_INFO_DIALOG);
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio225313.TRACK_INFO_DIALOG);
	}

	final AudioItem item;
	final Audio225313 outer;
}
