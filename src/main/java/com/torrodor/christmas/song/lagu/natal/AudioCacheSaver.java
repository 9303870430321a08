package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given (an AudioCacheMap) to a file of the app's own files, where
 * AudioCacheLoader reads it back, and answers SAVED, or ERROR when it could not, with the file
 * name it was given.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.torrodor.christmas.song.lagu.natal.extra.AUDIO_CACHE");
		String action = "com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.ERROR";
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try {
				cache.save(out);
			}
			finally {
				out.close();
			}
			action = "com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.SAVED";
		}
		catch (IOException e) {
		}
		final Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
		sendBroadcast(answer, AudioCacheService.RESULT_PERMISSION);
	}
}
