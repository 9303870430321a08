package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: the track (a bundled asset in
 * the playlist's folder, or a remote file read from its uri) is copied to the public folder for
 * that kind of sound, registered with the media store and made the default of its type. The result
 * goes back to the screens as a RINGTONE_SET or ERROR broadcast whose MESSAGE the screen shows.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_MESSAGE = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.MESSAGE";

	static final String ACTION_RINGTONE_SET = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String typeName;
		String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			typeName = getString(R.string.notification_sound);
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			typeName = getString(R.string.alarm_sound);
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			typeName = getString(R.string.ringtone);
			directory = Environment.DIRECTORY_RINGTONES;
		}

		try {
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			InputStream in = item.isAsset()
					? getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the media store creates the file in the public folder itself.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				out = new FileOutputStream(file);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(ACTION_RINGTONE_SET, getString(R.string.ringtone_set, item.title, typeName));
		} catch (Exception e) {
			broadcast(ACTION_ERROR, getString(R.string.unable_to_set_sound, typeName, e.getMessage()));
		}
	}

	private void broadcast(String action, String message) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(intent);
	}
}
