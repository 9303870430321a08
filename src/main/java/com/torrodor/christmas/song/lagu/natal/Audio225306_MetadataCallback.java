package com.torrodor.christmas.song.lagu.natal;

final class Audio225306_MetadataCallback implements TrackMetadataLoader.Callback {
	final Audio225306 owner;
	final AudioItem item;

	Audio225306_MetadataCallback(final Audio225306 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onStatus(final String uri, final int code) {
		// A failed status page keeps the stream's uri on the activity; every other code is ignored.
		switch (code) {
		default:
			return;
		case TrackMetadataLoader.STATUS_NO_PAGE:
		case TrackMetadataLoader.STATUS_BAD_PAGE:
			owner.lastBadHtml = uri;
			return;
		}
	}
}
