package com.torrodor.christmas.song.lagu.natal;

/**
 * Error listener for HTML info loading on one item; it forwards successful results to the owner.
 */
final class Audio225313_MetadataCallback implements TrackMetadataLoader.Callback {
	Audio225313_MetadataCallback(final Audio225313 owner, final AudioItem item) {
		outer = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String htmlUrl, final int loadResult) {
		switch(loadResult) {
			// A bad or missing status page records the URL in lastBadHtml; every other code is ignored.
			case TrackMetadataLoader.STATUS_BAD_PAGE: // Fall-through
			case TrackMetadataLoader.STATUS_NO_PAGE: {
				outer.lastBadHtml = htmlUrl;
				break;
			}
			default: {}
		}
	}

	final AudioItem item;
	final Audio225313 outer;
}
