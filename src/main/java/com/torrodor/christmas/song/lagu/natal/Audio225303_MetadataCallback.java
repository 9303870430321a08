/*
 * Forwards the results of one TrackMetadataLoader request for a single AudioItem to an
 * Audio225303. Metadata goes to the owner's showTrackInfo together with that item, and bad-page or
 * no-page status messages are stored in the owner's lastBadHtml.
 */
package com.torrodor.christmas.song.lagu.natal;

final class Audio225303_MetadataCallback implements TrackMetadataLoader.Callback
{
   /**
    * The item is fixed at construction, so each lookup needs its own callback instance.
    */
   Audio225303_MetadataCallback(final Audio225303 activity, final AudioItem audioItem){ owner = activity; item = audioItem; }

	@Override
   public final void onTrackMetadata (final TrackMetadata metadata)
   {
		owner.showTrackInfo(item, metadata);
   }
	
	@Override
   public final void onStatus (final String message, final int code)
   {
      switch (code)
      {
         // Only these two codes keep their message as the owner's last error; other codes are
         // dropped.
         case TrackMetadataLoader.STATUS_BAD_PAGE:
         case TrackMetadataLoader.STATUS_NO_PAGE:
            owner.lastBadHtml = message;
            break;
         default:
            break;
      }
   }

   private final Audio225303 owner;
   private final AudioItem item;
}
