package com.torrodor.christmas.song.lagu.natal;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be retrieved.
 */
final class Audio225303$19 implements Runnable
{
	
   Audio225303$19(Audio225303 this$0)
	{
		owner = this$0;
	}
	
	@Override
   public final void run()
   {
      // Dialog 3 shows track info retrieval progress.
      owner.removeDialog(3);
      // The activity serves as the Context for the toast.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audio225303 owner;
}
