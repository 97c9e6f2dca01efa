/*
 * Robolectric tests that drive the Audio523084 screen's buttons, rows, menus and seek bar, then
 * check both the real AudioService and the screen's views. Each test calls startScreen first,
 * which makes a fresh AppHost and builds the activity; after every user action, host.run() lets
 * the service, broadcasts and tasks settle before anything is asserted. Before each test the four
 * assets get fake media info, so the shadow player knows their lengths. Tests with a remote track
 * call writeRemotePlaylist before startScreen, so the screen loads that playlist file; the local
 * server it starts is stopped after the test.
 */
package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;

/** The screen's playback controls with the real AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Index i gets a duration of 61000 + 1000 * i ms: morning 61 s, evening 62 s, bonus1 63 s,
     * bonus2 64 s. The tests' track lengths and elapse times are built on these numbers.
     */
    private static final String[] ASSETS = {"morning.wav", "evening.wav", "bonus1.wav", "bonus2.wav"};
    private AppHost host;
    private Audio523084 activity;
    private ActivityController<Audio523084> screen;
    private HttpServer server;
    private String song;
    private AudioService service;

    @Before
    public void giveTheAssetsMediaInfo() throws IOException {
        // An asset's file descriptor is told apart by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < ASSETS.length; i++) {
            // The second MediaInfo argument is the preparation delay, so these assets are ready at
            // once.
            ShadowMediaPlayer.addMediaInfo(asset(ASSETS[i]), new ShadowMediaPlayer.MediaInfo(61000 + 1000 * i, 0));
        }
    }

    /**
     * Builds the same key that the player's data source gets from the asset's descriptor, so media
     * info or exceptions registered under it reach that asset.
     */
    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /**
     * AppHost must exist before the activity is built, because its constructor clears static state
     * and wires bindService to the real services. The service is read afterwards from the host,
     * which keeps one controller per type, so it is the same instance the screen bound to.
     */
    private void startScreen(Intent intent) {
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio523084.class, intent).setup();
        activity = screen.get();
        host.run();
        service = host.service(AudioService.class);
    }

    /** The screen's playlist file: an asset tone and a remote song at a server of this test. */
    private void writeRemotePlaylist() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to form the song URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Two entries: row 0 is an asset tone and row 1 is the remote song, typed "asset" and
        // "remote" as TrackType.parse reads them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio523084/playlist_962973_833090_523084", null)
                .withEntries(new String[]{"morning.wav", song}, new String[]{"Morning", "Song"}, new String[]{"", ""}, new String[]{"asset", "remote"});
        builder.activityClassName = Audio523084.class.getName();
        // Mode 0 writes the file privately into the app's files directory, which is where the
        // screen reads it when it starts.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio523084_playlist.json", 0))) {
            new Playlist.PlaylistLoader(builder.build()).write(out);
        }
        // The remote song plays from this info as a 90 s track with no preparation delay; a test
        // may register it again to add a delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Measuring and laying out at a fixed 480x800 makes the RecyclerView create its rows.
     * getChildAt counts visible children, which match adapter positions only while the list is
     * scrolled to the top.
     */
    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advancing the main looper's clock fires delayed posts such as track ends and the blink
     * timer; host.run then settles whatever those posts set going.
     */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * The preferences file where the screen stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("com.cydaria.songs.lasthits.AudioActivity", 0);
    }

    /**
     * The screen's own playlist, held by the list adapter; it can differ from the one the service
     * plays.
     */
    private Playlist playlist() {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Drags the seek bar's thumb with the finger from its start to the given share of its width. */
    private void drag(SeekBar bar, float share) {
        // x is the thumb's target inside the padded track. With share 0.5 it is the track's
        // middle, which on Morning's 61000 ms means 30500 ms. The press starts at the track's left
        // edge.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        host.run();
    }

    // Job 1
    @Test
    public void tappingATrackPlaysIt() {
        startScreen(new Intent());
        row(1).performClick();
        host.run();

        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Evening is asset index 1, so its 62000 ms length sets the bar's maximum and shows as
        // 1:02.
        assertEquals(62000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:02", text(R.id.time_total));
    }

    // Job 2
    @Test
    public void playPauseStopPreviousAndNextButtons() {
        startScreen(new Intent());
        // Play with nothing chosen starts the first track.
        click(R.id.play);
        assertEquals("Morning", service.getCurrentItem().title);
        elapse(5000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getCurrentPosition(), 100);
        click(R.id.next);
        assertEquals("Evening", service.getCurrentItem().title);
        // Previous from Evening goes to Morning, and previous again from the first track wraps
        // round to the last one.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Bonus two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    // Job 2: another screen's playlist is playing
    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherPlaylistPlays() {
        startScreen(new Intent());
        // A one-track playlist from elsewhere is handed to the service and played by a start
        // intent, as another screen would do it.
        Playlist other = new Playlist.PlaylistBuilder("Other", null)
                .withEntries(new String[]{"bonus1.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(other);
        host.start(new Intent(service.getPlayAction(), null, activity, AudioService.class).putExtra("com.cydaria.songs.lasthits.extra.TRACK_INDEX", 0));
        host.run();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);

        // The screen's Next and Previous leave both the screen playlist's current index and the
        // service's track unchanged.
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals("Other", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    // Job 3
    @Test
    public void draggingTheSeekBarSeeksAndThePausedTimeBlinks() {
        startScreen(new Intent());
        row(0).performClick();
        host.run();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        drag(bar, 0.5f);

        assertEquals(30500, service.getCurrentPosition(), 100);
        // 30.5 s is shown as 0:30.
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time hides and shows every 500 ms.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // Job 4
    @Test
    public void shuffleAndRepeatModesCycleAreStoredTintTheIconsAndSteerWhatPlays() {
        startScreen(new Intent());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The untinted filter; the shuffle icon is compared with it too, because both icons share
        // the same off state.
        ColorFilter off = repeat.getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertNotEquals(off, repeat.getColorFilter());
        row(1).performClick();
        host.run();
        // 62100 ms passes Evening's 62000 ms end by 100 ms; with ONE_TRACK the same track starts
        // again.
        elapse(62100);
        assertEquals("Evening", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Two more clicks bring the mode back to OFF, so the cycle has three steps.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertEquals(off, repeat.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.next);
        assertEquals(playlist().getItem(playlist().shuffleOrder.get(1)), service.getCurrentItem());
        // The indicator toggles shuffle off again.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertEquals(off, shuffle.getColorFilter());
    }

    // Job 5
    @Test
    public void aTrackEndPlaysTheNextOneAndWithRepeatOffTheLastOneStops() {
        startScreen(new Intent());
        row(2).performClick();
        host.run();
        // Bonus one lasts 63000 ms, so after 63100 ms the next track is playing.
        elapse(63100);
        assertEquals("Bonus two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Bonus two is the last track and lasts 64000 ms; with repeat off, playback stops and the
        // index stays on it.
        elapse(64100);
        assertTrue(service.isStopped());
        assertEquals(3, playlist().getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    // Job 6
    @Test
    public void optionsMenuSharesThePlayingTrackStopsItAndHasNoCurrentTrackToGoTo() throws IOException {
        writeRemotePlaylist();
        startScreen(new Intent());
        // Row 1 of the written playlist is the remote song, which is played by streaming.
        row(1).performClick();
        host.run();
        assertTrue(service.isStreaming());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Song " + song, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
    }

    // Job 7
    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsConnected() {
        // The extra names track 3 (Bonus two); startScreen's host.run covers the binding, so it is
        // already playing when startScreen returns.
        startScreen(new Intent().putExtra("AutoPlayTrack", 3));
        assertTrue(service.isPlaying());
        assertEquals("Bonus two", service.getCurrentItem().title);
        assertEquals("Bonus two", text(R.id.track_title));
    }

    // Job 8
    @Test
    public void aTrackThatFailsWhilePlayingShowsTheErrorMessage() throws IOException {
        // This info replaces Evening's, adding an error at 1000 ms into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(62000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(asset("evening.wav"), broken);
        startScreen(new Intent());
        row(1).performClick();
        host.run();
        // Because the user chose this track, the error stops playback instead of moving on.
        elapse(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Evening", text(R.id.track_title));
    }

    // What the service does with a download's autoplay intent
    @Test
    public void aDownloadsAutoplayLoadsThePlaylistIntoAServiceThatHasNoneAndPlaysTheTrack() throws Exception {
        writeRemotePlaylist();
        // A mounted state lets NetworkPolicy.canDownload allow downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startScreen(new Intent());
        RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(11);
        activity.onContextItemSelected(download);
        // The bound cache service hands the autoplay intent on to the downloader.
        Intent downloadIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PendingIntent autoplay = downloadIntent.getParcelableExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT");
        // The screen goes away, and a second AppHost clears the static state again, so the fresh
        // service starts without a playlist, as in a new process.
        screen.pause().stop().destroy();

        host = new AppHost();
        // Sending the autoplay intent starts AudioService, and the following run delivers it.
        autoplay.send();
        host.run();
        AudioService fresh = host.service(AudioService.class);
        assertTrue(fresh.isPlaying());
        assertEquals(song, fresh.getCurrentItem().uri);
        assertEquals(1, fresh.getPlaylist().getCurrentIndex());
    }

    // Errors: a track the user chose stops (job 8); after a track's end failing ones are skipped, each once
    @Test
    public void afterATrackEndFailingTracksAreSkippedUntilEveryOneHasFailed() throws IOException {
        // Every asset except Morning now throws when set as a data source.
        for (int i = 1; i < ASSETS.length; i++) {
            ShadowMediaPlayer.addException(asset(ASSETS[i]), new IOException("unreadable"));
        }
        startScreen(new Intent());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        row(0).performClick();
        host.run();
        // Morning is registered to throw only after it has started playing, so its own playback is
        // unaffected.
        ShadowMediaPlayer.addException(asset(ASSETS[0]), new IOException("unreadable"));
        // 61100 ms passes Morning's 61000 ms end. Repeat all then tries Evening, Bonus one, Bonus
        // two and Morning in turn; each fails once, which gives four errors, and playback stops on
        // Morning.
        elapse(61100);

        assertTrue(service.isStopped());
        assertEquals(4, service.errorCount);
        assertEquals("Unable to play Morning", text(R.id.track_title));
    }

    // Pausing: while preparing, and on losing audio focus; only a passing loss resumes by itself
    @Test
    public void pausesWhilePreparingAndOnAFocusLossAndResumesOnlyAfterAPassingLoss() throws IOException {
        writeRemotePlaylist();
        // Replaces the song's info with a 2000 ms preparation delay, so the pause lands while the
        // player is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(90000, 2000));
        startScreen(new Intent());
        row(1).performClick();
        host.run();
        click(R.id.pause);
        elapse(2000);
        // Preparation finished during the 2000 ms, yet the pause held.
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // The listener that the service registered with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A passing loss pauses playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a lasting loss, regaining focus leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
