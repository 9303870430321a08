/*
 * Forwards the results of loading track metadata to the owning Audio225298 for one AudioItem.
 * Loaded metadata is shown through showTrackInfo, and a page-related failure status records its
 * uri in the owner's lastBadHtml.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225298_MetadataCallback implements TrackMetadataLoader.Callback {


    Audio225298_MetadataCallback(Audio225298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }


    @Override
    public final void onStatus(String uri, int code) {
        // Only STATUS_NO_PAGE and STATUS_BAD_PAGE store the uri, and all other codes are ignored.
        switch (code) {
            case TrackMetadataLoader.STATUS_NO_PAGE:
            case TrackMetadataLoader.STATUS_BAD_PAGE:
                owner.lastBadHtml = uri;
                break;
        }
    }

    /**
     * owner and item are fixed at construction, so each callback instance serves exactly one item.
     */
    final Audio225298 owner;
    final AudioItem item;
}
