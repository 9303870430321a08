package com.torrodor.christmas.song.lagu.natal;

/**
 * Callback for a metadata fetch on one track; shows the info dialog on success.
 */
final class Audio225311_MetadataCallback implements TrackMetadataLoader.Callback {
	final Audio225311 owner;
	final AudioItem item;
	
	Audio225311_MetadataCallback(Audio225311 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onStatus(String streamUri, int error) {
		// Only these two codes keep the failed stream's uri on the owner; other codes are ignored.
		switch (error) {
			case TrackMetadataLoader.STATUS_BAD_PAGE:
			case TrackMetadataLoader.STATUS_NO_PAGE: {
				owner.lastBadHtml = streamUri;
				break;
			}
		}
	}
}
