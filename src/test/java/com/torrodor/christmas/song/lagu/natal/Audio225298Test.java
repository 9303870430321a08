/*
 * Each test opens the player screen through ScreenTest's open and acts on it by clicks, menu items
 * or listener calls. It then lets simulated time pass with host.idle, so the playback service and
 * the screen settle before the asserts read both. The list holds three tracks, Carol in C first
 * and Carol in E second, and AppHost makes each one 3000 ms long.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen's jobs, started from the launcher with the playback service running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225298Test extends ScreenTest<Audio225298> {
    public Audio225298Test() {
        super(Audio225298.class);
    }

    @Test
    public void opensWithTitleControlsAndTracks() throws Exception {
        open();
        assertEquals("Christmas Carols", screen.getTitle().toString());
        assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
        // One row per track of the playlist; row(1) is the second.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Carol in E", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        // Opened again while a later track plays, the screen leaves that track playing.
        reopenPlaying(1);
        assertTrue(service().isPlaying());
        assertEquals("Carol in E", service().getCurrentItem().title);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
        open();
        row(0).performClick();
        host.idle(2000);
        assertTrue(service().isPlaying());
        assertEquals("Carol in C", text(R.id.track_title));
        // After 2000 ms of simulated playback the clock reads 0:02, as minutes and seconds.
        assertEquals("0:02", text(R.id.time_current));
        // The seek bar's range is the track length in milliseconds, which AppHost's media info
        // gives as 3000.
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The row of the playing track is marked activated.
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertTrue(service().isPaused());
        host.idle(500);
        // Half a second into a pause, the test expects the elapsed time to be hidden with
        // INVISIBLE, which keeps its space in the layout.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());

        click(R.id.next);
        assertEquals("Carol in E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Carol in C", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag by the user would report
        // it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle(0);
        assertEquals(1500, service().getPosition());

        // From 1500 ms, another 3000 ms passes the track's end, so playback goes on to the next
        // track.
        host.idle(AppHost.TRACK_MILLIS);
        assertEquals("Carol in E", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeShowAndStay() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // These set the modes directly, shuffle off and repeat all, after the indicators had
        // changed them.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Finishing and opening anew checks that the modes outlive the activity.
        screen.finish();
        open();
        // The options menu is inflated by hand and prepared, so its checked items show the modes
        // that the reopened screen read.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndStopStops() throws Exception {
        open();
        row(0).performClick();
        host.idle(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Carol in C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A context item built by hand. Its id picks row 1 and group 4 is the share action, as the
        // expected "Carol in E" text shows.
        RoboMenuItem shareRow = new RoboMenuItem(1);
        shareRow.setGroupId(4);
        screen.onContextItemSelected(shareRow);
        assertEquals("Listening to Carol in E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle(0);
        // Stop leaves the service without a track, and the title shows the empty state.
        assertFalse(service().hasTrack());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTheListTrackAndPlayerState() throws Exception {
        open();
        row(1).performClick();
        host.idle(1000);
        click(R.id.pause);

        // recreate destroys and rebuilds the activity as a rotation would, so the screen field
        // must be read again from the controller.
        controller.recreate();
        screen = controller.get();
        host.idle(0);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(row(1).isActivated());
        assertEquals("Carol in E", text(R.id.track_title));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A paused player shows play and removes pause from the layout.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
