package com.cydaria.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the app's assets,
 * downloaded tracks from the audio cache, and remote tracks and live streams from their URL. It
 * takes PLAY (with a TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT intents, and broadcasts its
 * state, position, now-playing text, track changes and errors to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.cydaria.songs.lasthits.audio.action.";
    private static final String BROADCAST = "com.cydaria.songs.lasthits.broadcast.";
    private static final String EXTRA = "com.cydaria.songs.lasthits.extra.";
    /** The running service, for the playlist manager's calls from its worker thread. */
    private static volatile WeakReference<AudioService> running;

    /**
     * Errors in a row. After a track's end the service skips failing tracks only while this stays
     * below the playlist's size; the screens set it to 0 when the user starts something.
     */
    public int errorCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean prepared;
    private boolean streaming;
    /** True while the current track was started by the service itself at the end of the previous one. */
    private boolean advancing;
    /** True after a passing loss of audio focus paused playback: it goes on once focus is back. */
    private boolean resumeEnabled;
    /** A PLAY for a playlist this service does not hold waits here until the playlist is loaded. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;
    private PendingIntent pendingLoad;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeEnabled && state == PlaybackState.Paused) {
                    resume();
                }
            } else if (state == PlaybackState.Playing) {
                pause();
                resumeEnabled = change != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /** Called by the playlist manager (on its worker thread) for every playlist it loads. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running == null ? null : running.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it has rebuilt a playlist from its sources. A play that
     * waits for that playlist loads it again: the manager saves the new playlist before it loads.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = running == null ? null : running.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingLoad != null && ObjectUtils.areEqual(service.pendingPlaylistId, playlist.id)) {
                        service.sendPendingLoad();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            resumeEnabled = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                advancing = false;
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                } else {
                    playlist.previous();
                }
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (running != null && running.get() == this) {
            running = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        String title = intent.getStringExtra(EXTRA + "TITLE");
        advancing = false;
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A download's autoplay: the playlist is loaded first, then the track plays.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                pendingLoad = load;
                sendPendingLoad();
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        index = findTrack(playlist, index, title);
        if (index == -1) {
            playlist.next(Playlist.AdvanceSource.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (player != null && playlist.isCurrentIndex(index) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            // The track already playing goes on; a paused one resumes where it stopped.
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    private void sendPendingLoad() {
        try {
            pendingLoad.send();
        } catch (PendingIntent.CanceledException e) {
            pendingLoad = null;
            pendingPlaylistId = null;
        }
    }

    private void playPending(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            int index = findTrack(loaded, pendingIndex, pendingTitle);
            pendingPlaylistId = null;
            pendingLoad = null;
            setPlaylist(loaded);
            errorCount = 0;
            play(index);
        }
    }

    /** The index, or the first track of that title when the index now holds another one. */
    private static int findTrack(Playlist list, int index, String title) {
        if (title != null && title.length() > 0 && (list.getItem(index) == null || !title.equals(list.getItem(index).title))) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return list.isValidIndex(index) ? index : -1;
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        release();
        currentItem = item;
        nowPlayingText = describe(item);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** A downloaded track plays from its cached file, another remote one streams, an asset plays from the assets. */
    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (!item.isAsset() && cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            player.setDataSource(cache.getPath(item.uri));
        } else if (!item.isAsset()) {
            streaming = true;
            player.setDataSource(item.uri);
        } else {
            AssetFileDescriptor descriptor = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        // A pause while preparing leaves the track prepared but paused.
        if (state == PlaybackState.Preparing) {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advancing = true;
        advance();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
    }

    /** Plays the next track as the playlist's modes say at a track's end, or stops. */
    private void advance() {
        AudioItem next = playlist == null ? null : playlist.next(Playlist.AdvanceSource.AUTOMATIC);
        if (next != null) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
            stopSelf();
        }
    }

    private void fail() {
        String name = currentItem == null ? "" : currentItem.title == null || currentItem.title.isEmpty()
                ? currentItem.uri : currentItem.title;
        errorCount++;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, name)));
        // A track the user chose stops on its error; one the service moved on to is skipped.
        if (advancing && playlist != null && errorCount < playlist.size()) {
            advance();
        }
    }

    private void resume() {
        if (prepared) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        resumeEnabled = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The track's title with its artist, album and year in brackets, or its URI when it has no title. */
    static String describe(AudioItem item) {
        if (item.title == null || item.title.isEmpty()) {
            return item.uri == null ? "" : item.uri;
        }
        StringBuilder details = new StringBuilder();
        for (String detail : new String[]{item.artist, item.album, item.year}) {
            if (detail != null && detail.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }
}
