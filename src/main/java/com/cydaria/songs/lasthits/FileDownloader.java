/*
 * An IntentService that downloads one URL into a file per request on its worker thread and reports
 * start, progress, completion, cancellation and errors as local broadcasts carrying the request's
 * extras. onStartCommand runs on the main thread before each intent is queued, and it handles
 * CANCEL intents. If the URL matches, it flags the running download through cancelRequested and
 * the listener's cancelled flag; otherwise it records the cancel in queuedCancels for a request
 * still waiting. onHandleIntent applies any recorded cancel, calls downloadFile (which holds a
 * wifi lock around Downloader.download) and then sends CANCELLED or DOWNLOADED. Timestamps decide
 * whether a cancel applies to a given request.
 */
package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so every broadcast
     * below can use it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * These fields and the listener are written on the main thread by onStartCommand and onDestroy
     * and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * Timestamp and URL of the request most recently taken by onHandleIntent; onStartCommand
     * matches CANCEL intents against them.
     */
    private volatile long lastTimestamp;
    private volatile String downloadUrl;
    /** Cancels of requests still queued: URL to the cancel's timestamp, read when one comes up. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced for each download; onStartCommand and onDestroy flip its cancelled flag from the
     * main thread.
     */
    volatile DownloadProgressListener listener;

    /**
     * Broadcasts progress for one download and hands its cancelled flag back to Downloader from
     * onProgress.
     */
    private final class DownloadProgressListener implements Downloader.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled; // set when the download is cancelled or the service is destroyed

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // Five percent of the total, but at least 2097152 bytes. For a 104857600-byte file
            // that gives 5242880. With totalBytes still 0 it gives 2097152, and the percentage
            // only wins above 41943040 bytes.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The request's extras ride along so receivers can tell which request the
                    // progress belongs to.
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.PROGRESS_BYTES", downloadedBytes);
                broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or at once when it exists and overwrite is false.
     * Returns null on a null argument or an IOException, and in the IOException case an ERROR
     * broadcast has already been sent. For toPath "/sdcard/Music" (a directory) and a URL ending
     * in "song.mp3", the target becomes /sdcard/Music/song.mp3.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null); // determine file name from URL
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // An existing file is kept without any download or DOWNLOADING broadcast, yet the caller
        // still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wl != null) {
            // Not reference-counted, so the single release in the finally block frees the lock
            // however it was acquired.
            wl.setReferenceCounted(false);
            try {
                wl.acquire();
            } catch (UnsupportedOperationException e) {
                // wifi locks are not supported everywhere; go on without one
                e.printStackTrace();
            }
        }

        try {
            // The resolved absolute path, including any guessed file name, is what the DOWNLOADING
            // broadcast reports.
            toPath = toFile.getAbsolutePath();

            // announce the start of the download
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // download file
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;

        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken;
            // the release runs on every exit from the try.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return toFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies the request intent's extras into the broadcast.
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running download from reporting further progress and makes onProgress return
        // true.
        cancelRequested = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was acted on in onStartCommand; its queued copy here has nothing to download.
        if ("com.cydaria.songs.lasthits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Each request starts uncancelled; a cancel that came while it was queued is applied below.
        cancelRequested = false;
        downloadUrl = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
        // 0 means no timestamp, and isCancelFor treats that as matching any cancel.
        lastTimestamp = intent.getLongExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cydaria.songs.lasthits.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cydaria.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
        // A request without this extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.cydaria.songs.lasthits.extra.OVERWRITE", true);

        if (downloadUrl == null || toPath == null) {
            // downloadUrl may itself be null here, and the ERROR broadcast then carries a null
            // FROM_URI.
            sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Removed, not read, so a recorded cancel affects at most one request. A stale one is
        // dropped: a cancel stored at 999 is discarded when a request stamped 1000 comes up.
        Long cancelTimestamp = queuedCancels.remove(downloadUrl);
        if (cancelTimestamp != null && isCancelFor(cancelTimestamp, lastTimestamp)) {
            cancelRequested = true;
        }
        // A cancel that arrives during the download also sets cancelRequested, so CANCELLED is
        // sent instead of DOWNLOADED even if the file was written.
        File file = cancelRequested ? null : downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelRequested) {
            sendCancelledBroadcast(downloadUrl, intent);
            return;
        }
        // A null file means bad arguments or an error that was already broadcast, so nothing more
        // is sent.
        if (file != null) {
            // send "done" broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.cydaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", downloadUrl);
            broadcastIntent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", file.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * A missing timestamp (0) on either side always matches. Otherwise the cancel must not be
     * older than the request: cancel 999 against request 1000 is ignored.
     */
    private static boolean isCancelFor(long cancelTimestamp, long requestTimestamp) {
        return cancelTimestamp == 0L || requestTimestamp == 0L || cancelTimestamp >= requestTimestamp;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.cydaria.songs.lasthits.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", 0L);
                // lastTimestamp belongs to the request most recently taken up by onHandleIntent.
                boolean validFlag = isCancelFor(timestamp, lastTimestamp);
                // A null URL cancels the current download whatever its URL. Example: with "a"
                // running at 1000, CANCEL("a", 1200) stops it. CANCEL("a", 900) falls through and
                // is stored as ("a", 900), and an empty URL is ignored.
                if (url == null || (url.length() > 0 && url.equals(downloadUrl) && validFlag)) {
                    cancelRequested = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // onHandleIntent reports CANCELLED once the download has stopped; the requests
                    // queued behind it still run.
                } else if (url.length() > 0) {
                    // A later cancel for the same URL overwrites the stored timestamp.
                    queuedCancels.put(url, timestamp);
                }
            }
        }
        // The CANCEL intent is queued as well; onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }
}
