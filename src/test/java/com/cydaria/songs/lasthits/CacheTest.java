/*
 * Robolectric tests of the audio download cache, driven four ways: the screen's track context
 * menu, action intents to AudioCacheService, direct FileDownloader requests, and cache files
 * written and read with AudioCacheSaver and AudioCacheLoader. A loopback HttpServer on a free port
 * serves the tracks. Its /big path sends half its body and then blocks on the release latch, which
 * keeps a download running while a test opens menus, cancels or queues more. Downloader broadcasts
 * are gathered into a shared list through LocalBroadcastManager, and started-service intents are
 * handed to AppHost by hand. Most tests call startScreen first, because row, status and menu read
 * from the live activity.
 */
package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache: the screen's track menu, the cache service by intent, the downloader, the sync. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled with i cast to a byte in setUp, so the bytes repeat every 256 and a saved file can be
     * compared byte for byte.
     */
    private static final byte[] SONG = new byte[5000];
    /**
     * 3 << 20 is 3 MiB; /big sends it twice, so its declared length is 6 MiB.
     */
    private static final byte[] HALF = new byte[3 << 20];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server handler threads come from this pool; shutdownNow in tearDown interrupts any handler
     * still waiting.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Held closed until a test, or tearDown, counts it down; until then every /big response stops
     * after its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on server threads and read by the test, hence the synchronized block in the handler.
     */
    private final List<String> accepts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records every downloader broadcast in arrival order, so lastBroadcast can pick the most
     * recent one of an action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private AppHost host;
    private ActivityController<Audio523084> screen;

    @Before
    public void setUp() throws Exception {
        // SONG is static, so every setUp refills the same array; the contents come out the same
        // each time.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Storage is reported as mounted by default; downloadThatQueuesNothingShowsNoNotification
        // flips it to unmounted and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Answers /missing* with 404, *.html as text/html, /big* with 6 MiB held after the first 3.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(pool);
        // Each request records its Accept header before the path decides the answer. The order of
        // the checks matters: /missing.html would get a 404, not the HTML page.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (accepts) {
                accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    answer(exchange, 404, "text/plain", 4).write("gone".getBytes());
                } else if (path.endsWith(".html")) {
                    answer(exchange, 200, "text/html", 4).write("<p/>".getBytes());
                } else if (path.startsWith("/big")) {
                    answer(exchange, 200, "audio/wav", 2 * HALF.length).write(HALF);
                    // The flush pushes the first 3 MiB to the client before the wait, so the
                    // downloader can report progress while the rest is held back.
                    out.flush();
                    // Waits at most 10 seconds, so a test that never releases the latch still gets
                    // a finished (or cut-off) response.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(HALF);
                } else {
                    answer(exchange, 200, "audio/wav", SONG.length).write(SONG);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // Port 0 in the bind address lets the system pick a free port, read back here to build
        // base.
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The downloader's five broadcast actions all share one prefix; the DEFAULT category is
        // added to the filter as well.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction("com.cydaria.songs.lasthits.FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a /big handler that is still waiting finish before the
        // server and pool are shut down.
        release.countDown();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        host.stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * Sets the content type and sends the status and body length; the caller then writes exactly
     * length bytes, so the declared length and the body agree.
     */
    private static OutputStream answer(HttpExchange exchange, int code, String type, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, length);
        return exchange.getResponseBody();
    }

    /** Starts the screen on a playlist of the given remote tracks. */
    private Audio523084 startScreen(String... paths) throws IOException {
        // Every path is turned into an absolute URL on the local server and marked "remote", with
        // titles Track 0, Track 1 and so on.
        String[] files = new String[paths.length];
        String[] titles = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = base + paths[i];
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio523084/playlist_962973_833090_523084", null)
                .withEntries(files, titles, new String[0], types);
        builder.activityClassName = Audio523084.class.getName();
        // The playlist is written to the app's private files before the activity is built, so it
        // is in place when the screen starts.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio523084_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        screen = Robolectric.buildActivity(Audio523084.class).setup();
        host.run();
        return screen.get();
    }

    /**
     * Idles the main looper so pending UI updates land, then measures and lays out the list at 480
     * by 800 so its rows exist as children; index counts laid-out children only.
     */
    private View row(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** The row's cache status as shown, "" when hidden. */
    private String status(int index) {
        TextView status = row(index).findViewById(R.id.track_row_status);
        // A hidden status view counts as "", so tests check a cleared status with assertEquals("",
        // ...).
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** The group ids of the row's context menu, and selects the entry of group select (if > 0). */
    private List<Integer> menu(int index, int select) throws Exception {
        // The platform's internal ContextMenuBuilder is created by reflection because ContextMenu
        // is only an interface; the row then fills it as it would for a long press.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen.get());
        row(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        MenuItem chosen = null;
        // Every item's group id is collected. When several items share the selected group, the
        // last one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            if (menu.getItem(i).getGroupId() == select) {
                chosen = menu.getItem(i);
            }
        }
        // A select of 0 or less only lists the groups. Otherwise the entry must exist, and it is
        // passed to the activity as if the user had picked it.
        if (select > 0) {
            assertNotNull("menu entry " + select + " in " + groups, chosen);
            screen.get().onContextItemSelected(chosen);
        }
        return groups;
    }

    private void deliverStartedServices() {
        Intent intent;
        // Drains Robolectric's queue of services the app asked to start and runs each intent on
        // the host, so requests the cache service sends on to the downloader actually run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host.start(intent);
        }
    }

    private Notification notification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(R.id.audio_download_notification);
    }

    /** Waits until the download notification shows progress. */
    private Notification awaitProgress() throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper each turn, until the notification
        // reports a nonzero progress. On timeout it returns whatever was last seen, which may be
        // null.
        long end = System.currentTimeMillis() + 10000;
        Notification progress = null;
        while ((progress == null || progress.extras.getInt(Notification.EXTRA_PROGRESS) == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            progress = notification();
            Thread.sleep(10);
        }
        return progress;
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // The match is on the action's suffix after a dot, and a later match replaces an
            // earlier one, so the most recent broadcast of that kind wins.
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private Intent download(String path, String toPath, boolean overwrite) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", base + path);
        intent.putExtra("com.cydaria.songs.lasthits.extra.TO_PATH", toPath);
        intent.putExtra("com.cydaria.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cydaria.songs.lasthits.extra.OVERWRITE", overwrite);
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra("com.cydaria.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    private static Intent cacheIntent(String action, String uri) {
        // The action name carries the command, and the service class is set explicitly. A null uri
        // leaves FROM_URI out, as LOAD_CACHE and SAVE_CACHE need none.
        Intent intent = new Intent("com.cydaria.songs.lasthits.AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return uri == null ? intent : intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
    }

    @Test
    public void trackMenuDownloadsAndPlaysThenDeletes() throws Exception {
        Audio523084 activity = startScreen("/a.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/a.wav";
        // Group 11 is chosen here. Before anything is cached, the menu must offer groups 12 and 14
        // but not 13 or 19, which only appear for a running or finished download.
        List<Integer> groups = menu(0, 11);
        assertTrue(groups.contains(12) && groups.contains(14) && !groups.contains(13) && !groups.contains(19));
        // Registers a 5000 ms media entry for the file's path in the cache directory, so the
        // shadow player can prepare and play the cached copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache.currentMap.getDirectory(), "a.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        host.run();

        File file = new File(cache.getItemPath(uri));
        assertEquals(new File(cache.currentMap.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accepts.get(0));
        assertEquals(activity.getString(R.string.status_downloaded), status(0));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(uri));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        // Once the track is cached, the menu offers delete (19) but neither download entry (11,
        // 12).
        groups = menu(0, 19);
        assertFalse(groups.contains(11) || groups.contains(12));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
        assertEquals("", status(0));
    }

    @Test
    public void trackMenuCancelsDownloadUnderWay() throws Exception {
        Audio523084 activity = startScreen("/big.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The status reads queued right after the menu choice. The download only starts once
        // deliverStartedServices hands the queued service start to the host.
        menu(0, 12);
        assertEquals(activity.getString(R.string.status_queued), status(0));
        deliverStartedServices();
        // The progress maximum equals the 6 MiB content length the server declared for /big.
        assertEquals(2 * HALF.length, awaitProgress().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(activity.getString(R.string.status_downloading), status(0));

        // While the download runs, the menu offers cancel (13) but no download or delete entry.
        List<Integer> groups = menu(0, 13);
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(19));
        deliverStartedServices();
        // The latch opens only after the cancel has been delivered, so the cancel reaches the
        // download while it is still held halfway.
        release.countDown();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(base + "/big.wav").state);
        assertNull(lastBroadcast("DOWNLOADED"));
        // A cancelled download must leave nothing in the cache directory, not even the partial
        // first half.
        assertEquals(0, new File(cache.currentMap.getDirectory()).list().length);
        assertEquals("", status(0));
        assertNull(notification());
    }

    /** Starts the screen on /big.wav and /a.wav, downloads both from the menu, waits for big's progress. */
    private AudioCacheService queueTwoDownloads() throws Exception {
        startScreen("/big.wav", "/a.wav");
        menu(0, 12);
        menu(1, 12);
        deliverStartedServices();
        awaitProgress();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheQueuedOneRun() throws Exception {
        queueTwoDownloads();
        menu(0, 13);
        deliverStartedServices();
        release.countDown();
        host.run();
        assertEquals("", status(0));
        assertEquals(screen.get().getString(R.string.status_downloaded), status(1));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(base + "/a.wav"));
        // Keeps only CANCELLED broadcasts: cancelling big must produce exactly one, while a.wav
        // goes on to finish.
        broadcasts.removeIf(intent -> !intent.getAction().endsWith(".CANCELLED"));
        assertEquals(1, broadcasts.size());
        assertNull(notification());
    }

    @Test
    public void cancellingAQueuedDownloadSkipsIt() throws Exception {
        AudioCacheService cache = queueTwoDownloads();
        // The second track waits behind the stalled big download, so its status shows queued.
        assertEquals(screen.get().getString(R.string.status_queued), status(1));
        menu(1, 13);
        deliverStartedServices();
        release.countDown();
        host.run();
        assertEquals(screen.get().getString(R.string.status_downloaded), status(0));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(base + "/a.wav").state);
        assertEquals("", status(1));
        assertFalse(new File(cache.currentMap.getDirectory(), "a.wav").exists());
        assertNull(notification());
    }

    @Test
    public void downloadThatQueuesNothingShowsNoNotification() throws Exception {
        startScreen("/a.wav");
        // With storage unmounted, the download entry must not leave a notification behind; the
        // later mounted attempt then caches the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(0, 12);
        host.run();
        assertNull(notification());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(0, 12);
        host.run();
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(base + "/a.wav"));
        assertNull(notification());
        // Already in the cache: nothing is downloaded.
        host.start(cacheIntent("DOWNLOAD", base + "/a.wav"));
        host.run();
        assertNull(notification());
    }

    @Test
    public void cacheServiceByIntentSurvivesRestart() throws Exception {
        startScreen("/a.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String a = base + "/a.wav";
        String b = base + "/b.wav";
        host.start(cacheIntent("DOWNLOAD", a));
        host.run();
        String path = cache.getItemPath(a);
        assertTrue(new File(path).exists());
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(a));

        host.start(cacheIntent("DELETE", a));
        host.run();
        assertFalse(new File(path).exists());
        // A load keeps what changed in memory since the last save.
        host.start(cacheIntent("LOAD_CACHE", null));
        host.run();
        assertFalse(cache.isItemCached(a));
        host.start(cacheIntent("SAVE_CACHE", null));
        host.run();
        assertFalse(AudioCacheLoader.read(app, "audio_cache.dat").isCached(a));

        // Another screen opens its own cache file while b downloads for this one: the updater records it.
        host.start(cacheIntent("DOWNLOAD", b));
        // The switch happens before host.run, so b finishes downloading after the service has
        // moved to other.dat; its DOWNLOADED state must still reach audio_cache.dat.
        cache.switchCurrentFile("other.dat", false);
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheLoader.read(app, "audio_cache.dat").getState(b));
        assertFalse(cache.hasItem(b));

        // Everything is torn down and both registered maps are set to null before a fresh AppHost
        // and screen start, so the checks below see what was saved to disk.
        screen.pause().stop().destroy();
        host.run();
        host.stopAll();
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("other.dat", null);
        host = new AppHost();
        startScreen("/a.wav", "/b.wav");
        cache = host.service(AudioCacheService.class);
        assertTrue(cache.isItemCached(b));
        assertTrue(new File(cache.getItemPath(b)).exists());
        assertFalse(cache.isItemCached(a));
        assertEquals(screen.get().getString(R.string.status_downloaded), status(1));
    }

    @Test
    public void changeMadeWhileASaveIsUnderWayIsSavedLater() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCurrentFile("audio_cache.dat", false);
        host.run();
        String a = base + "/a.wav";
        // Marks a QUEUED, then runs SAVE_CACHE and idles every looper except the main one so the
        // save work can run.
        cache.setItemStatus(a, CacheItem.CacheState.QUEUED);
        host.start(cacheIntent("SAVE_CACHE", null));
        deliverStartedServices();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // The saver has written the file; its SAVED waits on the main looper.
        SystemClock.sleep(1);
        // This change happens after the file was written but before the save's completion on the
        // main looper, and the final file must still hold ERROR.
        cache.setItemStatus(a, CacheItem.CacheState.ERROR);
        host.run();
        host.stopAll();
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.read(app, "audio_cache.dat").getState(a));
    }

    @Test
    public void loadOfAnotherCacheFileCanBeRepeated() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // other.dat is rewritten each round, the second time holding both entries, so a repeated
        // load must pick up b.wav and not stop after the first load.
        for (String name : new String[]{"a.wav", "b.wav"}) {
            map.setFileName(base + "/" + name, name);
            AudioCacheSaver.write(app, "other.dat", map);
            host.start(cacheIntent("LOAD_CACHE", null).putExtra("com.cydaria.songs.lasthits.extra.FILENAME", "other.dat"));
            host.run();
            assertTrue(name, AudioCacheService.getCacheMap("other.dat").contains(base + "/" + name));
        }
    }

    @Test
    public void deleteEndingAfterTheCacheServiceIsGoneIsHarmless() throws Exception {
        startScreen("/a.wav");
        String a = base + "/a.wav";
        host.start(cacheIntent("DOWNLOAD", a));
        host.run();
        File file = new File(host.service(AudioCacheService.class).getItemPath(a));
        assertTrue(file.exists());
        host.start(cacheIntent("DELETE", a));
        // The service is stopped before the DELETE has run; the file must still be removed,
        // without error, once the host runs.
        host.stopAll();
        host.run();
        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncDropsMarkOfFileGoneFromDisk() throws Exception {
        startScreen("/gone.wav", "/kept.wav");
        // Both entries are marked saved in the file, but only kept.wav is written to disk. Loading
        // must clear gone.wav's downloaded flag, so its row shows no status.
        AudioCacheMap map = new AudioCacheMap(null);
        for (String name : new String[]{"gone.wav", "kept.wav"}) {
            map.setFileName(base + "/" + name, name);
            map.setSaved(base + "/" + name, true);
        }
        AudioCacheSaver.write(app, "audio_cache.dat", map);
        File kept = new File(map.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), SONG);
        host.start(cacheIntent("LOAD_CACHE", null));
        host.run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.getItem(base + "/gone.wav").downloaded);
        assertTrue(cache.isItemCached(base + "/kept.wav"));
        assertEquals("", status(0));
        assertEquals(screen.get().getString(R.string.status_downloaded), status(1));
    }

    @Test
    public void screenMergesItsOwnCacheFileIntoTheSharedOne() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFileName(base + "/a.wav", "a.wav");
        own.setSaved(base + "/a.wav", true);
        // The screen's own cache file holds a.wav as saved. After startup, the shared cache must
        // report it cached, and the screen's file must be deleted and recorded as not found.
        AudioCacheSaver.write(app, "Audio523084_cache.dat", own);
        File file = new File(own.getDirectory(), "a.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        startScreen("/a.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isItemCached(base + "/a.wav"));
        assertFalse(app.getFileStreamPath("Audio523084_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio523084_cache.dat"));
    }

    @Test
    public void fileDownloaderSavesToFileOrDirectoryAndSkipsExisting() throws Exception {
        File dir = app.getDir("downloads", 0);
        // The target is a directory, so the file is named after the URL's last segment, a.wav, and
        // the DOWNLOADED broadcast reports that full path.
        host.start(download("/a.wav", dir.getPath(), true));
        host.run();
        File named = new File(dir, "a.wav");
        assertEquals(named.getPath(), lastBroadcast("DOWNLOADED").getStringExtra("com.cydaria.songs.lasthits.extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(named.toPath()));

        File old = new File(dir, "old.wav");
        Files.write(old.toPath(), new byte[]{1});
        broadcasts.clear();
        // With overwrite false and old.wav present, the downloader reports DOWNLOADED without a
        // DOWNLOADING broadcast and leaves the 1-byte file alone; with overwrite true it is
        // replaced.
        host.start(download("/a.wav", old.getPath(), false));
        host.run();
        assertNotNull(lastBroadcast("DOWNLOADED"));
        assertNull(lastBroadcast("DOWNLOADING"));
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(old.toPath()));
        host.start(download("/a.wav", old.getPath(), true));
        host.run();
        assertArrayEquals(SONG, Files.readAllBytes(old.toPath()));
    }

    @Test
    public void fileDownloaderReportsFailingUrlAndRefusedType() throws Exception {
        File dir = app.getDir("downloads", 0);
        // A request with no extras at all names nothing to download.
        for (Intent request : new Intent[]{download("/missing.wav", new File(dir, "x").getPath(), true),
                download("/page.html", new File(dir, "x").getPath(), true), new Intent(app, FileDownloader.class)}) {
            broadcasts.clear();
            host.start(request);
            host.run();
            assertNull(lastBroadcast("DOWNLOADED"));
            assertNotNull(request.toString(), lastBroadcast("ERROR").getStringExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE"));
            assertFalse(new File(dir, "x").exists());
        }
    }

    @Test
    public void fileDownloaderCancelMustNameTheRequestAndNotBeOlder() throws Exception {
        File dir = app.getDir("downloads", 0);
        File file = new File(dir, "big.wav");
        Intent running = download("/big.wav", file.getPath(), true);
        running.putExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", 1000L);
        host.start(running);
        long end = System.currentTimeMillis() + 10000;
        // The loop waits until big has broadcast progress, so it is running and held at the latch
        // before the other requests and cancels arrive.
        while (lastBroadcast("PROGRESS") == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (String path : new String[]{"/a.wav", "/b.wav"}) {
            host.start(download(path, dir.getPath(), true).putExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", 2000L));
        }
        // A cancel takes effect only for a matching URI whose timestamp is not older than the
        // request's. other.wav has no request; big at 999 is older than 1000; a.wav at 1999 is
        // older than 2000. Only b.wav at 2000 and big at 1000 cancel.
        for (Object[] cancel : new Object[][]{{"/other.wav", 0L}, {"/big.wav", 999L}, {"/a.wav", 1999L}, {"/b.wav", 2000L}, {"/big.wav", 1000L}}) {
            Intent intent = new Intent("com.cydaria.songs.lasthits.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            intent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", base + cancel[0]);
            intent.putExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", (Long) cancel[1]);
            host.start(intent);
        }
        release.countDown();
        host.run();
        List<String> cancelled = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".CANCELLED")) {
                cancelled.add(intent.getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI"));
            }
        }
        // The expected order is big then b, even though b's cancel was sent first, while a.wav
        // downloads normally and no error is reported.
        assertEquals(Arrays.asList(base + "/big.wav", base + "/b.wav"), cancelled);
        assertEquals(base + "/a.wav", lastBroadcast("DOWNLOADED").getStringExtra("com.cydaria.songs.lasthits.extra.FROM_URI"));
        assertNull(lastBroadcast("ERROR"));
        assertFalse(file.exists());
        assertFalse(new File(dir, "b.wav").exists());
    }
}
