/*
 * Keeps a map of audio download entries keyed by source URI and hands the actual work to three
 * other services through intents: FileDownloader fetches files, AudioCacheSaver writes the map to
 * a named file, and AudioCacheLoader reads one back. Their results return as broadcasts to three
 * inner receivers that onCreate registers and onDestroy unregisters. Each receiver matches the
 * result against the save, load or download it expects, updates the map and re-broadcasts the
 * outcome under AudioCache actions. Every status change in the map is also broadcast as
 * STATUS_CHANGE and passed to an optional CacheListener. switchCache chains a save of the current
 * file and a load of the next through pendingFileName. The CacheStore methods forward to the
 * current map and return neutral defaults once it is null, as it is after onDestroy.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService
		extends Service
		implements CacheStore
{
	//
	// Constructor
	//
	public AudioCacheService()
	{
		// Both start empty rather than null: switchCache reads an empty loadedFileName as "nothing
		// loaded yet", and an empty pendingFileName means no switch is waiting.
		loadedFileName = "";
		pendingFileName = "";

		// This map serves until a LOADED result replaces it; onCreate only swaps it for a fresh
		// one when it is null or the shared AudioCacheMap.EMPTY instance.
		cache = new AudioCacheMap();
		handler = new Handler();
	}
	/**
	 * CacheStore listener.
	 */
	private CacheListener listener;
	/**
	 * Downloads receiver.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Cache saver receiver.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Cache loader receiver.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Indicates a save operation is in progress.
	 */
	private boolean isSaving;
	/**
	 * Indicates a load operation is in progress.
	 */	
	private boolean isLoading;
	/**
	 * Name of the file the current cache was loaded from.
	 */
	private String loadedFileName;
	
	/**
	 * File to load once the result of the current save arrives; set by switchCache, consumed by
	 * the saver receiver, empty when no switch is waiting.
	 */
	private String pendingFileName;
	/**
	 * Name of the save in flight. The saver receiver ignores any result whose FILENAME differs,
	 * and saveCache drops a second request for this same name. Empty when idle.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, matched the same way by the loader receiver and loadCache; empty
	 * when idle.
	 */
	private String loadingFileName;
	/**
	 * Current map. It is replaced by the parcel carried in a LOADED result and set to null in
	 * onDestroy, after which the forwarding methods below return defaults.
	 */
	private CacheStore cache;
	private final Handler handler;
	/**
	 * The signature permission that the downloader, saver and loader results must come with, so
	 * that no other app can answer in their place.
	 */
	static final String RESULT_PERMISSION = "com.torrodor.christmas.song.lagu.natal.permission.CACHE_RESULT";
	
	/**
	 * Binder when other components bind to this service.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{ return new ServiceBinder<AudioCacheService>(this); }
	
	/**
	 * Requests onRebind when clients bind again.
	 * 
	 * @see android.app.Service#onUnbind(Intent)
	 */
	@Override
	public boolean onUnbind(final Intent intent) { return true; }
	
	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing, and an unrecognised action
	 * falls through to the return.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		
		if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.START")) {
		}
		else if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.SAVE_CACHE")) {
			//
			// Save cache to a file.
			//
			String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file; LOAD_CACHE
			// below uses the same default, so both actions address the same file unless told
			// otherwise.
			if (fileName == null || fileName.length() == 0) fileName = "com.torrodor.christmas.song.lagu.natal_cache.dat";
			saveCache(fileName);
		}
		else if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.LOAD_CACHE")) {
			//
			// Load cache from a file.
			//
			String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.torrodor.christmas.song.lagu.natal_cache.dat";
			loadCache(fileName);
		}
		else if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD")) {
			//
			// Adds an item to download queue.
			//
			requestDownload(
				intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI"),
				intent.getBooleanExtra("com.torrodor.christmas.song.lagu.natal.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false));
		}
		else if (action.equals("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE")) {
			//
			// Delete a downloaded item.
			//
			deleteItem(intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI"));
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not restart the service just
		// to redeliver a null intent.
		return android.app.Service.START_NOT_STICKY;
	}
	
	/**
	 * Called when the service is being created.
	 */
	@Override
	public void onCreate()
	{
		// Wraps the map's status events so that each change is broadcast as STATUS_CHANGE and then
		// passed to the client listener set through setListener. The LOADED handler attaches the
		// same wrapper again because a loaded map is a new object.
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
				broadcastStatusChange(fromUri, status);
				if (listener != null) listener.onStatusChanged(fromUri, status);
			}
		});

		// Each receiver is created and registered only while its field is null, so it is
		// registered once per instance. onDestroy nulls the fields after unregistering them.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Passing RESULT_PERMISSION means only senders holding that permission reach this
			// receiver. The null scheduler runs onReceive on the main thread, so the receivers and
			// the service methods touch the same fields without locking.
			if (downloaderReceiver != null) registerReceiver(downloaderReceiver, filter, RESULT_PERMISSION, null);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter, RESULT_PERMISSION, null);
				// Save and load state are reset together with registration, so a fresh instance
				// expects no result from an earlier run.
				isSaving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter, RESULT_PERMISSION, null);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save. The SAVED reply to that save therefore
		// reaches no receiver of this instance, and no pending load is started from it.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		// Writes the map back to the file it came from. saveCache ignores an empty name, so
		// nothing is written when no file was ever loaded.
		saveCache(loadedFileName);
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	/**
	 * Save cache to the specified file.
	 * 
	 * @param fileName
	 */
	private void saveCache(final String fileName)
	{
		// Nothing happens for an empty name or a missing map. A repeat request for the file
		// already being saved is dropped, so two saves of one name never run at once.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (fileName.equals(savingFileName)) {	// Save operation in progress.
			}
			else {	// No save operation for that file.
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				// The whole map travels as a parcelable extra. The cast holds because every
				// assignment to cache in this class produces an AudioCacheMap.
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
				isSaving = true;
				// The name is recorded before the saver starts so that its reply can be matched
				// against it.
				savingFileName = fileName;
				startService(intent);
			}
		}
	}

	/**
	 * Load cache from the specified file.
	 * 
	 * @param fileName
	 */
	final void loadCache(final String fileName)
	{
		// Same guard and duplicate rule as saveCache. The current map stays in use until the
		// LOADED reply arrives and replaces it.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (fileName.equals(loadingFileName)) {	// Load operation in progress.
			}
			else {	// No load operation for that file.
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
				isLoading = true;
				loadingFileName = fileName;
				startService(intent);
				// If this load is the switch that was waiting, it is no longer pending.
				if (fileName.equals(pendingFileName)) pendingFileName = "";
			}
		}
	}

	/**
	 * Loads or switches cache depending on the data to show.
	 * 
	 * @param fileName
	 */
	public final void switchCache(final String fileName)
	{
		// Order matters when the name differs from the loaded file. The current cache is saved
		// first and the new one is loaded only after the save result arrives, so the old map is
		// written out before it is replaced. For example, with "A" loaded, switchCache("B") sets
		// pending "B" and saves "A"; SAVED("A") then loads "B". With nothing loaded, the file is
		// loaded straight away. A null name throws.
		if (fileName.length() > 0) {
			//
			// Check if we already have the cache load for this file.
			//
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			}
			else if (!fileName.equals(loadedFileName)) {
				pendingFileName = fileName;
				saveCache(loadedFileName);
			}
			else {
				// Asking for the file already loaded cancels any switch still waiting, so a later
				// SAVED reply starts no load.
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Queues a download if the item is not already downloaded.
	 * For items already downloaded, it will just modify cache status.
	 * 
	 * @param fromUri
	 * @param overwrite
	 * @param autoplay
	 */
	public final boolean requestDownload(final String fromUri, final boolean overwrite, final boolean autoplay)
	{
		// Returns false without a map or URI, or when CachePreferences forbids writing; otherwise
		// true once the item is served from the cache or queued.
		if ((cache == null || fromUri == null) || (fromUri.length() == 0)) return false;
		
		// Fast path: when not overwriting and the map marks the URI downloaded, the stored path is
		// checked on disk. If the file is there, the item becomes READY and ALREADY_IN_CACHE is
		// sent. If it is gone, control falls through to a new download.
		if (!overwrite && cache.isDownloaded(fromUri)) {
			final String path = cache.getPath(fromUri);
			if (new File(path).exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				final Intent intent = new Intent();
				intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH", path);
				intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				return true;
			}
		}
		// The write check comes after the fast path, so files already cached are still served when
		// writing is not allowed.
		if (CachePreferences.canWriteCache() == false) return false;
		// The target path is generated and stored in the map before the downloader starts, so the
		// entry knows where its file will land; the extra below reads it back from the map.
		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
		new File(cache.getCacheDirectory()).mkdirs();
		final String toPath = cache.createFilePath(fromUri);
		cache.setPath(fromUri, toPath);
		final Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH", cache.getPath(fromUri));
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", autoplay);
		// The downloader always gets OVERWRITE false; the overwrite argument only decides whether
		// the fast path above is skipped.
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.OVERWRITE", false);
		final ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.torrodor.christmas.song.lagu.natal.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
		startService(intent);
		return true;
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL request to FileDownloader. Its CANCELLED
	 * reply then sets the status through the receiver below. Items in any other state are left as
	 * they are.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() == 0) return;
		final CacheItem.CacheState status = cache.getStatus(fromUri);
		if (status == CacheItem.CacheState.QUEUED) {
			// Queued items are left as they are.
		}
		else if (status == CacheItem.CacheState.DOWNLOADING) {
			final Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns false without a map or URI, when writing is not allowed, or when the item is not
	 * marked downloaded. Returns true otherwise, including when the path is empty and nothing
	 * changes. An existing file is deleted off this call, and the outcome arrives later as DELETED
	 * or ERROR.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		if ((cache == null || fromUri == null) || (fromUri.length() == 0)) return false;
		if (CachePreferences.canWriteCache() == false) return false;
		if (cache.isDownloaded(fromUri) == false) return false;
		final String path = cache.getPath(fromUri);
		if (path == null || path.length() == 0) return true;
		
		if (new File(path).exists()) {
			// The current map is captured here because the field may be replaced by a load, or
			// nulled, before the delete finishes.
			final CacheStore deleting = cache;
			final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
				@Override public final void onComplete(final boolean ok) {
					if (ok) {
						// The callback updates the map the delete was asked of, even if the
						// service has since switched or dropped its cache.
						deleting.setDownloaded(fromUri, false);
						deleting.setStatus(fromUri, CacheItem.CacheState.READY);
						final Intent intent = new Intent();
						intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
						intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH",  path);
						sendBroadcast(intent);
					}
					else {
						// The message names the file path, while the FILE extra carries the source
						// URI.
						final String errorMessage = getString(R.string.unable_to_delete_file, path);
						final Intent intent = new Intent();
						intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE", errorMessage);
						intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILE", fromUri);
						sendBroadcast(intent);
					}
				}
			};
			new FileDeleteTask(callback).execute(path);
		}
		else {
			// The file is already gone, so the entry is reset at once. The only notice sent is the
			// STATUS_CHANGE produced through the map's listener.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		}
		return true;
	}

	//
	// Start of event listeners and parsers.
	//

	/**
	 * Audio file downloads events receiver.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		public FileDownloaderReceiver() { super(); }
		/**
		 * Turns downloader replies into map updates and AudioCache broadcasts. A reply whose URI
		 * is empty or not in the current map is ignored, for example one that arrives after a
		 * switch to another file.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			//
			// File downloading.
			//
			if ("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH");
					// The new status reaches clients twice: as STATUS_CHANGE through the map's
					// listener, and as the DOWNLOADING broadcast sent just below with the target
					// path.
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					final Intent myIntent = new Intent();
					myIntent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.DOWNLOADING");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH", toPath);
					sendBroadcast(myIntent);
				}
			}
			//
			// File downloaded.
			//
			if ("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH");
					// The downloaded flag is set together with the status. That flag is what lets
					// a later requestDownload serve the file from the fast path.
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag is taken from the downloader's reply and passed on, so
					// whoever asked for the download learns whether to start playback.
					boolean autoplay = intent.getBooleanExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);
					final Intent myIntent = new Intent();
					myIntent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.DOWNLOADED");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", fromUri);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TO_PATH", toPath);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", autoplay);
					sendBroadcast(myIntent);
				}
			}
			//
			// File download cancelled.
			//
			else if ("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			}
			//
			// Error while downloading file.
			//
			else if ("com.torrodor.christmas.song.lagu.natal.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					final String errorMessage = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");
					// A non-empty downloader message is forwarded in the FILE extra; without one,
					// broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent myIntent = new Intent();
						myIntent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.ERROR");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILE", errorMessage);
						sendBroadcast(myIntent);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	/**
	 * Shared by the saver and loader receivers to report a cancelled save or load under the file's
	 * name.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	/**
	 * Error notice with an empty FILE extra, sent when no message or file name is at hand.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILE", "");
		sendBroadcast(intent);
	}
	/**
	 * The status goes out as its enum constant name, so receivers compare strings rather than enum
	 * values.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheItem.CacheState status)
	{
		final Intent intent = new Intent();
		intent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.STATUS", status.name());
		intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	/**
	 * Audio cache saver.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver() { super(); }
		/**
		 * Accepts only the reply for the save in flight. All three outcomes clear the save state
		 * and then start the pending load, so a switch goes ahead even when the save was cancelled
		 * or failed. Example: with "A" loaded, switchCache("B") saves "A"; an ERROR for "A" sends
		 * ERROR and still loads "B".
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					final Intent myIntent = new Intent();
					myIntent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.SAVED");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
					sendBroadcast(myIntent);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Cleared again here because loadCache returns without clearing when the
						// map is null or the same load is already running.
						pendingFileName = "";
					}
				}
			}
			else if ("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.torrodor.christmas.song.lagu.natal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					isSaving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
					
				}
			}
		}
	}
	/**
	 * Audio cache loader.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver() { super(); }
		/**
		 * A LOADED reply for the load in flight makes the parceled map current and records its
		 * file name. CANCELLED and ERROR only clear the load state, so the previous map and
		 * loadedFileName stay in use.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					// The previous map is dropped here without being written. switchCache saves it
					// first, while a direct LOAD_CACHE request does not.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.torrodor.christmas.song.lagu.natal.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) pendingFileName = "";
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
							broadcastStatusChange(fromUri, status);
							if (listener != null) listener.onStatusChanged(fromUri, status);
						}
					});
					final Intent myIntent = new Intent();
					myIntent.setAction("com.torrodor.christmas.song.lagu.natal.AudioCache.broadcast.LOADED");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME", fileName);
					sendBroadcast(myIntent);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					isLoading = false;
					loadingFileName = "";
				}
			}
			else if ("com.torrodor.christmas.song.lagu.natal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					isLoading = false;
					loadingFileName = "";
				}				
			}
		}
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		// Without a map, an empty item is returned instead of null.
		return cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() { return (cache == null) ? "" : cache.getCacheDirectory(); }
	@Override
	public final void setListener(final CacheListener listener) { this.listener = listener; }
	@Override
	public final void setProgress(final String uid, final int progress)
	{ if (cache != null) cache.setProgress(uid, progress); }
	@Override
	public final void setProgressStatus(final String uid, final int progress, final CacheItem.CacheState status)
	{ if (cache != null) cache.setProgressStatus(uid, progress, status); }
	@Override
	public final void setStatus(final String uid, final CacheItem.CacheState status)
	{ if (cache != null) cache.setStatus(uid, status); }
	@Override
	public final void setPath(final String uid, final String path)
	{ if (cache != null) cache.setPath(uid, path); }
	@Override
	public final void setDownloaded(final String uid, final boolean downloaded)
	{ if (cache != null) cache.setDownloaded(uid, downloaded); }
	@Override
	public final boolean hasItem(final String uid)
	{ return cache == null ? false : cache.hasItem(uid); }
	@Override
	public final boolean isDownloaded(final String uid)
	{ return cache == null ? false : cache.isDownloaded(uid); }
	/**
	 * Without a map every URI reports NONE, just as hasItem and isDownloaded report false and the
	 * path methods return an empty string.
	 */
	@Override
	public final CacheItem.CacheState getStatus(final String uid)
	{ return cache == null ? CacheItem.CacheState.NONE : cache.getStatus(uid); }
	@Override
	public final String getPath(final String uid)
	{ return cache == null ? "" : cache.getPath(uid); }
	@Override
	public final String getFileName(final String uid)
	{ return cache == null ? "" : cache.getFileName(uid); }
	@Override
	public final String createFilePath(final String uid)
	{ return cache == null ? "" : cache.createFilePath(uid); }

}
