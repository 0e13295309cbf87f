/*
 * Keeps one live AudioCacheMap of audio items, keyed by source URI, for the cache file named by
 * currentFilename, and drives downloads, saves and loads through other services that report back
 * over LocalBroadcastManager. startDownload raises a foreground notification and a download
 * counter, then starts FileDownloader. FileDownloaderReceiver updates item state and lowers the
 * counter; when the counter reaches zero, the map is saved if it changed and the foreground state
 * ends. Saves and loads go through AudioCacheSaver and AudioCacheLoader, with one name tracked for
 * each at a time, and maps are handed over through the static registry. State changes reported by
 * the map's status listener are rebroadcast as AudioCache intents.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Static registry of maps by cache file name, shared by every instance; registerCacheMap
	 * creates it on first use and getCacheMap reads it, so a map registered before a save or load
	 * can be found by that name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file the live map belongs to. It is sent with each download as
	 * AUDIO_CACHE_FILENAME so replies can be matched to it, and it is the default name for
	 * SAVE_CACHE and LOAD_CACHE.
	 */
	String currentFilename = "";

	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
	 * onCreate and in switchToFile.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a LocalBinder around this instance.
		return new LocalBinder<>(this);
	}

	/**
	 * Applies FileDownloader broadcasts to the live map. An event counts when its cache file name
	 * equals currentFilename or when the live map already holds the URI. Other events are dropped,
	 * except that finished downloads for another cache file are forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFilename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while the same cache file was current; a
			// null name never matches.
			boolean isCurrent = (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);

			if ("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) return;

				// Drops downloads the live map knows nothing about, for example one started under
				// another cache file for a URI this map does not hold.
				if (!isCurrent && !cacheMap.contains(fromUri)) return;

				String toPath = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH");

				cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
				// The set ignores duplicates, so a URI already added by startDownload stays a
				// single entry; the counter is not raised here.
				addPendingDownload(fromUri);

				broadcastDownloading(fromUri, toPath);

				return;
			}
			if ("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) return;

				if (isCurrent || cacheMap.contains(fromUri)) {

					String toPath = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH");

					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", false);
					// The autoplay PendingIntent travels with the download request and comes back
					// with the reply; a cancelled one is ignored so the rest of the bookkeeping
					// still runs.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// Computed before removePendingDownload, because removing the URI makes
					// isPendingDownload false and the counter would then not be lowered for this
					// download.
					boolean decrement = (isCurrent || isPendingDownload(fromUri));

					removePendingDownload(fromUri);

					broadcastDownloaded(fromUri, toPath);

					if (decrement) decrementActiveDownloads();
				}
				// Both blocks can run for one broadcast: a URI held by the live map but downloaded
				// under another cache file is updated above and also forwarded to
				// AudioCacheUpdater with that file name, key and path.
				if (!isCurrent) {
					String toPath = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH");

					// the download belongs to another cache file, so let the updater record it there
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()
							)
					{
						Intent updateIntent = new Intent(
								"com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
						);
						// Copies every extra of the broadcast, including the autoplay ones, before
						// the name, key and path extras are set over them.
						if (intent != null) updateIntent.putExtras(intent.getExtras());

						updateIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updateIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.KEY", fromUri);
						updateIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PATH", toPath);

						// ContextCompat uses startForegroundService on Android O and later and
						// startService before that.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
				return;
			}
			if ("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) return;

				if (!isCurrent && !cacheMap.contains(fromUri)) return;

				// Missing byte counts default to 0; with a maximum of 0 and no indeterminate flag,
				// setProgress shows no bar.
				long progressBytes = intent.getLongExtra("com.velsatro.laguminang.andrarespatimp3.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.velsatro.laguminang.andrarespatimp3.extra.TOTAL_BYTES", 0);
				String message = "";
				String toPath = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH");
				// Shows only the file name: "/a/b/song.mp3" becomes "song.mp3". A backslash is
				// tried only when there is no slash, and a path with neither is shown whole.
				if (toPath != null) {
					message = toPath;
					int pos = message.lastIndexOf('/');
					if (pos < 0) pos = message.lastIndexOf('\\');
					if (pos >= 0) message = message.substring(pos + 1);
				}

				Notification notification = getNotificationBuilder()
						.setContentText(message)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();

				// Uses the id of the foreground notification from startForegroundNotification, so
				// this update replaces it instead of adding a second notification.
				notificationManager.notify(R.id.audio_download_notification, notification);

				return;
			}
			if ("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) return;

				// State is set for any known URI, but the counter is lowered only when the
				// download is current or still pending, and the pending entry is removed first.
				if (isCurrent || cacheMap.contains(fromUri)) {

					cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);

					if (isCurrent || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						decrementActiveDownloads();
					}
				}
				return;
			}
			if ("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0) return;

				if (isCurrent || cacheMap.contains(fromUri)) {

					cacheMap.setStatus(fromUri, CacheItem.State.ERROR);

					String errorMessage = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.ERROR_MESSAGE");
					// With a message, the AudioCache ERROR broadcast carries that message in its
					// FILE extra; without one, broadcastError sends an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILE", errorMessage);

						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					if (isCurrent || isPendingDownload(fromUri)) {
						removePendingDownload(fromUri);
						decrementActiveDownloads();
					}
				}
			}
		}
	}

	/**
	 * Finishes the save tracked by savingFilename and ignores broadcasts for any other name.
	 * Success, cancellation and error each clear savingFilename and then start the load queued in
	 * pendingFilename, so that load runs only after the save it waited for.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				// Only a completed save moves lastSaveTime, so after a cancel or an error
				// hasChangedSinceSave still reports the earlier changes.
				lastSaveTime = System.currentTimeMillis();

				broadcastSaved(filename);

				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoader(pendingFilename);
					pendingFilename = "";
				}

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				broadcastCancelled(filename);

				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoader(pendingFilename);
					pendingFilename = "";
				}

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename)) return;

				broadcastError();

				savingFilename = "";

				if (pendingFilename != null && pendingFilename.length() > 0) {
					startLoader(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. Plain loads are accepted only for the name in
	 * loadingFilename or for currentFilename. Merge-and-delete loads fold another file's map into
	 * the live one and then remove that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				if (filename == null || filename.length() == 0) return;

				// Example with A current and a merge-and-delete load of B. The map registered for
				// B takes in the live map through mergeFrom, becomes the live map and is
				// registered under A. B's file is deleted, marked not found and dropped from the
				// registry. Nothing happens, and nothing is broadcast, when B is A or when B has
				// no registered map.
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					boolean mergeAndDeleteSuccess = false;

					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

						AudioCacheMap map = getCacheMap(filename);

						if (map != null) {
							if (map != null) {
								// Listeners move to the adopted map so its status changes and
								// evictions keep reaching this service.
								map.evictionListener = evictionListener;
								map.statusListener = AudioCacheService.this.statusListener;
								if (map != cacheMap && cacheMap != null) {
									map.mergeFrom(cacheMap);
								}
								cacheMap = map;
								registerCacheMap(currentFilename, cacheMap);
							}

							File file = getFileStreamPath(filename);
							final String absolutePath = file.getAbsolutePath();
							// Deletion runs in a FileDeleteTask and its result is not checked; the
							// not-found marker below is written whether or not the file existed.
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onDeleteResult(boolean success)
									{
										// the result of deleting the merged file is ignored
									}
								}).execute(absolutePath);
							}

							// Persists the flag that B's file is gone, so hasNotFoundMarker
							// reports it afterwards.
							markNotFound(AudioCacheService.this, filename);

							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}

							mergeAndDeleteSuccess = true;
						}
					}
					if (mergeAndDeleteSuccess) {
						// Stamping lastChangeTime makes hasChangedSinceSave true, so the merged
						// map is saved under the current name at the next saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFilename) || filename.equals(loadingFilename))
				{
					// Plain loads are applied when they are for the current file, or for the file a
					// load was asked for, which the service then switches to.
					switchToFile(filename, true);
					if (filename.equals(pendingFilename)) pendingFilename = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// loadingFilename is cleared only after switchToFile. If no map was registered
					// for the name, the startLoader call inside switchToFile sees the same name as
					// loadingFilename and starts no second load.
					loadingFilename = "";
				}

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				// Cancel and not-found replies count only for the load in progress; stale replies
				// for an earlier name are ignored.
				if (filename == null || !filename.equals(loadingFilename)) return;

				broadcastCancelled(filename);

				loadingFilename = "";

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.MERGE_AND_DELETE", false);

				// For a merge, a missing file only sets the not-found marker; loadingFilename is
				// left as it is and no error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFilename)) return;

				broadcastError();

				loadingFilename = "";

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.MERGE_AND_DELETE", false);

				// Merge-and-delete errors are dropped without any broadcast.
				if (! mergeAndDelete) {
					if (filename == null || !filename.equals(loadingFilename)) return;
					broadcastError();
					loadingFilename = "";
				}
			}

		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. Each
	 * result lowers the counter only when the key is still pending. A download already counted
	 * down by the DOWNLOADED handler was removed from the pending set there, so it is not counted
	 * twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.KEY");
				if (key == null || key.length() == 0) return;

				String path = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// DOWNLOADED is broadcast in both branches; only the pending bookkeeping differs.
				if ( isPendingDownload(key)) {
					removePendingDownload(key);
					broadcastDownloaded(key, path);
					decrementActiveDownloads();
				} else {
					broadcastDownloaded(key, path);
				}

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.KEY");
				if (key == null || key.length() == 0) return;

				if (isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActiveDownloads();
				}

				return;
			}

			if ("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.KEY");
				if (key == null || key.length() == 0) return;

				if (isPendingDownload(key)) {
					removePendingDownload(key);
					decrementActiveDownloads();
				}
			}

		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id must match the one in getNotificationBuilder. The channel has low
		// importance, no lights, vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(
					channelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);

			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map; it is replaced here only when it is null
		// or the shared EMPTY map, and the status listener is attached in every case.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getCacheCapacity(), evictionListener);
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only when it is not already held, and onDestroy unregisters
		// it and sets it to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver receiver also resets the tracked save name, so no stale
				// name makes startSaver skip a save.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.velsatro.laguminang.andrarespatimp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Adds or replaces the map for a cache file name. A null map removes the entry instead, since
	 * ConcurrentHashMap rejects null values, and a null or empty name is ignored.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0) return;

		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null) {

			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the name in the
	 * "AudioCacheService" preferences. filename must not be null, and an empty name returns false.
	 */
	static boolean hasNotFoundMarker(Context context, String filename)
	{
		SharedPreferences sharedPreferences;

		if (filename.length() > 0) {

			sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (sharedPreferences != null) {

				return sharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * The flag is written with apply, so the write may still be in progress when this returns;
	 * null or empty names are skipped.
	 */
	private static void markNotFound(Context context, String filename)
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor sharedPreferencesEditor;

		if (filename != null && filename.length() > 0) {

			sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (sharedPreferences != null) {

				sharedPreferencesEditor = sharedPreferences.edit();

				if (sharedPreferencesEditor != null) {

					sharedPreferencesEditor.putBoolean("notfound_" + filename, true);
					sharedPreferencesEditor.apply();
				}
			}
		}
	}

	/**
	 * Receivers are removed first so no late reply touches the map during teardown. saveIfChanged
	 * must run before cacheMap is nulled, because startSaver returns early for a null map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached because the map stays in the static registry for the saver and
		// must not call back into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.evictionListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Attached to each map the service makes live. Each report stamps lastChangeTime, which
	 * hasChangedSinceSave compares, is rebroadcast as STATUS_CHANGE and is passed to the optional
	 * listener.
	 */
	private final StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String fromUri, CacheItem.State status)
		{
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChange(fromUri, status);

			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Reports the outcome of deleting an evicted item's file: DELETED on success, or an ERROR
	 * whose message names the path on failure.
	 */
	private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
	{

		@Override
		public final void onEvicted(String fromUri, String toPath, boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Declared after both listeners because instance field initializers run in textual order, and
	 * evictionListener must already be set when this map is built.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), evictionListener);

	/**
	 * Millisecond stamps; the cache counts as changed when lastChangeTime is later than
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download in flight. The set is null while empty, because removePendingDownload
	 * drops it after the last entry.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads holding the foreground notification: startForegroundNotification raises the count
	 * and the broadcast receivers lower it.
	 */
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Names of the save and the load in flight, each matched against the FILENAME extra of
	 * replies; pendingFilename is a load to start once the current save finishes.
	 */
	private String savingFilename;
	private String loadingFilename;
	private String pendingFilename = "";

	private StatusListener listener;

	private void incrementActiveDownloads()
	{
		activeDownloads++;
	}

	/**
	 * Clamps at zero: 1 goes to 0, and a further call from 0 stays at 0. Reaching zero saves the
	 * map if it changed and leaves the foreground state, which removes the notification.
	 */
	private void decrementActiveDownloads()
	{
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	private void removePendingDownload(String fromUri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) pendingDownloads = null;
		}
	}

	/**
	 * Returns false for a null URI or when no download is pending.
	 */
	final boolean isPendingDownload(String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * Raises the counter for the download about to be sent, then puts the service in the
	 * foreground under the notification id that progress updates reuse.
	 */
	private void startForegroundNotification(Notification notification)
	{
		incrementActiveDownloads();
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * with no registered map.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0) return null;

		if (cacheMaps == null) return null;

		return cacheMaps.get(filename);
	}

	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Returns early for a null or empty name, a null map, or a save already running under the same
	 * name. The map is registered under the name before AudioCacheSaver starts; only the name
	 * travels in the intent.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, map);

		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", filename);

		savingFilename = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves the live map under currentFilename only when something changed since the last
	 * completed save.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries both the message and the source URI, in the
	 * ERROR_MESSAGE and FILE extras.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILE", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These item accessors delegate to the live map and do nothing, or return false or empty
	 * values, while it is null.
	 */
	public final void setItemState(String fromUri, CacheItem.State status)
	{
		if (cacheMap != null) cacheMap.setStatus(fromUri, status);
	}

	@Override
	public final void setItemProgressState(String fromUri, int progress, CacheItem.State status)
	{
		if (cacheMap != null) cacheMap.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setItemProgress(String fromUri, int progress)
	{
		if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
	}

	@Override
	public final void setItemFlag(String fromUri, boolean downloaded)
	{
		if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean isItemDownloaded(String fromUri)
	{
		return cacheMap != null && cacheMap.isDownloaded(fromUri);
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean isItemLoaded(String fromUri)
	{
		return cacheMap != null && cacheMap.contains(fromUri);
	}

	@SuppressWarnings("unused")
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when a download is already pending, when the file is already present, or when a
	 * download request was sent. It returns false for a null map, a null or empty URI, or no
	 * connectivity.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(fromUri)) return true;

		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

		// With overwrite false, an item flagged downloaded whose file still exists is marked READY
		// and reported ALREADY_IN_CACHE without a download; if the file is gone, it is fetched
		// again.
		if (!overwrite && cacheMap.isDownloaded(fromUri)) {

			String path = cacheMap.getPath(fromUri);

			if ((new File(path)).exists()) {

				cacheMap.setStatus(fromUri, CacheItem.State.READY);

				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		if (!ConnectivityChecker.isAvailable()) return false;

		// Started before the request, so the service is already in the foreground when
		// FileDownloader starts.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);

		//noinspection ResultOfMethodCallIgnored
		(new File(cacheMap.getDirectory())).mkdirs();

		// The file name is stored on the item before getPath is read for TO_PATH.
		String fileName = cacheMap.createFileName(fromUri);
		cacheMap.setFileName(fromUri, fileName);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", autoplay);
		// Records which cache file was current, so a reply that arrives after a switch is treated
		// as belonging to another file.
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null) {
			intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always sent false here; the overwrite argument only decides whether
		// the in-cache check above is skipped.
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.OVERWRITE", false);

		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");

		intent.putStringArrayListExtra("com.velsatro.laguminang.andrarespatimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		// Marked pending after the request is sent; a second call for the same URI then returns
		// true at the first check without another request.
		addPendingDownload(fromUri);

		return true;
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String fromUri, CacheItem.State status)
	{
		Intent intent = new Intent();
		intent.setAction("com.velsatro.laguminang.andrarespatimp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.STATUS", status.name());
		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILE", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false for a null map, an empty URI, no connectivity, or an item not flagged
	 * downloaded; otherwise it returns true, though the deletion finishes later. A file that is
	 * already gone only has its flag cleared and its state set to READY, with no DELETED
	 * broadcast.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

		if (!ConnectivityChecker.isAvailable()) return false;

		if (!cacheMap.isDownloaded(fromUri)) return false;

		final String path = cacheMap.getPath(fromUri);

		if (path != null && path.length() > 0) {

			if (!(new File(path)).exists()) {

				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.State.READY);
			} else {

				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onDeleteResult(boolean success)
					{
						// Only a successful delete clears the flag; on failure the item stays
						// flagged downloaded and an ERROR names the path.
						if (success) {
							cacheMap.setDownloaded(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.State.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});

				task.execute(path);
			}
		}
		return true;
	}

	@Override
	@SuppressWarnings("unused")
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getItemPath(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getItemUrl(String fromUri)
	{
		if (cacheMap != null) {
			return cacheMap.getUrl(fromUri);
		}
		return "";
	}

	/**
	 * Joins the file name to the live map's directory; with no map, the directory part is empty.
	 */
	final String getFilePath(String fileName)
	{
		return new File(getCacheDirectory(), fileName).getPath();
	}

	@SuppressWarnings("unused")
	public final String getCacheDirectory()
	{
		if (cacheMap != null) return cacheMap.getDirectory();
		return "";
	}

	/**
	 * Example: a change stamped at 5000 ms after a save stamped at 4000 ms gives true, until a
	 * later completed save moves lastSaveTime past it.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so the text and progress set for one notification stay on the builder
	 * until overwritten; startDownload resets only the text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * intent and its action must be non-null. START and SET_ITEM do nothing beyond starting the
	 * service. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given, and
	 * SAVE_CACHE with ONLY_IF_CHANGED skips the save when nothing changed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.START")) {

		} else if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);

		} else if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.LOAD_CACHE")) {

			String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			startLoader(filename);

		} else if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.DOWNLOAD")) {

			String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.DELETE")) {

			String fromUri = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// With START_NOT_STICKY, the system does not re-create the service after killing it unless
		// new start intents arrive.
		return AudioCacheService.START_NOT_STICKY;
	}

	/**
	 * Starts AudioCacheLoader unless the name is null, empty or already loading. loadingFilename
	 * is set so only replies for this name are accepted, and a queued pendingFilename with the
	 * same name is cleared.
	 */
	final void startLoader(String filename)
	{
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", filename);

		loadingFilename = filename;

		startService(intent);

		if (filename.equals(pendingFilename)) pendingFilename = "";
	}

	/**
	 * Makes the map registered for filename live. If none is registered, a new empty map becomes
	 * live, is registered and gets a load started. Otherwise the registered map takes over the
	 * listeners and, when loaded is true, the previous live map is merged into it. currentFilename
	 * is set last in both cases.
	 */
	final void switchToFile(String filename, boolean loaded)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			map = new AudioCacheMap(getCacheCapacity(), evictionListener);
			cacheMap = map;
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			map.evictionListener = evictionListener;
			map.statusListener = statusListener;
			if (loaded && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}
}
