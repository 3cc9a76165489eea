/*
 * Keeps an in-memory map of audio files keyed by source URI, starts their downloads, loads and
 * saves the map through separate worker services, and relays the results to the rest of the app as
 * local broadcasts. Requests arrive through onStartCommand actions or the public methods; work is
 * handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and
 * their result broadcasts come back to four inner receivers registered in onCreate. The receivers
 * and request methods share the current map and its filename, the pending save and load filenames,
 * a set of pending download URIs and a count of active downloads that keeps the service in the
 * foreground. A static registry maps cache filenames to map instances; it is filled before a save
 * starts and read back when a load finishes. Saves are skipped or made by comparing the time of
 * the last status change with the start time of the last completed save.
 */
package com.renrarex.mp3;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renrarex.mp3.AudioCacheListener.StatusListener;
import com.renrarex.mp3.CacheItem.CacheStatus;
import com.renrarex.mp3.FileDeleter.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service; all of its mutable state lives in instance fields shared with the
 * inner receivers, which reach it through AudioCacheService.this.
 */
public class AudioCacheService extends Service implements AudioCacheListener{
	
	/**
	 * Handles FileDownloader broadcasts; a broadcast concerns this service if its
	 * AUDIO_CACHE_FILENAME extra matches currentFilename or its URI is already a key in the
	 * current map. Each action branch below is independent, and only one of them matches a given
	 * broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override 
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean forCurrentCache = false;
			String cacheKey = intent.getStringExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME");
			// A download started for another cache file is still treated as current when its URI
			// is also in this map, because the contains check is made separately in each branch.
			if (cacheKey != null && cacheKey.equals(AudioCacheService.this.currentFilename) == true) {
				forCurrentCache = true;
			}
			if ("com.example.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// The file download begins
				String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
				// The downloader's own broadcast is relayed under the service's action name, so
				// listeners only need to subscribe to the service.
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache == true || AudioCacheService.this.cache.contains(fromUri) == true)) {
					String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// pendingDownloads is a set, so adding a URI that downloadFile already added
					// changes nothing.
					AudioCacheService.this.addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.mp3.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.example.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// The file download has finished
				String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {

					if (forCurrentCache == true || AudioCacheService.this.cache.contains(fromUri) == true) {
						String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
						// The downloaded flag and the DOWNLOADED status are both recorded in the
						// current map before any listener is told about the finished file.
						AudioCacheService.this.cache.setDownloaded(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						
						// The autoplay intent travels with the download request and comes back in
						// this broadcast; a cancelled PendingIntent is ignored and the rest of the
						// bookkeeping still runs.
						if (intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false) == true) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ece) {
								}
							}
						}
						// Activity must be decided before the URI is removed from
						// pendingDownloads, since isPendingDownload returns false once it is gone
						// and the counter would then not be decremented.
						boolean isActive = false;
						if (forCurrentCache == true || AudioCacheService.this.isPendingDownload(fromUri) == true) {
							isActive = true;
						}
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							// An empty set is dropped to null; isPendingDownload treats null as
							// empty and addPendingDownload recreates the set on demand.
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// activeDownloads is incremented once per showForeground call. With two
						// downloads running it is 2; the first finish leaves 1 and the
						// notification stays, the second brings it to 0, which triggers a save of
						// any changes and removes the foreground notification.
						if (isActive == true) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// The file belongs to another cache: let the AudioCacheUpdater record it there
					if (forCurrentCache == false) {
						String toPath = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
						if (cacheKey != null && cacheKey.isEmpty() == false && 
						    fromUri != null && fromUri.isEmpty() == false &&
							toPath != null && toPath.isEmpty() == false) {
							// The updater gets every original extra, including AUTOPLAY and
							// AUTOPLAY_INTENT, which its SAVED broadcast later carries back to
							// AudioCacheUpdaterReceiver.
							Intent broadcastIntent = new Intent("com.example.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", 
							 		 							null, // data (Uri)
							 									getApplicationContext(),
							 									AudioCacheUpdater.class);
							if (intent != null) {
								broadcastIntent.putExtras(intent.getExtras());
							}
							broadcastIntent.putExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME", cacheKey);
							broadcastIntent.putExtra("com.example.mp3.extra.KEY", fromUri);
							broadcastIntent.putExtra("com.example.mp3.extra.PATH", toPath);
					        // Started as a foreground service because this receiver may run while
					        // the app is in the background.
					        ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
						}
					}
				}
			}
			if ("com.example.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// The file download has made some progress
				String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache == true || AudioCacheService.this.cache.contains(fromUri) == true)) {
					// Missing byte counts default to 0.
					long current = intent.getLongExtra("com.example.mp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.mp3.extra.TOTAL_BYTES", 0);
					String file = intent.getStringExtra("com.example.mp3.extra.TO_PATH");
					String text = "";
					// Only the file name is shown: "/sdcard/Music/a.mp3" gives "a.mp3"; a
					// backslash is searched only when no slash is found, and a path with neither
					// is shown whole.
					if (file != null) {
						// Removing the full path
						int pathPos = file.lastIndexOf('/');
						if (pathPos < 0) {
							pathPos = file.lastIndexOf('\\');
						}
						if (pathPos >= 0) {
							text = file.substring(pathPos + 1);
						} else {
							text = file;
						}
					}
					// The shared builder keeps the title, icon and flags set in
					// getNotificationBuilder, so only text and progress change here.
					Notification notification = AudioCacheService.this.getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) total, (int) current, false) 
	                        .build();
					// Posting under the same id that startForeground used replaces the foreground
					// notification instead of adding a second one.
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// A cancelled download only lowers activeDownloads if it was current or still pending,
			// so a cancel for a download this service never counted does not unbalance the
			// counter.
			if ("com.example.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The file download has been cancelled
				String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache == true || AudioCacheService.this.cache.contains(fromUri) == true)) {
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					boolean isActive = false;
					if (forCurrentCache == true || AudioCacheService.this.isPendingDownload(fromUri) == true) {
						isActive = true;
					}
					if (isActive == true) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// The error is broadcast before the bookkeeping; only the variant with a message
			// carries the URI, the plain variant sends an empty FILE extra.
			if ("com.example.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
				// An error has occurred during the file download
				String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache == true || AudioCacheService.this.cache.contains(fromUri) == true)) {
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.example.mp3.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorWithMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					boolean isActive = false;
					if (forCurrentCache == true || AudioCacheService.this.isPendingDownload(fromUri) == true) {
						isActive = true;
					}
					if (isActive == true) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Results are matched against pendingSaveFilename; a result for any other filename is ignored.
	 * Each outcome clears the pending name, which lets startSaver accept a new save of the same
	 * file, and then starts a load queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override 
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch returns so that at most one action is handled per broadcast.
			if ("com.example.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// The cache has been saved
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename) == true) {
					// Stamped with the time the save started, not when its result arrives. A change
					// made while the save was running stays unsaved.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
					broadcastSaved(filename);
					// Cleared after broadcasting so a listener reacting to SAVED by requesting
					// another save of this file is not turned away by the duplicate check in
					// startSaver.
					AudioCacheService.this.pendingSaveFilename = "";
					if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
						// Load the queued cache
						startLoader(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
				return;
			}
			if ("com.example.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// The cache save has been cancelled
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename) == true) {
					broadcastCancelled(filename);
					AudioCacheService.this.pendingSaveFilename = "";
					if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
						// Load the queued cache
						startLoader(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
				return;
			}
			if ("com.example.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// An error has occurred during the cache save
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename) == true) {
					broadcastError();
					AudioCacheService.this.pendingSaveFilename = "";
					if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
						// Load the queued cache
						startLoader(AudioCacheService.this.queuedLoadFilename);
						AudioCacheService.this.queuedLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A normal load only takes effect when the loaded file is
	 * currentFilename; a merge load folds another cache file into the current map and then removes
	 * that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override 
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// The cache has been loaded
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				// A load result without a filename cannot be matched to anything and is dropped.
				if (filename == null || filename.length() == 0) {
					return;
				}
				// Check whether this was a merge load
				boolean bMerge = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
				if (bMerge == true) {
					boolean doUpdate = false;
					// Merging a file into itself is skipped, so a merge load of currentFilename
					// does nothing but return.
					if (filename.length() > 0 && filename.equals(AudioCacheService.this.currentFilename) == false) {
						doUpdate = true;
					}
					if (doUpdate == true) {
						// The loaded map is read from the static registry by its filename; if
						// nothing is registered under that name, the merge is silently skipped.
						AudioCacheMap otherCache = AudioCacheService.getCache(filename);
						if (otherCache != null) {
							otherCache.deleteListener = AudioCacheService.this.deleteCallback;
							otherCache.statusCallback = AudioCacheService.this.cacheStatusCallback;
							// The current map's items are added into the loaded map, which then
							// replaces it; the identity check avoids adding a map's items to
							// itself.
							if (otherCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
								otherCache.addItemsFrom(AudioCacheService.this.cache);
							}
							AudioCacheService.this.cache = otherCache;
							// Registered under currentFilename so the next save writes the merged
							// map to the current file instead of the merged one.
							AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
							File cacheFile = getFileStreamPath(filename);
							final String absPath = cacheFile.getAbsolutePath();
							if (cacheFile.exists() == true) {
						    	// Delete the merged cache file
						    	FileDeleter fileDeleter = new FileDeleter(new FileDeleteCallback(){
						    		@Override
						    		public void onComplete(boolean success) {
						    		}						    		
						    	});
						    	fileDeleter.execute(absPath);
							}
							// The merged file is flagged as not found in preferences and dropped
							// from the registry, so it is neither looked up nor merged again by
							// name.
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && cachesByName != null) {
								cachesByName.remove(filename);
							}
							// Stamping the change time makes hasChanges true, so the merged result
							// is saved at the next saveIfChanged.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					return;
				}
				if (filename.equals(AudioCacheService.this.currentFilename) == true) {
					// keepItems is true so items already in memory, such as downloads recorded
					// while the load ran, are added into the loaded map.
					switchCache(filename, true);
					if (filename.equals(AudioCacheService.this.queuedLoadFilename) == true) {
						// If the file which has just been loaded is the same exact file 
						// requested without a save, then reset the queued file
						AudioCacheService.this.queuedLoadFilename = "";
					}
					// The load counts as a change so the combined map is written back by the next
					// save.
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared last, after switchCache, so startLoader still sees the same file as
					// pending during the switch and does not start it again.
					AudioCacheService.this.pendingLoadFilename = "";
				}
				return;
			}
			if ("com.example.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// The cache load has been cancelled
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename) == true) {
					broadcastCancelled(filename);
					AudioCacheService.this.pendingLoadFilename = "";
				}
				return;
			}
			// A missing file during a merge load is only recorded in preferences; for a normal
			// load it is reported as an error if it was the pending load.
			if ("com.example.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				// Check whether this was a merge load
				boolean bMerge = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
				if (bMerge == true) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				// The cache could not be loaded because it does not exist yet
				if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename) == true) {
					broadcastError();
					AudioCacheService.this.pendingLoadFilename = "";
				}
				return;
			}
			// Errors are reported only for the pending normal load; merge load errors produce no
			// broadcast.
			if ("com.example.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// An error has occurred during the cache load
				String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
				// Check whether this was a merge load
				boolean bMerge = intent.getBooleanExtra("com.example.mp3.extra.MERGE_AND_DELETE", false);
				// Ignore errors for merge loads
				if (bMerge == false) {
					if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename) == true) {
						broadcastError();
						AudioCacheService.this.pendingLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
	 * file other than the current one. Only URIs still in pendingDownloads take part in the active
	 * download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override 
	    public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// The "file downloaded" has been saved
				String fromUri = intent.getStringExtra("com.example.mp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.example.mp3.extra.PATH");
					// The autoplay intent sent earlier with the forwarded extras is fired here,
					// after the other cache file records the download.
					if (intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false) == true) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ece) {
							}
						}
					}
					// Same bookkeeping as a finished download in FileDownloaderReceiver, then
					// return so DOWNLOADED is broadcast only once.
					if (AudioCacheService.this.isPendingDownload(fromUri) == true) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
						return;
					}
					// A URI this service was not waiting for is still reported as downloaded,
					// without touching the counter.
					broadcastDownloaded(fromUri, toPath);
				}
				return;
			}
			// Cancel and error only settle the counter for pending URIs; neither is relayed to
			// listeners.
			if ("com.example.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// The "file download" save has been cancelled
				String fromUri = intent.getStringExtra("com.example.mp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this.isPendingDownload(fromUri) == true) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.example.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// An error has occurred during the "file downloaded" save
				String fromUri = intent.getStringExtra("com.example.mp3.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this.isPendingDownload(fromUri) == true) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromUri);
							if (AudioCacheService.this.pendingDownloads.isEmpty() == true) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Id of the notification channel created in onCreate and used by the shared builder.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	/**
	 * Capacity argument given to every AudioCacheMap this service creates; also returned by
	 * getDefaultSize.
	 */
	private static final int MAX_CACHE_SIZE = 1024;
	/**
	 * Preference key prefix; a file named "cache.dat" gets the key "notfound_cache.dat".
	 */
	private static final String PREFIX_NOT_FOUND_FILE = "notfound_";

	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads currently holding the service in the foreground; clamped to 0 when
	 * decremented past it.
	 */
	private int activeDownloads;
	
	/**
	 * Time of the last status change or load; compared against lastSaveTime by hasChanges.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last completed save, copied from pendingSaveTime when the save result
	 * arrives.
	 */
	private long lastSaveTime;
	/**
	 * Set when a save is started, so changes made while the save runs still count as unsaved
	 * afterwards.
	 */
	private long pendingSaveTime;
	
	/**
	 * Static, so the filename-to-map registry is shared by every instance and outlives onDestroy;
	 * created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	
	/**
	 * Empty until switchCache sets it; package-visible so the receivers and the cache file name
	 * sent with downloads use the same value.
	 */
	String currentFilename = "";
	/**
	 * File of the load in progress; duplicate load requests for it are ignored and loader results
	 * for other files are dropped.
	 */
	private String pendingLoadFilename;
	/**
	 * Load to start once the pending save finishes; cleared once started.
	 */
	private String queuedLoadFilename = "";
	/**
	 * File of the save in progress; only one name is tracked at a time.
	 */
	private String pendingSaveFilename;

	/**
	 * URIs with a download requested by this service and not yet settled; null when empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Called by the map after it deletes a file; reports success as DELETED and failure as an
	 * ERROR carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
				AudioCacheService.this.broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Created at construction so the map is never null before onCreate; onDestroy sets it to null.
	 */
	AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, this.deleteCallback);

	private StatusListener statusListener;

	/**
	 * Attached to every map this service makes current, so status changes in any of them are
	 * timestamped and broadcast.
	 */
	private StatusListener cacheStatusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheStatus status) {
			
			// Every status change stamps lastChangeTime, so hasChanges stays true until a save
			// that started after it completes.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			
			// Broadcast the info that something has changed
			Intent intent = new Intent();
			// The status goes out as the enum constant name, such as "DOWNLOADED", with the URI as
			// FILE.
			intent.setAction("com.example.mp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.mp3.extra.STATUS", status.name());
			intent.putExtra("com.example.mp3.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			
			// Called after the broadcast, and only when a listener is set.
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
			}
		}
	};

	@Override
    public void onCreate() {
        super.onCreate();
        
        // The broadcast manager must exist before the receivers below are registered with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityHelper gets the application context, which outlives this service, before
        // isAvailable is called by download requests.
        ConnectivityHelper.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        
        // Notification channels exist only on Android O and later; the channel is low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	
	        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, 
	        		getString(R.string.audio_manager_notification_channel), 
	        		NotificationManager.IMPORTANCE_LOW);
	        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        notificationChannel.setShowBadge(false);
	        notificationChannel.enableLights(false);
	        notificationChannel.enableVibration(false);
	        this.notificationManager.createNotificationChannel(notificationChannel);
        }
        
		// If there is no cache, create a default one
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			// AudioCacheMap.EMPTY is replaced too, so the current map is always a fresh, writable
			// instance before receivers start delivering results.
			this.cache = new AudioCacheMap(MAX_CACHE_SIZE, AudioCacheService.this.deleteCallback);
		}
		// Listen to the status changes of the cache
        this.cache.statusCallback = this.cacheStatusCallback;
        
        // Register broadcast listeners
        if (this.fileDownloaderReceiver == null) {
	        // Each registration is guarded by a null check, so a receiver is registered at most
	        // once per instance and unregistered once in onDestroy.
	        IntentFilter filter = new IntentFilter("com.example.mp3.FileDownloader.broadcast.DOWNLOADED");
	 		 filter.addAction("com.example.mp3.FileDownloader.broadcast.DOWNLOADING");
	 		 filter.addAction("com.example.mp3.FileDownloader.broadcast.PROGRESS");
	 		 filter.addAction("com.example.mp3.FileDownloader.broadcast.CANCELLED");
	 		 filter.addAction("com.example.mp3.FileDownloader.broadcast.ERROR");
	 		 filter.addCategory(Intent.CATEGORY_DEFAULT);
	 		 this.fileDownloaderReceiver = new FileDownloaderReceiver();
	 		 if (this.fileDownloaderReceiver != null) {
	 			this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
	 		 }
        }
		 
        if (this.saverReceiver == null) {
			 IntentFilter filter = new IntentFilter("com.example.mp3.AudioCacheSaver.broadcast.SAVED");
			 filter.addAction("com.example.mp3.AudioCacheSaver.broadcast.CANCELLED");
			 filter.addAction("com.example.mp3.AudioCacheSaver.broadcast.ERROR");
			 filter.addCategory(Intent.CATEGORY_DEFAULT);
			 this.saverReceiver = new AudioCacheSaverReceiver();
			 if (this.saverReceiver != null) {
				 this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				 // The pending names start as empty strings here rather than null, matching the
				 // values the receivers reset them to.
				 this.pendingSaveFilename = "";
			 }
        }
        
        if (this.loaderReceiver == null) {
			 IntentFilter filter = new IntentFilter("com.example.mp3.AudioCacheLoader.broadcast.LOADED");
			 filter.addAction("com.example.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			 filter.addAction("com.example.mp3.AudioCacheLoader.broadcast.CANCELLED");
			 filter.addAction("com.example.mp3.AudioCacheLoader.broadcast.ERROR");
			 filter.addCategory(Intent.CATEGORY_DEFAULT);
			 this.loaderReceiver = new AudioCacheLoaderReceiver();
			 if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.pendingLoadFilename = "";
			}
        }
        
        if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.mp3.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.mp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.mp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
        }
    }

	@Override
    public IBinder onBind(Intent intent) {
        // Clients get the service instance through LocalBinder and may call the public methods
        // directly.
        return new LocalBinder<AudioCacheService>(this);
    }

	@Override
    public boolean onUnbind(Intent intent) {
    	// Returning true asks the system to call onRebind when clients bind again after all have
    	// unbound.
    	return true;
    }
	
	@SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is used without a null check, so every start intent must carry one of the
        // actions below.
        final String action = intent.getAction();
        // START only brings the service up so it can be bound or receive later requests.
        if (action.equals("com.example.mp3.AudioCache.action.START")) {
        	
            // Do nothing really...
            
        } else if (action.equals("com.example.mp3.AudioCache.action.SAVE_CACHE")) {
        	
        	// Request to save the cache
        	String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
        	
        	// If the filename is not provided, save the currently used one
        	if ((filename == null || filename.length() == 0) 
        			&& this.currentFilename != null && this.currentFilename.length() > 0) {
        		// A save request without a filename falls back to currentFilename; if that is also
        		// empty, startSaver ignores the request.
        		filename = this.currentFilename;
        	}
        	boolean onlyIfChanged = intent.getBooleanExtra("com.example.mp3.extra.ONLY_IF_CHANGED", false);
        	boolean doSave = false;
        	// With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
        	// the start of the last completed save.
        	if (onlyIfChanged == false || this.hasChanges() == true) {
        		doSave = true;
        	}
        	if (doSave == true) {
        		saveCache(filename);
        	}

        } else if (action.equals("com.example.mp3.AudioCache.action.LOAD_CACHE")) {
        	
        	// Request to load the cache
        	String filename = intent.getStringExtra("com.example.mp3.extra.FILENAME");
        	
        	// If the filename is not provided, load the currently used one...
        	if ((filename == null || filename.length() == 0) 
        			&& this.currentFilename != null && this.currentFilename.length() > 0) {
        		// A load without a filename reloads the current file; startLoader ignores it when
        		// both are empty.
        		filename = this.currentFilename;
        	}
        	
        	startLoader(filename);
        	
        } else if (action.equals("com.example.mp3.AudioCache.action.SET_ITEM")) {
        	
        	// Nothing to do
        	
        } else if (action.equals("com.example.mp3.AudioCache.action.DOWNLOAD")) {
        	
        	// Request to download a file
        	String fromUri = intent.getStringExtra("com.example.mp3.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.example.mp3.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("com.example.mp3.extra.AUTOPLAY", false);
        	PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mp3.extra.AUTOPLAY_INTENT");
        	
        	// The boolean result is dropped; outcomes reach listeners through the broadcasts sent
        	// by downloadFile and the receivers.
        	downloadFile(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.mp3.AudioCache.action.DELETE")) {

        	// Request to delete a file from the cache
        	String key = intent.getStringExtra("com.example.mp3.extra.FROM_URI");

        	deleteCachedFile(key);
        }
        // Do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() {
        // Receivers are unregistered first so no result can reach the service once its map is
        // detached below.
        if (this.fileDownloaderReceiver != null) {
			 this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			 this.fileDownloaderReceiver = null;
        }
		 
        if (this.saverReceiver != null) {
			 this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			 this.saverReceiver = null;
			 this.pendingSaveFilename = "";
        }
        
        if (this.loaderReceiver != null) {
			 this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			 this.loaderReceiver = null;
			 this.pendingLoadFilename = "";
        }
        
        if (this.updaterReceiver != null) {
			 this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			 this.updaterReceiver = null;
        }

        // Save the current cache if it has unsaved changes
    	saveIfChanged();

		// The callbacks are removed so the map cannot call back into the destroyed service.
		if (this.cache != null) {
			this.cache.statusCallback = null;
	        this.cache.deleteListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	/**
	 * Every call raises activeDownloads by one; the matching decrements in the receivers call
	 * stopForeground when the count reaches 0.
	 */
	private void showForeground(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Saves to currentFilename, so nothing is saved while no cache file has been chosen.
	 */
	private void saveIfChanged() {
		if (this.hasChanges() == true) {
    		this.startSaver(this.currentFilename, this.cache);
		}
	}

	private boolean hasChanges() {
		boolean ret = false;
		// For example, a change at 1000 ms and a completed save started at 1500 ms give no
		// changes. A later change at 1600 ms makes this true again.
		if (this.lastChangeTime > this.lastSaveTime) {
			ret = true;
		}
		return ret;		
	}

	private void addPendingDownload(String key) {
		if (this.pendingDownloads == null) {
			// Created on first use; ArraySet keeps a small set compact.
			this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		this.pendingDownloads.add(key);
	}
	
	/**
	 * Null-safe for both the set and the key.
	 */
	final boolean isPendingDownload(String key) {
		if (this.pendingDownloads == null) {
			return false;
		}
		if (key != null && this.pendingDownloads.contains(key) == true) {
			return true;
		}
		return false;
	}
	
	/**
	 * Downloads without overwrite or autoplay; returns the same result as downloadFile.
	 */
	public final boolean download(String key) {
		return this.downloadFile(key, false, false, null);
	}

	/**
	 * Built once and reused for every download, so text and progress set on it stay until the next
	 * caller changes them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))  
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)  
					.setTicker("") 
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached on disk, or a download was
	 * started; false when there is no map, the URI is empty, or there is no connectivity.
	 */
	public final boolean downloadFile(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (this.isPendingDownload(from) == true) {
			// The same file is being already downloaded, exit
			return true;
		}
		
		if (this.cache != null && from != null && from.length() > 0) {
			
			boolean fileExists = false;
			String path = null;

			// The downloaded flag is trusted only if the file still exists at its path; a flagged
			// item whose file is gone is downloaded again.
			if (overwrite == false && this.cache.isDownloaded(from) == true) {
				path = this.cache.getPath(from);
				File file = new File(path);
				if (file.exists() == true) {
					fileExists = true;
				}
			}
			
			if (fileExists == true) {
				// File already in cache, do not download it again
				this.cache.setStatus(from, CacheStatus.READY);
				broadcastAlreadyInCache(from, path);
				return true;
			}
			if (ConnectivityHelper.isAvailable() == true) {
				// QUEUED is set before the downloader starts, so listeners see the item before any
				// DOWNLOADING broadcast.
				this.cache.setStatus(from, CacheStatus.QUEUED);
				String directory = this.cache.getDirectory();
				File dir = new File(directory);
				// The result of mkdirs is not checked.
				dir.mkdirs();
				String filename = this.cache.createFilename(from);
				// The new filename is stored before getPath is called, so TO_PATH below is built
				// from it.
				this.cache.setFilename(from, filename);
				Intent intent = new Intent(this, FileDownloader.class);
	            intent.putExtra("com.example.mp3.extra.FROM_URI", from); 
	            intent.putExtra("com.example.mp3.extra.TO_PATH", this.cache.getPath(from)); 
	            intent.putExtra("com.example.mp3.extra.ACCEPT_HEADER", "audio/*");
	            intent.putExtra("com.example.mp3.extra.AUTOPLAY", autoplay);
	            // The receiver compares this value with currentFilename to tell whether a result
	            // belongs to the current map or must go to AudioCacheUpdater.
	            intent.putExtra("com.example.mp3.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
	            intent.putExtra("com.example.mp3.extra.TIMESTAMP", System.currentTimeMillis());
	            if (autoplayIntent != null) {
	            	intent.putExtra("com.example.mp3.extra.AUTOPLAY_INTENT", autoplayIntent);
	            }
	            // The downloader always receives false; the overwrite argument only decides
	            // whether the cached copy is reused above.
	            intent.putExtra("com.example.mp3.extra.OVERWRITE", false);
	            ArrayList<String> mimeTypes = new ArrayList<>();
	            mimeTypes.add("text/html");
	            // Responses of type text/html are listed for the downloader as unacceptable for an
	            // audio file.
	            intent.putStringArrayListExtra("com.example.mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
	            Notification notification = this.getNotificationBuilder()
	            		.setContentText("")
	            		.build();
	            // The service enters the foreground and counts the download before the downloader
	            // starts, so its results always find the counter raised.
	            showForeground(notification);
	            this.startService(intent);
	            this.addPendingDownload(from);
	            return true;
			}
		}
		return false;
	}

	/**
	 * Works only with connectivity and for items flagged as downloaded; returns true as soon as
	 * deletion is under way. The file is removed in the background and the map is updated in the
	 * callback; if the file is already gone, the flags are reset at once without a DELETED
	 * broadcast.
	 */
	public final boolean deleteCachedFile(String key) {
    	if (this.cache != null && key != null && key.length() > 0 && ConnectivityHelper.isAvailable() == true) {
    		if (this.cache.isDownloaded(key) == true) {
        		final String path = this.cache.getPath(key);
        		if (path != null && path.length() > 0) {
	        		final File file = new File(path);
	        		if (file.exists() == true) {
                    	FileDeleter fileDeleter = new FileDeleter(new FileDeleteCallback(){
                    		@Override
                    		public void onComplete(boolean success){
                		    	if (success == true){
                    				AudioCacheService.this.cache.setDownloaded(key, false);
                    				AudioCacheService.this.cache.setStatus(key, CacheStatus.READY);
                    				broadcastDeleted(key, path);
                    			}else {
                    				broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
                    			}
                    		}						    		
                    	});
                    	fileDeleter.execute(path);
	        		} else{
	    				AudioCacheService.this.cache.setDownloaded(key, false);
	    				AudioCacheService.this.cache.setStatus(key, CacheStatus.READY);
	        		}
        		}
        		return true;
    		}
    	}
        return false;
	}

	/**
	 * These accessors fall back to empty values when the map is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory() {
		if (this.cache != null) {
			return this.cache.getDirectory();
		}
		return "";
	}

	public final CacheItem getCacheItem(String key) {
		if (this.cache != null) {
			return this.cache.getItem(key);
		}
		// CacheItem.empty() stands in for a missing map, so callers need no null check.
		return CacheItem.empty();
	}

	public final boolean hasCacheItem(String key) {
		if (this.cache != null) {
			return this.cache.contains(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (this.cache != null) {
			return this.cache.isDownloaded(key);
		}
		return false;
	}

	public final void setItemDownloaded(String key, boolean downloaded) {
		if (this.cache != null) {
			this.cache.setDownloaded(key, downloaded);
		}
	}

	public final void setItemPercent(String key, int percent) {
		if (this.cache != null) {
			this.cache.setPercent(key, percent);
		}
	}

	public final void setItemStatus(String key, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(key, status);
		}
	}

	public final void setItemPercentAndStatus(String key, int percent, CacheStatus status) {
		if (this.cache != null) {
			this.cache.setPercentAndStatus(key, percent, status);
		}
	}

	public final String getItemPath(String key) {
		if (this.cache != null) {
			return this.cache.getPath(key);
		}
		return "";
	}

	public final String getItemFilename(String key) {
		if (this.cache != null) {
			return this.cache.getFilename(key);
		}
		return "";
	}

	/**
	 * Saves the cache with given filename. The actual job to save the file is performed
	 * by the AudioCacheSaver service. This function takes care only of launching the
	 * AudioCacheSaver. The process is only started if the same file is not already
	 * being saved.
	 * @param filename	The name of the file (without path)
	 */
	final void saveCache(String filename) {
		this.startSaver(filename, this.cache);
	}

	/**
	 * Ignores an empty filename or null map. The map is registered under the filename before the
	 * saver starts, so getCache finds it under that name while the save runs.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() == 0 || cache == null) {
			return;
		}
		// Only start a save operation if the requested cache file is not already being saved
		if (filename.equals(this.pendingSaveFilename) == true) {
			return;
		}
    	Intent saveIntent = new Intent(this, AudioCacheSaver.class);
    	registerCache(filename, cache);
    	saveIntent.putExtra("com.example.mp3.extra.FILENAME", filename);
        this.pendingSaveFilename = filename;
        // The start time, not the finish time, becomes lastSaveTime on success.
        this.pendingSaveTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Ignores an empty filename and a repeat request for the load already pending.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() == 0) {
			return;
		}
		if (filename.equals(this.pendingLoadFilename) == true) {
			return;
		}
    	Intent loadIntent = new Intent(this, AudioCacheLoader.class);
    	loadIntent.putExtra("com.example.mp3.extra.FILENAME", filename);
        this.pendingLoadFilename = filename;
        startService(loadIntent);

        // A load started directly makes a queued load of the same file redundant.
        if (filename.equals(this.queuedLoadFilename)) {
        	// If the file being loaded is also the file scheduled to be loaded
        	// after a cache save, then reset the queued file
        	this.queuedLoadFilename = "";
        }
	}
	
	/**
	 * A null map removes the name from the registry; an empty name is ignored.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name == null || name.length() == 0) {
			return;
		}
		if (AudioCacheService.cachesByName == null) {
			AudioCacheService.cachesByName = new ConcurrentHashMap<>();
		}
		if (AudioCacheService.cachesByName == null) {
			return;
		}
		if (cache != null) {
			AudioCacheService.cachesByName.put(name, cache);
		} else {
			AudioCacheService.cachesByName.remove(name);
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before any map is registered.
	 */
	public static AudioCacheMap getCache(String name) {
		if (name == null || name.length() == 0 || AudioCacheService.cachesByName == null) {
			return null;
		}
		return AudioCacheService.cachesByName.get(name);
	}
	
	/**
	 * Makes filename the current cache file. With a registered map it reuses that map and attaches
	 * this service's callbacks; otherwise it creates an empty map, registers it and starts a load
	 * for the file.
	 */
	final void switchCache(String filename, boolean keepItems) {
		// Use the cache registered for this file, if any
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			// keepItems has no effect on this path: the new map starts empty and the old items are
			// not carried over.
			this.cache = new AudioCacheMap(MAX_CACHE_SIZE, AudioCacheService.this.deleteCallback);
	        this.cache.statusCallback = this.cacheStatusCallback;
			registerCache(filename, this.cache);
			// Load the cache from its file
			this.startLoader(filename);
		} else {
			// Callbacks are attached here because a registered map may have been created elsewhere
			// without them.
			newCache.deleteListener = this.deleteCallback;
			newCache.statusCallback = this.cacheStatusCallback;
			if (keepItems == true && this.cache != null && newCache != this.cache) {
				// Add the old items to the new cache, if any. This must be done
				// before replacing the old cache with the new one.
				newCache.addItemsFrom(this.cache);
			}
			this.cache = newCache;
		}
		// Set on both paths, so the file name sent with later downloads and saves is the new one.
		this.currentFilename = filename;
	}

	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Also sent from the updater receiver, so listeners see DOWNLOADED for files recorded in other
	 * cache files.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when downloadFile reuses an existing file.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mp3.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
    	intent.setAction("com.example.mp3.AudioCache.broadcast.DELETED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.FROM_URI", key);
        intent.putExtra("com.example.mp3.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		// No specific error message to be sent along with the broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string so listeners can read it without a null check.
        intent.putExtra("com.example.mp3.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The same ERROR action as broadcastError, with the message and the URI or file it concerns.
	 */
	final void broadcastErrorWithMessage(String file, String err) {
        Intent intent = new Intent();
        intent.setAction("com.example.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mp3.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.example.mp3.extra.FILE", file);
		this.localBroadcastManager.sendBroadcast(intent);
	}

    private static void markNotFound(Context context, String filename) {
    	if (filename == null || filename.length() == 0) {
    		return;
    	}
    	// Uses a private preferences file named after the class's simple name, shared by every
    	// instance.
    	SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
    	if (prefs == null) {
    		return;
    	}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean(PREFIX_NOT_FOUND_FILE + filename, true);
		// apply writes the flag asynchronously and does not report failure.
		editor.apply();
    }

	/**
	 * Lets other classes create maps with the same capacity as this service.
	 */
	static int getDefaultSize() {
		return AudioCacheService.MAX_CACHE_SIZE;
	}

}
