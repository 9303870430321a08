/*
 * These tests run SetRingtoneService directly on the test thread, using the same intent extras the
 * screens send. run() creates the service, hands it the intent and returns the last broadcast the
 * application recorded, which must carry the default category. assertDefaultIs is shared with the
 * screen tests. It resolves the type's current default URI, queries the media store for that
 * file's path and kind flag, and compares its content with the expected bytes.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService driven by the intent the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Runs the service on one item and returns the broadcast it answers with. */
    static Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent()
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // The service is created through Robolectric, and onHandleIntent is called directly, so
        // all its work is finished when this returns.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest recorded broadcast is taken as the service's answer; this relies on no other
        // broadcast following it.
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result;
    }

    @Test
    public void remoteTrackIsDownloadedAndBecomesTheNotificationSound() throws Exception {
        // The server returns these five bytes for any path, so the downloaded file's content can
        // be checked exactly.
        byte[] tone = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bells.mp3";
            // A stream item is fetched from its URL and not read from the "songs" asset folder.
            Intent result = run(new AudioItem(url, "Bells", "", AudioItem.TYPE_STREAM), "songs", RingtoneManager.TYPE_NOTIFICATION);

            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
            assertEquals("\"Bells\" is now the notification sound.", result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
            assertDefaultIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION, tone);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetAnswersWithError() {
        Intent result = run(new AudioItem("none.mp3", "None", "", AudioItem.TYPE_ASSET), "songs", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ACTION_ERROR, result.getAction());
        // For an asset, the error message names folder/uri, here "songs/none.mp3".
        assertEquals("Unable to set the alarm sound: songs/none.mp3", result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // A failed run leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM));
    }

    /** The default of the type is a media store track flagged as that kind, in its public folder, holding the copied bytes. */
    static void assertDefaultIs(int type, String directory, String flag, byte[] bytes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The query reads the file path and the kind's flag column from the media store row behind
        // the default URI.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The file must sit directly in the public folder for its kind, for example
            // Notifications under external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), new File(cursor.getString(0)).getParentFile());
            // The flag column must be 1 for the requested kind, such as IS_NOTIFICATION for a
            // notification sound.
            assertEquals(1, cursor.getInt(1));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The stored file's bytes must equal the source bytes, whether those came from a
            // download or from an asset.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
