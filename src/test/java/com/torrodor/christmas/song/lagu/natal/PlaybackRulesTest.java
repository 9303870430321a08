/*
 * Rules Playback rests on, tested directly. Playlist covers the play order under the repeat and
 * shuffle modes, TimeFormatter covers time text, and an AudioService instance, given an item it
 * cannot open, must stop with an error. playlist(n) builds n asset items: files t0.wav, t1.wav and
 * so on, titles T0, T1 and so on, and empty descriptions.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that playback rests on: the play order under the shuffle and repeat modes, the time
 * format, and a track that cannot be played.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.TYPE_ASSET));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = "list";
        return playlist;
    }

    @Test
    public void advanceFollowsTheRepeatModeAtTheEnd() {
        Playlist playlist = playlist(3);
        // From the last of three tracks, with no repeat mode set, an automatic advance returns
        // false. A manual advance wraps to 0, and previous from 0 wraps back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on track 0, but a manual advance still moves on to
        // 1.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnce() {
        Playlist playlist = playlist(6);
        Playlist copy = playlist(6);
        // Track 4 is chosen before shuffling and counted as played. Each automatic advance must
        // then give an unplayed index until it returns false, with all six played once.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>(Arrays.asList(4));
        while (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        // Shuffling leaves the two lists the same by isSameAs, but they do not match until the
        // order is back to SEQUENTIAL.
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.matches(copy));
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.matches(copy));
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromOneHour() {
        // A negative time gives "0:00". 65,999 ms is cut to 65 s, which is "1:05". 3,661,000 ms is
        // 3,661 s, or 1 h 1 min 1 s, which is "1:01:01".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:01:01", TimeFormatter.format(3_661_000));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        Playlist playlist = playlist(1);
        // The folder does not exist, so track T0 cannot be opened.
        playlist.folder = "missing";
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        host.idle(0);
        assertFalse(service.hasTrack());
        // Takes the first ERROR broadcast; get() throws if the service sent none.
        Intent error = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> AudioService.BROADCAST_ERROR.equals(i.getAction())).findFirst().get();
        assertEquals("Unable to play T0", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }
}
