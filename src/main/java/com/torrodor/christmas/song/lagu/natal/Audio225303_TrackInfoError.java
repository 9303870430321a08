/*
 * A Runnable that closes an Audio225303's progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

final class Audio225303_TrackInfoError implements Runnable
{
	
   Audio225303_TrackInfoError(Audio225303 activity)
	{
		owner = activity;
	}
	
	@Override
   public final void run()
   {
      owner.removeDialog(Audio225303.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audio225303 owner;
}
