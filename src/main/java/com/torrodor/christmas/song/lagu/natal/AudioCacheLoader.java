package com.torrodor.christmas.song.lagu.natal;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index that AudioCacheSaver wrote and answers LOADED with the map, or ERROR when
 * the file cannot be read, with the file name it was given. A file not written yet loads as an
 * empty map, so the service still takes the name and saves under it later.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
		final AudioCacheMap cache = new AudioCacheMap();
		String action = "com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.ERROR";
		try {
			final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
			try {
				cache.load(in);
			}
			finally {
				in.close();
			}
			action = "com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.LOADED";
		}
		catch (FileNotFoundException e) {
			action = "com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.LOADED";
		}
		catch (IOException | IllegalArgumentException e) {
		}
		final Intent answer = new Intent(action);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
		if (action.endsWith("LOADED")) answer.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUDIO_CACHE", cache);
		sendBroadcast(answer, AudioCacheService.RESULT_PERMISSION);
	}
}
