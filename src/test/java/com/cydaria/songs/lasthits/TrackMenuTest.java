/*
 * Drives the track screen's long-press menu under Robolectric and checks what each entry does: the
 * track info dialog, setting a track as ringtone, notification or alarm sound, and sharing. Track
 * tags come from the metadata retriever's shadow, and live stream stats come from local HTTP
 * servers. Each test must call startScreen first. It writes a playlist file when tracks are given,
 * builds the activity and registers a local receiver that collects the ringtone service's result
 * broadcasts. choose then lays out the list, long-presses a row and clicks a menu entry by its
 * text, and the info helpers rely on progress dialog id 3 giving way to info dialog id 2.
 */
package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The track context menu: track info, ringtone / notification / alarm sound, share. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Checked as the permission asked for once write-settings access is granted, and granted
     * directly in the tests that skip the request.
     */
    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Every server that server() started, so stopServers can shut each one after a test, including
     * a test that failed.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * SetRingtoneService result broadcasts in arrival order; setSound expects exactly one, and the
     * refusal test expects none.
     */
    private final List<Intent> ringtoneResults = new ArrayList<>();
    /**
     * Set by startScreen; its app is the context used for files, assets, system services and
     * broadcasts.
     */
    private AppHost host;
    /**
     * Kept so rotate can recreate the activity.
     */
    private ActivityController<Audio523084> controller;
    /**
     * Replaced after each recreate, because recreate builds a new instance and the old reference
     * would point at a destroyed activity.
     */
    private Audio523084 activity;

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** A 127.0.0.1 server answering every path with this status and body; counts the requests. */
    private String server(int status, byte[] body, AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // With an empty body the length passed is 0, which HttpServer treats as a chunked body
            // of unknown length, and closing the exchange ends it with no bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // Returns the base URL without a trailing slash; callers append their own path, which the
        // "/" context still answers.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the screen, on the app's own playlist or on these tracks (uri, title, type triples). */
    private void startScreen(String... tracks) throws IOException {
        host = new AppHost();
        // With no arguments the activity loads the playlist it already has; only explicit tracks
        // replace it with a written file.
        if (tracks.length > 0) {
            // Arguments come in triples, so six strings give two tracks; integer division drops an
            // incomplete trailing triple.
            int n = tracks.length / 3;
            String[] uris = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
            for (int i = 0; i < n; i++) {
                uris[i] = tracks[3 * i];
                titles[i] = tracks[3 * i + 1];
                // Each description comes from the title, e.g. "About Morning", which is what
                // assertInfo expects in the description row.
                descriptions[i] = "About " + titles[i];
                types[i] = tracks[3 * i + 2];
            }
            Playlist playlist = new Playlist.PlaylistBuilder("Audio523084/playlist_962973_833090_523084", null)
                    .withEntries(uris, titles, descriptions, types).build();
            playlist.activityClassName = Audio523084.class.getName();
            // Written before the activity is built so that setup finds these tracks.
            new Playlist.PlaylistLoader(playlist).write(new DataOutputStream(host.app.openFileOutput("Audio523084_playlist.json", 0)));
        }
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio523084.class).setup();
        activity = controller.get();
        // Called after setup, as after every step that leaves work pending, before the test looks
        // at the screen.
        host.run();
        // Both the success and the error action are caught, so a failed set shows up as a wrong
        // action in setSound's check rather than as silence.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter matches only intents whose categories it lists, so the default category is
        // added to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the activity exists, so only broadcasts sent after startScreen are
        // recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneResults.add(intent);
            }
        }, filter);
    }

    /** Long-presses a track row and picks an entry of the context menu that opens. */
    private void choose(int row, int entry) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list has no real window here, so it is measured and laid out by hand at 480 by 800;
        // without this, findViewByPosition finds no child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // performLongClick returns true only when a listener took the press, so a row without a
        // context menu fails here.
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their shown text rather than their position, so reordering
            // the menu keeps these tests valid.
            if (activity.getString(entry).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        // Reached only when no item's text matches the entry string.
        fail("no menu entry " + activity.getString(entry));
    }

    /** The text of a row of the showing track info dialog, null when the row is hidden. */
    private static String row(int id) {
        // A missing view would throw rather than give null; null stands only for a row that exists
        // but is not VISIBLE.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the newest dialog is still showing, so a closed info dialog is never read by
        // mistake.
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * A null argument demands that the row be hidden, not just empty.
     */
    private void assertInfo(String title, String artist, String album, String year, String description) {
        assertEquals(title, row(R.id.title_text));
        assertEquals(artist, row(R.id.artist_text));
        assertEquals(album, row(R.id.album_text));
        assertEquals(year, row(R.id.year_text));
        assertEquals(description, row(R.id.description_text));
    }

    /** Picks Track info: the progress dialog shows until the info dialog replaces it. */
    private void showTrackInfo(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        // Right after choose, the progress dialog is the newest dialog and is registered as id 3.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertSame(progress, shadowOf(activity).getDialogById(3));
        // Lets the fetch finish; after that, id 3 is gone and the info dialog, id 2, is the
        // newest.
        host.run();
        // (Robolectric's removeDialog forgets the dialog without dismissing it.)
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(shadowOf(activity).getDialogById(2), ShadowDialog.getLatestDialog());
    }

    /**
     * Closes the info dialog (Back). Robolectric's showDialog skips onPrepareDialog for a dialog
     * it still holds (Android prepares it on every show), so the dialog is forgotten too.
     */
    private void closeInfo() {
        // cancel acts like Back; removeDialog(2) then drops the dialog so the next showDialog(2)
        // builds it anew for the next track.
        ShadowDialog.getLatestDialog().cancel();
        activity.removeDialog(2);
    }

    /** Rotates the screen. */
    private void rotate() {
        // Destroys the activity and builds another from its saved state, like a rotation; the new
        // instance must be fetched again.
        controller.recreate();
        activity = controller.get();
        host.run();
    }

    @Test
    public void trackInfoOfAssetAndRemoteTracksSurvivesRotation() throws Exception {
        // The server body is empty because only the URL matters here; the song's metadata comes
        // from the retriever's shadow.
        String song = server(200, new byte[0], new AtomicInteger()) + "/song.mp3";
        startScreen("morning.wav", "Morning", "asset", song, "Song", "remote");
        // The asset is a slice of the package file; the retriever's shadow tells slices by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor morning = host.app.getAssets().openFd("morning.wav");
        // Built from the same start offset that openFd reports, so an offset of N gives the key
        // "asset@N".
        DataSource asset = DataSource.toDataSource("asset@" + morning.getStartOffset());
        morning.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Remote tracks are keyed by their URL string, with no transform.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");

        showTrackInfo(0);
        // The tag title replaces the playlist title, the album row is hidden because no album tag
        // was added, and the description still comes from the playlist.
        assertInfo("Sunrise", "The Tones", null, "2024", "About Morning");
        assertNull(row(R.id.shoutcast_text));
        rotate();
        // Android re-creates and prepares the dialogs that were showing; Robolectric's
        // ShadowActivity keeps dialogs outside the Activity's state, so the test shows it again.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertInfo("Sunrise", "The Tones", null, "2024", "About Morning");
        closeInfo();

        // No title tag: the track's own title is shown.
        showTrackInfo(1);
        // Only an album tag exists for the remote song, so the title falls back to "Song" and the
        // artist and year rows are hidden.
        assertInfo("Song", null, "Songs", null, "About Song");
    }

    @Test
    public void assetTrackInfoFetchSurvivesRotation() throws Exception {
        startScreen("morning.wav", "Morning", "asset");
        // The fetch starts but host.run() is not called, so the recreate happens while the fetch
        // is still pending.
        choose(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog before the playlist is loaded again.
        activity.showDialog(3);
        // Running the pending work now must end in the info dialog, which shows only playlist data
        // because no tags were added for this asset.
        host.run();
        assertInfo("Morning", null, null, null, "About Morning");
    }

    @Test
    public void liveStreamInfoIsShownAndABadAnswerIsNotFetchedAgain() throws Exception {
        AtomicInteger goodHits = new AtomicInteger();
        AtomicInteger badHits = new AtomicInteger();
        // The asserts below show how this comma list is read: 12 listeners, 30 peak, 100 max, 9
        // unique and 128 kbps. Everything after the sixth comma, "Band - Tune, live", is kept
        // whole as the song title despite its own comma.
        String good = server(200, "<html><body>12,1,30,100,9,128,Band - Tune, live</body></html>".getBytes("UTF-8"), goodHits);
        String bad = server(404, "no such page".getBytes("UTF-8"), badHits);
        // Both the "/;stream.mp3" and "/stream" paths are answered by each server's "/" context.
        startScreen(good + "/;stream.mp3", "Radio", "live", bad + "/stream", "Other radio", "live");

        showTrackInfo(0);
        // Rows are joined with the platform line separator, so the expected text is built with it
        // too.
        String nl = System.getProperty("line.separator");
        // The title row shows the track title, a blank line, then the stream's current song.
        assertInfo("Radio" + nl + nl + "Band - Tune, live", null, null, null, "About Radio");
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
        // One info dialog made exactly one request.
        assertEquals(1, goodHits.get());
        closeInfo();

        // The 404 is remembered, across a rotation too: the dialog opens without stream info.
        showTrackInfo(1);
        assertInfo("Other radio", null, null, null, "About Other radio");
        assertNull(row(R.id.shoutcast_text));
        closeInfo();
        rotate();
        showTrackInfo(1);
        assertInfo("Other radio", null, null, null, "About Other radio");
        // Two opens on the bad stream, one of them after a rotation, made a single request, so the
        // remembered URL outlived the recreate.
        assertEquals(1, badHits.get());
    }

    @Test
    public void trackInfoErrorPaths() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String junk = server(200, "<html><body>offline</body></html>".getBytes("UTF-8"), hits);
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so the request to it fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String down = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        String broken = junk + "/broken.mp3";
        startScreen(broken, "Broken", "remote", junk + "/stream", "Junk radio", "live", down, "Down radio", "live");
        // The retriever's shadow throws for this source instead of returning tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));

        // An unreadable track still opens the dialog, with the track's own title only.
        showTrackInfo(0);
        assertInfo("Broken", null, null, null, "About Broken");
        closeInfo();
        // A page that is not a 7.html is a bad answer and remembered; no answer at all is not.
        showTrackInfo(1);
        assertNull(row(R.id.shoutcast_text));
        // The junk page answered "offline", so its URL is recorded in lastBadHtmlUrl.
        assertEquals(junk + "/stream", activity.lastBadHtmlUrl);
        closeInfo();
        showTrackInfo(2);
        assertEquals("Down radio", row(R.id.title_text));
        // The refused connection leaves lastBadHtmlUrl on the junk URL, so a failed connect is not
        // remembered and the dialog still shows the title.
        assertEquals(junk + "/stream", activity.lastBadHtmlUrl);
        closeInfo();

        // The progress dialog with no track pending (e.g. lost in a restore) closes with a toast.
        activity.showDialog(3);
        host.run();
        // The progress dialog is removed and a toast explains the failure.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED makes the
        // screen ask, and MODE_ALLOWED lets it go on.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The MediaStore entry of the copy that the default sound of this type now points at. */
    private ContentValues setSound(int type, String flag) {
        // Requires a single result broadcast that is a success and whose uri extra equals the
        // default sound uri, compared as strings.
        assertEquals(1, ringtoneResults.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, ringtoneResults.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(ringtoneResults.get(0).getStringExtra(SetRingtoneService.RINGTONE_URI), String.valueOf(sound));
        ContentValues entry = new ContentValues();
        // Reads the MediaStore row behind that uri; try-with-resources closes the cursor.
        try (Cursor cursor = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(cursor, entry);
        }
        // The copy must be flagged for its sound type and no longer pending, i.e. fully written.
        assertEquals("1", entry.getAsString(flag));
        assertEquals("0", entry.getAsString(MediaStore.MediaColumns.IS_PENDING));
        return entry;
    }

    private static byte[] read(InputStream in) throws IOException {
        // Reads to the end of the stream in 4096-byte chunks and closes the stream, so the asset's
        // bytes can be compared with the copy's file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsAndStorageRequests() throws Exception {
        startScreen();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings start out denied, so the screen first asks and then sends the user to the
        // system page.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the positive button of the support AlertDialog to accept the request.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings page must be started for a result with this request code.
        assertEquals(50, settings.requestCode);
        // The user allows it in the system's page and comes back; then the storage request.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // The storage permission request appears only after the settings result arrives.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_STORAGE}, storage.requestedPermissions);
        // Granted in the shadow before the callback, as the system would have done.
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();

        ContentValues entry = setSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // With no tracks passed, row 0 of the app's own playlist is morning.wav; the copy keeps
        // that file name and sits in the Ringtones directory.
        assertEquals("morning.wav", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, entry.getAsString(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        File copy = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        // The copy's bytes must equal the asset's.
        assertArrayEquals(read(host.app.getAssets().open("morning.wav")), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void setAsAlarmSoundFetchesARemoteTrack() throws Exception {
        // Any bytes will do; the copy must match them exactly.
        byte[] tone = "RIFF....WAVEfmt remote tone".getBytes("UTF-8");
        AtomicInteger hits = new AtomicInteger();
        // The URL path contains an escaped space, and the display name asserted below is the
        // decoded "wake up.wav".
        startScreen(server(200, tone, hits) + "/tones/wake%20up.wav", "Wake up", "remote");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Both grants are given beforehand, so no prompt appears and one run completes the
        // download and the set.
        host.run();

        ContentValues entry = setSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals("wake up.wav", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_ALARMS, entry.getAsString(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
        assertArrayEquals(tone, Files.readAllBytes(new File(entry.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        // The remote track was downloaded exactly once.
        assertEquals(1, hits.get());
    }

    @Test
    public void soundIsRefusedForALiveStreamAndWithoutExternalStorage() throws Exception {
        String radio = server(200, new byte[0], new AtomicInteger()) + "/live";
        startScreen("morning.wav", "Morning", "asset", radio, "Radio", "live");
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(WRITE_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, R.string.audio_context_menu_notification_sound);
        // A live stream is refused with a toast even though every grant is given.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Read-only storage counts as no external storage, so even an asset track is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals("No external storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        // Runs any pending work to show that no set was started later.
        host.run();
        assertTrue(ringtoneResults.isEmpty());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        String song = server(200, new byte[0], new AtomicInteger()) + "/song.mp3";
        startScreen(song, "Song", "remote");
        choose(0, R.string.audio_context_menu_share);
        // Share starts the send intent directly, with no chooser, since its action is ACTION_SEND
        // itself.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is "Listening to", then the title, then the track's URL.
        assertEquals("Listening to Song " + song, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
