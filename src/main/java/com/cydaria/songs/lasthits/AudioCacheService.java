/*
 * Runs an Android service that holds the in-memory AudioCacheMap for one open cache file, starts
 * downloads, loads and saves in other services, and turns their results into local broadcasts. A
 * download request marks the item QUEUED, starts FileDownloader and keeps the service in the
 * foreground; FileDownloaderReceiver then updates item states, the downloadingUris set and the
 * activeDownloads count. When that count reaches zero, the service saves the map if it has changed
 * and leaves the foreground. Loads and saves pass only a filename to AudioCacheLoader and
 * AudioCacheSaver, and the maps are shared through the static cacheRegistry keyed by that name.
 * Results for a cache file that is no longer open are handed to AudioCacheUpdater, whose replies
 * come back through AudioCacheUpdaterReceiver.
 */
package com.cydaria.songs.lasthits;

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

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Registry of maps by cache filename, static so that it outlives any one service instance and
     * can be read through getCacheMap. It is created on the first registerMap call.
     * ConcurrentHashMap rejects null keys and values, so registerMap filters both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Assigned in onCreate before any receiver is registered. Every broadcast this class sends or
     * receives goes through it, so none of them leave the app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped by each item status change and by every load or merge. hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Moves forward only when a SAVED result matches savingFilename, and then only to
     * saveStartTime.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * URIs of downloads in flight. The set is created on first use and set back to null whenever
     * it becomes empty, so isDownloading treats null as an empty set.
     */
    private Set<String> downloadingUris;
    /**
     * Name of the save under way, or empty. startSave refuses a second save of the same name, and
     * the saver receiver ignores results for any other name. Each saver result clears it, as do
     * onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Name of the load under way, or empty. startLoad will not start the same name twice, and
     * loader results are matched against it.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service handed to FileDownloader. Each result that ends one lowers
     * it; at zero or below it is reset to zero, the map is saved if changed, and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Name of the open cache file, or empty until switchCurrentFile runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when they carry no name, and each download carries it so the
     * result can be matched to the file that asked for it.
     */
    String currentFilename = "";
    /**
     * When not empty, the saver receiver starts a load of this name as soon as the running save
     * ends, whatever its outcome. startLoad clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * Attached to each map that becomes current. It turns the map's delete results into DELETED
     * broadcasts, or into ERROR broadcasts that carry the failing path.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public final void onDeleted(final String uri, final String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorWithFile(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created here with the callback but without a listener; onCreate attaches cacheItemListener
     * before any status change can be broadcast.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    /**
     * Each status change stamps lastActivityTime, which makes hasChangedSinceSave true. It then
     * broadcasts STATUS_CHANGE with the state's enum name and the URI, and finally forwards the
     * change to statusListener if one is set.
     */
    private AudioCacheListener.StatusListener cacheItemListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydaria.songs.lasthits.extra.STATUS", state.name());
            intent.putExtra("com.cydaria.songs.lasthits.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Registers a map under a filename, or removes that filename's entry when the map is null. A
     * null or empty filename is ignored, so the registry never has an empty key.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound stores in the "AudioCacheService" preferences under
     * "notfound_" plus the name. The result is false when the flag was never set. The filename
     * must not be null, because its length is read before any check.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Called when the last active download ends and from onDestroy. It saves the current map under
     * currentFilename only if there was activity after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFilename, currentMap);
        }
    }

    /**
     * Puts the map into the registry under the filename before starting AudioCacheSaver with only
     * that name. saveStartTime is taken here so that a SAVED result can move lastSaveTime back to
     * the moment the save began. Example: activity at 100, save starts at 200, a change at 250,
     * SAVED arrives; lastSaveTime becomes 200, and 250 > 200 keeps the map marked as changed.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saverIntent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }

    /**
     * apply() writes the flag in the background, and wasNotFound reads it back under the same key.
     * A null or empty name stores nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This is true when a status change or load has been stamped since the start of the last save
     * that reported SAVED.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Builds the notification builder once and reuses it. Later calls change only its text and
     * progress, so the foreground notification and the PROGRESS updates share one builder. The
     * "audio_cache" channel id matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder buildNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on the first add; adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, for failures that
     * are not tied to one item.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves currentMap under the given name, which can differ from currentFilename; SAVE_CACHE
     * relies on this.
     */
    final void saveCache(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * Delegates to the current map. It does nothing after onDestroy has cleared currentMap.
     */
    public final void setItemProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setState(uri, status);
        }
    }

    /**
     * Announces a finished download with its source URI and destination path. Both the downloader
     * receiver and the updater receiver send it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
        intent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes a filename's map current. With no registered map, a fresh empty map is registered and
     * a load is started, and its items arrive only when LOADED comes back. With a registered map,
     * the callback and listener are moved onto it, and when overwrite is set the entries of the
     * previous current map are merged into it. currentFilename is updated last, after startLoad
     * has already used the name.
     */
    final void switchCurrentFile(String filename, boolean overwrite) {
        final AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.listener = cacheItemListener;
            registerMap(filename, currentMap);
            startLoad(filename);
        } else {
            map.callback = mapCallback;
            map.listener = cacheItemListener;
            if (overwrite && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already downloading, when it is cached with its file on disk
     * (the state is set to READY and ALREADY_IN_CACHE is sent), or when the download is handed to
     * FileDownloader. It returns false for a null or empty URI, with no current map, or when
     * NetworkPolicy.canDownload() refuses. onStartCommand passes the OVERWRITE extra as isExport.
     */
    public final boolean download(String uri, boolean isExport, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloading(uri)) {
            return true;
        }
        if (currentMap != null && uri != null && uri.length() > 0) {
            // isExport skips the cache check entirely. A map entry whose file is missing falls
            // through, so the URI is downloaded again.
            if (!isExport && currentMap.isCached(uri)) {
                String path = currentMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
                    intent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkPolicy.canDownload()) {
                // The file name is generated and stored in the map before the intent is built, so
                // that getPath returns the destination that is sent as TO_PATH.
                currentMap.setState(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                String name = currentMap.generateFileName(uri);
                currentMap.setFileName(uri, name);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", currentMap.getPath(uri));
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", autoPlay);
                // currentFilename at the time of the request. The receiver compares it with the
                // file open when the result arrives; if another file has been opened since then,
                // the result goes to AudioCacheUpdater.
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // OVERWRITE is always false here, and text/html is listed as an unacceptable MIME
                // type for the download.
                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.OVERWRITE", false);
                ArrayList<String> unsupportedMimeTypes = new ArrayList<>();
                unsupportedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cydaria.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unsupportedMimeTypes);
                // Only a download handed to FileDownloader is counted and shows the notification.
                final Notification notification
                        = buildNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each increment is matched by one decrement in a DOWNLOADED, CANCELLED or ERROR
                // result, or in an updater result.
                activeDownloads++;
                // Uses the same notification id that PROGRESS updates post to, so progress
                // replaces this notification rather than adding another.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Added after the service starts; the DOWNLOADING broadcast adds the URI again,
                // which leaves the set unchanged.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. loadingFilename
     * stays set until a loader result with the same name clears it.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
        intent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemSaved(String uri, boolean saved) {
        if (currentMap != null) {
            currentMap.setSaved(uri, saved);
        }
    }

    /**
     * The ERROR broadcast carries the message and the item URI, so receivers can tell which item
     * failed.
     */
    final void broadcastErrorWithFile(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only for a non-null URI that is in a non-null set.
     */
    final boolean isDownloading(String uri) {
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    /**
     * A plain download with no export, no autoplay and no PendingIntent.
     */
    public final boolean queueDownload(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Works only when the map knows the URI as cached and NetworkPolicy.canDownload() allows it;
     * otherwise it returns false. When the file exists, FileDeleter removes it in the background
     * and the method returns true at once, with the result arriving through the callback. When the
     * file is already gone, the item is marked unsaved and READY right away. An empty path returns
     * true with no change.
     */
    public final boolean deleteItem(final String uri) {
        if (currentMap != null && uri != null && uri.length() > 0 && NetworkPolicy.canDownload()
                && currentMap.isCached(uri)) {
            final String path = currentMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                // currentMap is read when the delete finishes, so it is whichever
                                // map is open at that moment, and none once the service is gone.
                                if (currentMap != null) {
                                    currentMap.setSaved(uri, false);
                                    currentMap.setState(uri, CacheItem.CacheState.READY);
                                }
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorWithFile(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                currentMap.setSaved(uri, false);
                currentMap.setState(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, for example after onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.contains(uri);
        }
        return false;
    }

    public final boolean isItemCached(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null when there is no current map.
     */
    public final String getItemPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPath(uri);
        }
        return "";
    }

    /** The path of a cached file, from its name in the cache directory. */
    public final String getCachedFilePath(String filename) {
        // Needs a current map, so it must not be called after onDestroy.
        return new File(currentMap.getDirectory(), filename).getPath();
    }

    /**
     * Sent after a load or merge has made a file's entries part of the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance, so clients call the public
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Order matters: the broadcast manager must exist before anything broadcasts, and on Android O
     * and later the channel must exist before download() posts the foreground notification. Each
     * receiver is registered only if its field is still null, and the saving and loading names are
     * reset so that no stale guard blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A static call, so the directory it sets from this context applies to every
        // AudioCacheMap.
        AudioCacheMap.setDirectory(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally leaves a map here; a missing map or the shared EMPTY map
        // is replaced with a fresh one.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapCallback);
        }
        currentMap.listener = cacheItemListener;
        if (downloaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first so that no result arrives once currentMap is gone.
     * savingFilename is cleared before saveIfChanged, so startSave's guard cannot block this final
     * save. The save must come before currentMap is nulled because it reads that map. Removing the
     * listener and callback afterwards stops the map, which is still in the registry, from calling
     * into this instance.
     */
    @Override
    public void onDestroy() {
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
        if (currentMap != null) {
            currentMap.listener = null;
            currentMap.callback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.START")) {
        } else if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the open file; if both are empty,
            // startSave does nothing.
            String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there was activity after the last
            // confirmed save; otherwise it always runs.
            if (!intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as isExport, so it makes a cached item download again.
            download(
                    intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI")
                    , intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.OVERWRITE", false)
                    , intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", false)
                    , intent.getParcelableExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.cydaria.songs.lasthits.AudioCache.action.DELETE")) {
            // The boolean result is dropped; failures and deletions are reported only through
            // broadcasts.
            deleteItem(intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Receives FileDownloader results. A result touches the current map when it was requested for
     * the open file, or when the open map also holds the URI. currentMap is read without a null
     * check, which relies on onDestroy unregistering this receiver before it clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fromFilename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for a different cache file, or when the result
            // carries no filename.
            final boolean sameFilename = fromFilename != null && fromFilename.equals(currentFilename);
            if ("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adds the URI even when this service did not start the download, so
                    // isDownloading then reports it.
                    addDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // For a download from another file whose URI is also in the open map, both
                    // this branch and the updater branch below run.
                    if (sameFilename || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH");
                        // The item is marked saved before its state becomes DOWNLOADED.
                        currentMap.setSaved(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not
                        // affect the download result.
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }
                        // counted must be computed before the key leaves downloadingUris, because
                        // isDownloading reads that set. Moved below the removal, it would be false
                        // for every download not queued for the open file, and those downloads
                        // would no longer lower activeDownloads.
                        boolean counted = (sameFilename || isDownloading(fromUri));
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameFilename) { // the download belongs to another cache file; let the updater record it
                        String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH");
                        // The updater is started only when the source cache name, the URI and the
                        // path are all non-empty.
                        if (fromFilename != null && !fromFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.cydaria.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all the downloader's extras, including any autoplay
                                // values, then sets the filename, KEY and PATH that the updater
                                // reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cydaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME", fromFilename);
                            updaterIntent.putExtra("com.cydaria.songs.lasthits.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cydaria.songs.lasthits.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // PROGRESS only updates the notification; item state is left alone. The name shown is
            // the last path segment: "/a/b/song.mp3" gives "song.mp3". A backslash is searched for
            // only when there is no slash, and a null path shows an empty name.
            if ("com.cydaria.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFilename || currentMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.cydaria.songs.lasthits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cydaria.songs.lasthits.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int slashpos = toPath.lastIndexOf('/');
                        if (slashpos < 0) {
                            slashpos = toPath.lastIndexOf('\\');
                        }
                        if (slashpos >= 0) {
                            filename = toPath.substring(slashpos + 1);
                        }
                    }
                    Notification notification
                            = buildNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item becomes CANCELLED. Unlike DOWNLOADED, nothing is forwarded to the updater,
            // and the count drops only for the open file or a tracked URI.
            if ("com.cydaria.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameFilename || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (sameFilename || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The item becomes ERROR. A non-empty message is broadcast with the URI; otherwise the
            // generic error is sent. The count is then lowered under the same rule as CANCELLED.
            if ("com.cydaria.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (sameFilename || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cydaria.songs.lasthits.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastGenericError();
                    }
                    if (sameFilename || isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the name in savingFilename and ignores all others.
     * Every outcome clears savingFilename and starts any pending load, but only SAVED moves
     * lastSaveTime. After a cancel or an error the map therefore still counts as changed, and the
     * next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is the time the save started, so a change made while it was
                    // under way still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cydaria.songs.lasthits.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The deferred load starts only after the save has ended; startLoad also
                    // clears the pending name when it matches.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. LOADED either merges another file into the open one
     * (MERGE_AND_DELETE), or finishes loading the open file, or only clears loadingFilename for
     * another file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map into the current one, then delete its file
                        boolean merged = false;
                        // The merge is skipped when the loaded name is the open file itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.callback = mapCallback;
                                map.listener = cacheItemListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes current and is registered under currentFilename, so
                                // the combined entries are kept under the open file's name.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerMap(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marks the name as not found, so wasNotFound reports true for it
                                // afterwards, and drops its registry entry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping activity makes the next saveIfChanged write the combined
                            // map.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The load has finished for the open file. switchCurrentFile now finds the
                        // loaded map in the registry and merges the current entries into it,
                        // unless it is already the current map.
                        switchCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // A freshly loaded file counts as changed, so the next save-if-changed
                        // writes it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map is now in the registry; its name may be loaded again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                // A cancelled load is reported only when it matches the load under way.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                // For a merge request, a missing file is only recorded; a normal load that matches
                // the loading name reports a generic error.
                if (intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FILENAME");
                // Errors while merging are ignored; a normal load that matches the loading name
                // reports a generic error.
                if (!intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file, with
     * the URI in KEY. Example: a download for another file whose URI is not in the open map stays
     * in downloadingUris after DOWNLOADED, so SAVED here removes it and lowers the count. If the
     * URI was in the open map, DOWNLOADED already removed it, and SAVED only broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // isDownloading is true only when the set is non-null, so it can be modified
                    // directly here.
                    if (isDownloading(fromUri)) {
                        downloadingUris.remove(fromUri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked URI is still announced as downloaded, but the count is left
                        // unchanged.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.KEY");
                // CANCELLED and ERROR send no broadcast; they only end the tracking of a URI this
                // service still counts.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    downloadingUris.remove(fromUri);
                    if (downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cydaria.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cydaria.songs.lasthits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    downloadingUris.remove(fromUri);
                    if (downloadingUris.isEmpty()) {
                        downloadingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
