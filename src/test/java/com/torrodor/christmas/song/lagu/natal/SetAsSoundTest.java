/*
 * These tests run the set-as-sound flow from the Audio225298 screen's context menu. contextItem's
 * group 1, 2 or 3 asks for ringtone, notification or alarm, and its position picks the row. A
 * track is set only after write-settings access, checked through AppOps, and then storage
 * permission. Each test answers the dialogs, the settings activity and the permission request in
 * the order the screen raises them. assertSet waits for the success toast, then checks the new
 * default against the bundled asset's bytes using SetRingtoneServiceTest.assertDefaultIs.
 */
package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a row's track as ringtone, notification or alarm sound, from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundTest extends ScreenTest<Audio225298> {
    public SetAsSoundTest() {
        // Tells the shared base class which screen to open from the launcher.
        super(Audio225298.class);
    }

    @Before
    public void openWithStorage() throws Exception {
        // Storage is mounted before the screen opens; one test unmounts it later to reach the
        // no-storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Clearing here means a later getNextStartedActivityForResult() sees only activities
        // started by the flow itself.
        shadowOf(screen).clearNextStartedActivities();
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for refused write-settings access, and MODE_ALLOWED for granted
        // access.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the confirm dialog on screen and returns its message. */
    private String answer(int button) throws Exception {
        // Takes the newest dialog, which must be a support-library AlertDialog, reads its message,
        // then clicks the given button and lets the main thread run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        host.idle(0);
        return message;
    }

    private void answerStorageRequest(int result) throws Exception {
        // Checks that the last permission request asked for external storage first, then hands the
        // screen the given result under the same request code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private void assertSet(int type, String directory, String flag, String toast, int position) throws Exception {
        host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Rows map to assets by position + 1, so row 0 is carol_1.wav and row 2 is carol_3.wav.
        String file = "Audio225298/playlist_705161_495624_225298/carol_" + (position + 1) + ".wav";
        try (InputStream in = host.app.getAssets().open(file)) {
            SetRingtoneServiceTest.assertDefaultIs(type, directory, flag, in.readAllBytes());
        }
    }

    @Test
    public void eachKindBecomesTheDefaultSoundWithItsToast() throws Exception {
        // Without write-settings access, the screen first shows the write-settings request dialog;
        // accepting it opens the system settings screen for a result.
        canWriteSettings(false);
        contextItem(1, 0);
        assertEquals(screen.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWriteSettings(true);
        // Access is granted before the settings result returns, so the screen moves on to request
        // storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE,
                "\"Carol in C\" is now the ringtone.", 0);

        // With both accesses held, the notification and alarm requests skip every prompt and go
        // straight to setting the sound.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, 1);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION,
                "\"Carol in E\" is now the notification sound.", 1);
        contextItem(3, 2);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM,
                "\"Carol in G\" is now the alarm sound.", 2);
    }

    @Test
    public void refusedAccessSetsNothing() throws Exception {
        canWriteSettings(false);
        contextItem(2, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining the write-settings dialog starts no settings activity.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        canWriteSettings(true);
        // With a rationale due, the screen first explains the storage request in a dialog before
        // asking for the permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(2, 0);
        assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // A denied storage permission starts no service and shows no toast.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void noStorageLiveStreamAndUnreadableTrackEndInTheirMessages() throws Exception {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage unmounted, the failure toast is already showing right after the menu pick,
        // with no wait needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Marking row 0 as a Shoutcast source makes it a live stream, which is refused with its
        // own message.
        adapter.getItem(0).source = LiveStreamClient.SHOUTCAST;
        contextItem(3, 0);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // An asset path that does not exist makes setting the sound fail. The toast names the
        // folder and file, and the alarm default stays unset.
        adapter.getItem(1).uri = "missing.wav";
        contextItem(3, 1);
        host.await(() -> "Unable to set the alarm sound: Audio225298/playlist_705161_495624_225298/missing.wav"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
