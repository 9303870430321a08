/*
 * onStartCommand either marks the running download as cancelled or queues the request on a single
 * worker thread. The counter of queued and running requests decides when the service stops itself.
 * Each download runs a fixed series of checks: an existing file when overwriting is off, the HTTP
 * status, then the refused content types. Only after those checks does it copy the body into the
 * part file. Every outcome is broadcast by answer(), which echoes the request's uri, path and
 * autoplay flag.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads uris over HTTP to local paths, one at a time in the order asked, and broadcasts
 * DOWNLOADING when a transfer starts, then DOWNLOADED, CANCELLED or ERROR. A CANCEL is taken on the
 * main thread at once, so it reaches the download in progress, which stops at its next read. The
 * file is written beside its path and moved there only when complete, so a file at the path is
 * always whole.
 */
public class FileDownloader extends Service {
	/**
	 * Its single thread runs the downloads one after another.
	 */
	private ExecutorService worker;
	/**
	 * Requests queued or running; the service stops when this drops to zero.
	 */
	private final AtomicInteger pending = new AtomicInteger();
	/**
	 * stopSelf(lastStartId) does nothing if a newer start command came in meanwhile, so a request
	 * that arrives late is not lost.
	 */
	private volatile int lastStartId;
	/**
	 * Set and read on the worker thread, compared on the main thread; volatile makes each side see
	 * the other's writes.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	@Override
	public IBinder onBind(final Intent intent) { return null; }

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		// Ends the copy loop at its next read, while shutdownNow drops queued work and interrupts
		// the worker.
		cancelled = true;
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		lastStartId = startId;
		if ("com.torrodor.christmas.song.lagu.natal.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
			// A cancel for a uri still waiting in the queue has no effect, since download() clears
			// the flag when that request begins.
			if (fromUri != null && fromUri.equals(currentUri)) cancelled = true;
			// With nothing queued or running, the cancel request alone would otherwise keep the
			// service started.
			if (pending.get() == 0) stopSelf(startId);
		}
		else {
			pending.incrementAndGet();
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// Example: two requests give pending 2; the first to finish brings it to 1,
					// and the second to 0, which stops the service.
					if (pending.decrementAndGet() == 0) stopSelf(lastStartId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void download(final Intent intent) {
		final File file = new File(intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH"));
		final File part = new File(file.getPath() + ".part");
		// Each download starts uncancelled, whatever the previous one left.
		cancelled = false;
		currentUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
		HttpURLConnection connection = null;
		try {
			// Without OVERWRITE, a file already at the path is reported as downloaded with no
			// network access.
			if (!intent.getBooleanExtra("com.torrodor.christmas.song.lagu.natal.extra.OVERWRITE", false) && file.exists()) {
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADED", intent, null);
				return;
			}
			connection = (HttpURLConnection) new URL(currentUri).openConnection();
			final String accept = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status outside 200–299 fails: 404 / 100 is 4, giving "HTTP 404: " and the uri.
			if (code / 100 != 2) {
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR", intent, "HTTP " + code + ": " + currentUri);
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = intent.getStringArrayListExtra("com.torrodor.christmas.song.lagu.natal.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
			// charset=x" becomes "audio/mpeg", so the refused list must be in lower case.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR", intent, "Unacceptable content type " + type + ": " + currentUri);
				return;
			}
			// DOWNLOADING is sent only once every check has passed.
			answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADING", intent, null);
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			}
			finally {
				out.close();
				in.close();
			}
			// A cancelled transfer leaves no part file behind.
			if (cancelled) {
				part.delete();
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.CANCELLED", intent, null);
			}
			else if (part.renameTo(file)) {
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADED", intent, null);
			}
			else {
				answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR", intent, "Unable to write " + file);
			}
		}
		catch (IOException e) {
			// Any I/O failure, from connecting to writing, also removes the partial file.
			part.delete();
			answer("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR", intent, e.toString());
		}
		finally {
			if (connection != null) connection.disconnect();
			// Cleared so a cancel that arrives after the download ended matches nothing.
			currentUri = null;
		}
	}

	/** Broadcasts a result for the request, with its uri, path and autoplay flag. */
	private void answer(final String action, final Intent request, final String errorMessage) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", request.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI"));
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH", request.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH"));
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", request.getBooleanExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false));
		if (errorMessage != null) intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE", errorMessage);
		// Only receivers holding AudioCacheService.RESULT_PERMISSION get the result.
		sendBroadcast(intent, AudioCacheService.RESULT_PERMISSION);
	}
}
