/*
 * Shows one playlist of audio tracks in a list under a player bar, and drives playback by binding
 * to AudioService and sending it intents. AudioCacheService is bound as well; a background
 * CacheSyncTask checks each track's cache entry against the files on disk and against what the
 * player is doing. The playlist is built from resource arrays, or for an expandable playlist it is
 * loaded, expanded and saved by Audio523084_PlaylistManager, which replies with local broadcasts.
 * Services are bound and the four receivers registered in onStart, and all are released in onStop.
 * Track context menus play, download, share, show info, or set a track as a ringtone, notification
 * or alarm sound once permissions allow.
 */
package com.cydaria.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio523084 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackContextMenuListener, TrackListAdapter.OnTrackClickListener
{
    /**
     * Background pass over the playlist that corrects cache entries and reports through its result
     * whether it wrote anything. The owner must be set before execute, since doInBackground reads
     * the owner's playlist, cacheService and audioService from the worker thread. Each pass is a
     * new instance because startCacheSync creates one per call.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheSync just before execute; every read in doInBackground goes through it.
         */
        Audio523084 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to check, so false comes
            // back and onPostExecute leaves the list alone.
            if (playlist != null && owner.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because this pass only checks whether cached
                // files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean networkAvailable = NetworkState.isAvailable();
                // With the player service bound, playback states are synced as well as download
                // flags; the else branch syncs download flags only.
                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    // When the service plays another playlist, nowPlaying becomes
                    // AudioItem.empty() and isThisPlaylist is false, so below every PLAYING or
                    // STREAMING entry of this playlist is set to STOPPED and no playback state is
                    // written.
                    if (isThisPlaylist) {
                        nowPlaying = owner.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    // The size is read once, and isCancelled is checked on each pass so a cancel
                    // from startCacheSync or onStop ends the loop early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying;
                            if (nowPlaying != null && audioItem.uri != null && nowPlaying.uri != null) {
                                // Both URIs go through normalizeUri and are compared ignoring
                                // case, so addresses that differ only in letter case, or in what
                                // normalizeUri changes, still count as the track now playing.
                                isNowPlaying = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));
                            } else {
                                isNowPlaying = false;
                            }
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An entry flagged as downloaded loses the flag when storage is
                                // not mounted or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.isCachedFilePresent(cacheItem.filename))) {
                                        owner.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.filename)) {
                                        owner.cacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is handed to queueDownload again while the
                                // network is up, but only for downloadable tracks that are not
                                // live streams; this does not count as a change.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isNowPlaying)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, chosen by isStreaming, and PAUSED while paused. For
                            // example, a downloaded file that is playing has isStreaming false and
                            // becomes PLAYING.
                            if (isThisPlaylist && isNowPlaying) {
                                CacheItem.CacheState playbackState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, continue
                                    // skips the write, and the entry keeps what the checks above
                                    // gave it.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the download flag rules from the first branch
                    // apply.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.filename)) {
                                        // A flagged entry whose file is still present needs no
                                        // change.
                                        continue;
                                    }
                                    owner.cacheService.setItemSaved(uri, false);
                                } else {
                                    // Entries that are neither flagged nor in state DOWNLOADED are
                                    // left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFilePresent(cacheItem.filename)) {
                                        owner.cacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled pass does no cleanup; its result is dropped, so the list is not redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass finished without a cancel and wrote at least
            // one change.
            if (!isCancelled() && changed && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error. On
     * loaded or expanded it takes the manager's current playlist, applies the shuffle and repeat
     * modes from preferences, and merges it with what the player service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Installs a freshly loaded playlist in the player service and keeps the track that is
         * playing. If the screen's playlist differs field by field from the service's, and the
         * service's playlist is the same playlist as the loaded one (isSameAs), the current item
         * is looked up in the loaded list. Example: the service plays an item that sits at index 2
         * of the loaded list, so index 2 becomes current.
         */
        private void mergeLoaded(Audio523084 owner, Playlist playlist) {
            if (owner.audioService != null && playlist != null) {
                Playlist audioServicePlaylist = owner.audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.checkState();
                    Playlist ownerPlaylist = owner.playlist;
                    boolean isSame = true;
                    // The same instance counts as equal at once; otherwise ten fields are compared
                    // with ObjectUtils.areEqual, and a null screen playlist fails the instanceof
                    // test and counts as different.
                    if (ownerPlaylist != audioServicePlaylist) {
                        if (!(ownerPlaylist instanceof Playlist)) {
                            isSame = false;
                        } else {
                            if (!ObjectUtils.areEqual(audioServicePlaylist.title, ownerPlaylist.title) || !ObjectUtils.areEqual(audioServicePlaylist.id, ownerPlaylist.id)
                                    || !ObjectUtils.areEqual(audioServicePlaylist.activityClassName, ownerPlaylist.activityClassName) || !ObjectUtils.areEqual(audioServicePlaylist.folder, ownerPlaylist.folder)
                                    || !ObjectUtils.areEqual(audioServicePlaylist.playlistMode, ownerPlaylist.playlistMode) || !ObjectUtils.areEqual(audioServicePlaylist.position, ownerPlaylist.position)
                                    || !ObjectUtils.areEqual(audioServicePlaylist.repeatMode, ownerPlaylist.repeatMode) || !ObjectUtils.areEqual(audioServicePlaylist.updateMode, ownerPlaylist.updateMode)
                                    || !ObjectUtils.areEqual(audioServicePlaylist.items, ownerPlaylist.items) || !ObjectUtils.areEqual(audioServicePlaylist.shuffleOrder, ownerPlaylist.shuffleOrder)) {
                                isSame = false;
                            }
                        }
                    }
                    if (!isSame) {
                        // If the service plays some other playlist, the method returns here, and
                        // the service keeps its own playlist because setPlaylist below is skipped.
                        if (!audioServicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int currentIndex = audioServicePlaylist.getCurrentIndex();
                        // The service's index is kept only when it is valid and points at the item
                        // the service is actually playing; otherwise the item is looked for in the
                        // loaded list.
                        if (currentIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(currentIndex), owner.audioService.getCurrentItem())) {
                            AudioItem nowPlaying = owner.audioService.getCurrentItem();
                            // The lookup tries equals first, then a URI match ignoring case; with
                            // no match, or nothing playing, the index stays -1.
                            if (nowPlaying != null) {
                                currentIndex = -1;
                                if (playlist.items != null) {
                                    int size = playlist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (nowPlaying.equals(playlist.items.get(index))) {
                                            currentIndex = index;
                                            break;
                                        }
                                    }
                                }
                                if (currentIndex == -1) {
                                    String uri = nowPlaying.uri;
                                    if (playlist.items != null && uri != null) {
                                        int size = playlist.items.size();
                                        for (int index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                                currentIndex = index;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // isValidIndex rejects -1, so when the track is not found the loaded list
                        // keeps the current index it came with.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The loaded playlist takes the service's playback state whether or not the
                    // fields matched.
                    playlist.state = owner.audioService.getState();
                }
                // Also reached when the service had no playlist at all, so the loaded playlist
                // becomes the service's; errorCount is reset with each new playlist.
                owner.audioService.setPlaylist(playlist);
                owner.audioService.errorCount = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService decides whether the loaded playlist is pushed to the service after the
            // merge.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Since && binds tighter than ||, updateService goes false when no service is
                // bound or the service has a playlist that is not this one. The test reads
                // playlist before the load replaces it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the new playlist is taken, so the
                // user's last choices override the ones stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio523084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // The merge runs before refreshPlaylistView, so the adapter shows the adjusted
                    // current index.
                    mergeLoaded(Audio523084.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged playlist, with its current modes and index, is written back
                    // through the manager.
                    savePlaylist();
                    // updateService can only be true when audioService was non-null at the check
                    // above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused playlist starts blinking its time again; the running flag keeps a
                    // second task from being posted.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        if (!blinker.running) {
                            blinker.handler.postDelayed(blinker.task, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no playlist to hand over, expandPlaylist asks it to build
                // one from the resource arrays.
                expandPlaylist();
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but with no save here, since the expand request
                // already asks for one, and no playback refresh. The refresh spinner stops whether
                // or not a playlist came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio523084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergeLoaded(Audio523084.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only ERROR_EXPANDING acts, by stopping the spinner; load and save errors are
                // ignored. valueOf throws for a status string that names no constant.
                if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistManagerStatus.valueOf(status)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state, so they follow every change of it. A loaded
            // cache file is checked against the files on disk.
            RecyclerView.Adapter adapter = trackList == null ? null : trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // A freshly loaded cache file starts a new sync pass, which cancels any pass still
            // running.
            if ("com.cydaria.songs.lasthits.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Updates the player bar from the player service's broadcasts, but only while the service
     * plays this screen's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.cydaria.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.cydaria.songs.lasthits.extra.STATE");
                    intent.getIntExtra("com.cydaria.songs.lasthits.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the bar to the start, shows the play button, stops
                        // blinking and blanks any title other than no_track.
                        case Stopped:
                            if (seekBar == null) {
                                // seekBar is set to null in onStop, so it is looked up again here.
                                seekBar = (SeekBar) Audio523084.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and starts the blink of the current time if
                        // it is not running already.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                if (!blinker.running) {
                                    blinker.handler.postDelayed(blinker.task, blinker.interval);
                                    blinker.running = true;
                                    break;
                                }
                            }
                            break;
                        // Preparing shows the now-playing text and the pause button and resets the
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn, so each row shows the new
                    // state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.cydaria.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.cydaria.songs.lasthits.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.cydaria.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.cydaria.songs.lasthits.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows no_track. While the service is stopped and the
                    // title shows a real track, the new text is replaced with "", so the title
                    // stays blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.cydaria.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A service error message is shown in the title line.
                    if ("com.cydaria.songs.lasthits.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.cydaria.songs.lasthits.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither action changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cydaria.songs.lasthits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Position of this class in activity_000_classes, found in onCreate, and -1 when not listed;
     * it picks the title used in the fallback share text.
     */
    int activityIndex;
    /**
     * Set in onServiceConnected and cleared in onDestroy; the methods that use it test it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True once the cache binding is accepted or connected; false after unbind or disconnect, so
     * onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheListener cacheSession;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created in the constructor; metadata callbacks post their dialog work through it.
     */
    private final Handler handler;
    private View trackInfoView;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is kept in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true for an expandable playlist.
     */
    private boolean needRefresh;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1. It
     * survives the trip to the system settings screen and the permission dialog.
     */
    private int pendingSoundType;
    /**
     * Track index waiting with pendingSoundType, or -1.
     */
    private int pendingTrackIndex;
    private boolean ringtoneMenuEnabled;
    /**
     * The playlist shown; when the service plays the same playlist, the service's instance takes
     * its place so both share one position and state.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean shareVisible;
    /**
     * When true, the first connection or playlist refresh plays track 0; onCreate sets it to
     * false.
     */
    private boolean pendingFirstPlay;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when there is none; it is used once and
     * then reset.
     */
    private int autoPlayTrack;
    /**
     * True while the info dialog (id 2) is open; it is kept in the saved state so the dialog is
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose info fetch reported code -3 or -1; isNewHtml skips fetching from it
     * again.
     */
    volatile String lastBadHtmlUrl;
    /**
     * Scroll offset of the info dialog, read from the live view when the state is saved and
     * restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running metadata or stream info task; the progress dialog's cancel and onDestroy cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Track whose info is being fetched, kept in the saved state under GettingTrackInfo.
     */
    AudioItem pendingItem;
    private boolean playlistExpandable;
    /**
     * Tint for shuffle and repeat when they are off: a dimmed form of onColor from the toolbar
     * theme.
     */
    private int offColor;
    /**
     * Last text passed to setTrackTitle, checked against no_track to tell whether a real title is
     * showing; kept in the saved state.
     */
    private String statusText;
    private TextView currentTimeView;
    /**
     * Tint for the active controls and the time and title texts, from the toolbar theme or the
     * toolbar swatch.
     */
    private int onColor;
    private int toolbarColor;
    protected RecyclerView trackList;
    private TextView trackTitleView;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Set when a configuration change retains state, cleared in onPause.
     */
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * True from bindService until unbind, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    private boolean notificationMenuEnabled;
    private MenuItem refreshMenuItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Display rotation at creation, -1 until read.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * Sets the defaults and creates the service connections and the timer callbacks, so they exist
     * before onStart binds.
     */
    public Audio523084() {
        this.activityIndex = -1;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareVisible = true;
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.offColor = -536870913;
        this.onColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect the service comes out of LocalBinder's reference, the bar is refreshed, and
        // the playlists are reconciled: an empty service gets this playlist, a service playing the
        // same playlist lends its instance, and any other playlist in the service is left alone.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((LocalBinder) iBinder).service.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                    if (!blinker.running) {
                        blinker.handler.postDelayed(blinker.task, blinker.interval);
                        blinker.running = true;
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, gets this screen's playlist
                    // with resume turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance is adopted, here and in the adapter, so changes
                        // made by the service show in the list.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An auto-play track from the intent wins over first-play; both are cleared,
                    // so a later reconnect does not play again. When the playlist is not loaded
                    // yet, refreshPlaylistView does this later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingFirstPlay = false;
                    } else if (pendingFirstPlay) {
                        playTrack(0);
                        pendingFirstPlay = false;
                    }
                }
                // The icons are drawn from the modes in preferences once the service is there.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag drops; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // On connect the cache service is moved to audio_cache.dat. If another named file is
        // loaded, its map is first registered and saved under that name; then, unless
        // Audio523084_cache.dat was recorded as not found or is already current, AudioCacheLoader
        // is asked to merge that file with MERGE_AND_DELETE set.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) iBinder).service.get();
                cacheBound = true;
                if (cacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFilename, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.switchCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchCurrentFile("audio_cache.dat", false);
                }
                if (!AudioCacheService.wasNotFound(cacheService, "Audio523084_cache.dat") && !"Audio523084_cache.dat".equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.cydaria.songs.lasthits.extra.FILENAME", "Audio523084_cache.dat");
                    intent.putExtra("com.cydaria.songs.lasthits.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
                // The sync pass starts after the file switch, so it reads the cache file now in
                // use.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // The session is dropped with the connection; cacheService keeps its reference.
                cacheSession = null;
            }
        };
        // Makes the current time blink while playback is paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The blinker alternates the current time between VISIBLE and INVISIBLE.
                // INVISIBLE keeps the view's space, so the controls do not shift while blinking.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position once a second and posts itself again only while isPlaying, so
        // polling ends on pause or stop until refreshPlaybackUi starts it again. A position of -1
        // shows 0:00, and the -1 passed to setProgress is clamped by ProgressBar to its minimum.
        // If onStop has cleared seekBar, the loop ends.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Returns "audio_event": the fixed word Audio in lower case plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the player bar buttons by view id. Prev and next go through the service when it
     * plays this playlist; otherwise they only move this playlist's position and redraw the rows.
     * Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service even when the service held another,
                    // then asks for the current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cydaria.songs.lasthits.extra.TRACK_INDEX", playlist == null?0:playlist.getCurrentIndex());
                    intent.putExtra("com.cydaria.songs.lasthits.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // While the service plays another playlist, prev only moves the
                            // highlighted position here; nothing starts playing.
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceSource.MANUAL);
                                        RecyclerView.Adapter adapter = trackList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the
                                // new state.
                                if (id == R.id.indicator_shuffle) {
                                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        switch (getRepeatMode()) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current, then sends PLAY only when the adapter's playlist has an item there
     * and the service is known; the service first receives this playlist with errors reset and
     * resume off.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = adapter == null ? null : (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cydaria.songs.lasthits.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the now-playing text,
            // because it writes the title only when the view is null or no track is shown.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                // serviceBound can be false with audioService still set, after
                // onServiceDisconnected.
                bindRequested = true;
                // If not yet bound, the play intent is also used to bind with BIND_AUTO_CREATE.
                // The UI refresh then happens in onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                addPlaybackAndCacheMenuItems(contextMenu, trackIndex, audioItem);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** The playback and download entries of a track's menu, each offered where its handler acts. */
    private void addPlaybackAndCacheMenuItems(ContextMenu contextMenu, int trackIndex, AudioItem audioItem) {
        // isCurrent needs this playlist to be the service's and the track to be its current one;
        // other tracks are never playing or paused here, so they get a plain Play.
        boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
        boolean playing = isCurrent && audioService.isPlaying();
        boolean paused = isCurrent && audioService.isPaused();
        // Without a cache service CacheItem.empty() stands in, so the progress and state checks
        // below still work.
        CacheItem cacheItem = cacheService == null ? CacheItem.empty() : cacheService.getItem(audioItem.uri);
        boolean cached = cacheService != null && cacheService.isItemCached(audioItem.uri);
        if (audioService != null) {
            if (paused) {
                contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
            } else if (!playing) {
                contextMenu.add(14, trackIndex, 0, R.string.play);
            }
            if (playing) {
                contextMenu.add(16, trackIndex, 0, R.string.pause);
            }
            if (playing || paused) {
                contextMenu.add(17, trackIndex, 0, R.string.stop);
            }
            // Play from start is also offered for a track that is not playing but has saved
            // progress above 0.
            if (playing || paused || cacheItem.progress > 0) {
                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_play_from_start);
            }
        }
        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
            // A queued or downloading track offers only Cancel; a track not yet cached offers
            // Download and play or Download; a cached one offers neither and gets Delete below.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cached) {
                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
        }
        // Delete is offered for any cached track, live streams and tracks that are not
        // downloadable included.
        if (cached) {
            contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the system write settings screen; if writing is now allowed, the
     * pending request goes on to the storage permission, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingSoundType == -1 || pendingTrackIndex == -1)) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id the action. Groups 1 to 3 first need write
     * settings access, then the storage permission. Each handled group returns true, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemId);
                            break;
                        } else {
                            requestSoundPermission(1, itemId);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                            break;
                        } else {
                            requestSoundPermission(2, itemId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                            break;
                        } else {
                            requestSoundPermission(3, itemId);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // The share text is the track's listening_to text, or when that is empty,
                        // listening_to with this screen's title.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(menuItem);
                // Info only records the item and shows progress dialog 3; onPrepareDialog starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play builds a PLAY intent for this track, with the playlist id,
                // manager prefix, title and a PendingIntent that reloads the playlist file, and
                // hands the download a PendingIntent wrapping it, to fire when the download is
                // done.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from UniqueIds.next(),
                            // so an earlier one with an equal intent is not reused.
                            int requestCode = UniqueIds.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.cydaria.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cydaria.songs.lasthits.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.cydaria.songs.lasthits.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.cydaria.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.cydaria.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio523084_PlaylistManager.getKeyPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.cydaria.songs.lasthits.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio523084_PlaylistManager.createLoadIntent(this, "Audio523084_playlist.json");
                            playIntent.putExtra("com.cydaria.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            } else if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.cydaria.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Plain download: queued on the bound service, or sent as a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.cydaria.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cydaria.songs.lasthits.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel acts only when the current cache map shows the URI as QUEUED or
                    // DOWNLOADING, and sends FileDownloader a CANCEL with the URI, the time and
                    // the cache file name.
                    if (!(playlist == null || cacheService == null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (!(cacheService.currentMap == null || uri == null || uri.length() <= 0)) {
                                CacheItem.CacheState state = cacheService.currentMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.cydaria.songs.lasthits.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.cydaria.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.cydaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Play and Resume both go through playTrack, which sends PLAY for the index.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and Stop act only on the track the service is playing from this
                        // playlist; errorCount and resume are reset first.
                        boolean isCurrent = playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Play from start returns true at once. The current track seeks to 0 and its saved
                // progress goes to 0; any other track only has its saved progress cleared, which
                // needs the cache service.
                case 18:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    // The rows are redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.cydaria.songs.lasthits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cydaria.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
            }
            // Reached for every handled group, including those that did nothing because a check
            // failed.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the player controls into the stub, wires the buttons, sets up the list, finds
     * activityIndex, restores saved state and reads AutoPlayTrack. Then it either waits for a
     * manager that is already busy, asks the manager to load a saved expandable playlist, or
     * builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio523084_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the stub's own id from replacing the layout's
            // ids.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so no empty space remains.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // The full class name is compared with the package name plus "." plus each entry; for
        // example, with package com.cydaria.songs.lasthits, the entry Audio523084 matches this
        // class.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            this.activityIndex = -1;
            for (int i = 0; i < classNames.length; i++) {
                String className = classNames[i];
                if (name.equals(packagePrefix + className)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtmlUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A track info fetch or dialog is being restored when an item was pending or the
            // dialog was open.
            restoringTrackInfo = this.pendingItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingFirstPlay = false;
        // While the manager is already loading, no second request is sent; its broadcast arrives
        // later. A fresh start takes both flags from Playlist.isExpandable, and a restore keeps
        // the saved ones.
        if (Audio523084_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion still running shows the refresh spinner again.
            if (Audio523084_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                // A normal start accepts a saved playlist up to a day old. While track info is open
                // or being restored, 0 is passed instead.
                boolean useMaxAge = !(this.showingTrackInfo || restoringTrackInfo);
                this.needRefresh = true;
                loadPlaylist(useMaxAge ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built from the resource arrays at once,
                // with the modes from preferences; expandPlaylist uses the same id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio523084/playlist_962973_833090_523084";
                playlistBuilder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.withEntries(resources.getStringArray(R.array.Audio523084_track_files), resources.getStringArray(R.array.Audio523084_track_titles), resources.getStringArray(R.array.Audio523084_track_descriptions), resources.getStringArray(R.array.Audio523084_track_types));
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.playlistMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // A null display leaves displayRotation at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog; OK and cancel both clear showingTrackInfo. Dialog 3
        // is the indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share shows as a toolbar icon, or is taken out of the menu.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; keeping a reference lets start and
        // stop animate it, and a deferred spinner starts here.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // With the item removed, the reference is null and the spinner calls only record
            // state.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled; the service reference is dropped here, and the
        // unbind was done in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handled decides whether the superclass also sees the item; the shuffle items change the
        // mode yet leave it false.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the playlist is rebuilt
                // from resources.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one the item goes to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // A prepared service gives its now-playing text, unless it is empty or no_track,
                // plus the URI for a remote item; otherwise the playlist's current item is
                // described. An empty result falls back to listening_to with this screen's title.
                String text = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        text = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (!(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and playback state go to preferences on each pause.
        savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 fills each info section and hides its heading, line and text when the value is
     * empty. Dialog 3 starts the fetch for pendingItem and hands the result to the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // With no description the method returns here, so the scroll offset is not
                        // restored.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // post defers the scroll until after the pending layout pass, so the saved
                        // offset has content to reach.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Final copy of the item for the callbacks, since pendingItem is cleared before they
            // run.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // For a live stream the info is fetched only if the URI differs from
                    // lastBadHtmlUrl. Otherwise the dialog opens with empty stream info.
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // A failed fetch still hands over ShoutcastInfo.empty(), so the dialog opens.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info) {
                                onTrackInfoReady(audioItem, info);
                            }

                            @Override
                            public final void onStreamResult(String url, int code) {
                                // Only codes -3 and -1 (a bad answer) record the URL. Any other code
                                // leaves lastBadHtmlUrl unchanged.
                                if (code != -3 && code != -1) return;
                                lastBadHtmlUrl = url;
                            }
                        });
                        // Kept so the progress dialog's cancel can stop the task.
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    } else {
                        onTrackInfoReady(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For other tracks, metadata comes from the asset's file descriptor or from
                    // the URL, and the result is posted through handler so the dialog calls run on
                    // the handler's thread.
                    this.pendingItem = audioItem;
                    UrlMetadataCallback metadataCallback = new UrlMetadataCallback() {
                        @Override
                        public void onMetadataReady(final String title, final String artist, final String album, final String year) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                        // An empty metadata title falls back to the item's title;
                                        // the stream section is emptied, so it stays hidden.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the dialog still opens, showing the item's own title and
                            // description.
                            onTrackInfoReady(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    // Asset paths are resolved under the playlist folder when it has one; for
                    // example, folder "music" and file "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                        this.pendingTask = assetMetadataTask;
                        try {
                            String path = audioItem.uri;
                            // A screen restored during the fetch has no playlist yet; its
                            // playlists keep their tracks at the assets root.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetMetadataTask.execute(getAssets().openFd(path));
                            // return keeps the URL task below from also starting.
                            return;
                        } catch (IOException e) {
                            // If openFd fails, the pending state is cleared and the dialog falls
                            // back to the item's info, posted to run after this call.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoReady(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    }
                    UrlMetadataTask urlMetadataTask = new UrlMetadataTask(metadataCallback);
                    this.pendingTask = urlMetadataTask;
                    urlMetadataTask.execute(audioItem.uri);
                }
            } else if (this.handler != null) {
                // With nothing pending, for example after a restore that lost the item, the
                // progress dialog is removed with a long toast.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio523084.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu item matching the saved shuffle mode is checked.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default if the switch matches no mode.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group. Groups 1 and 2 map to the same sound types, and
        // group 3 maps to TYPE_ALARM. The pending fields are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // Only the first result is read, since each request asks for a single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart an expandable playlist is refreshed: an EXPANDED status expands again,
        // SAVED reloads the file if it is at most a day old, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdBanner.reset();
            PlaylistManagerStatus status = Audio523084_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is retained across the configuration change; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is parcelled only while a fetch runs.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtmlUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise the last
        // stored offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type from preferences is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a pending connection from being bound twice; START with player type
        // 0 creates the service if needed.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cydaria.songs.lasthits.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cydaria.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes the result of bindService, so a refused bind is retried on the next
            // start.
            this.cacheBound = bindService(new Intent("com.cydaria.songs.lasthits.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when not registered yet, and all four go through the
        // local broadcast manager.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydaria.songs.lasthits.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cydaria.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cydaria.songs.lasthits.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cydaria.songs.lasthits.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cydaria.songs.lasthits.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cydaria.songs.lasthits.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydaria.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.cydaria.songs.lasthits.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // The bar is drawn from whatever the service reports, or reset when the service is not
        // bound yet.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy with it.
        if (this.playlistExpandable && !Audio523084_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // A running sync pass is cancelled, so it cannot write after the cache is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and looked up again later; a null title view makes
        // refreshPlaybackUi write the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the bar keeps its background; the text color is applied
        // either way.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Works out onColor, from the theme's text color when color is -1, and offColor as its dimmed
     * form, then tints the controls. Shuffle and repeat start with offColor until their update
     * methods run.
     */
    private void applyColorTheme(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.onColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeResId));
            }
        } else {
            this.onColor = color;
        }
        // offColor starts equal to onColor, so it has a value when the theme attribute is missing.
        this.offColor = this.onColor;
        themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.offColor = ThemeAttributes.getDimmedColor(ThemeAttributes.obtainTheme(this, themeResId), this.onColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime grant for writing system settings, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen per
        // isSameAs.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True when the argument is non-null and differs from lastBadHtmlUrl.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtmlUrl);
    }

    /** Runs a cache sync pass in place of one still running, and shows the cache in the rows. */
    private void startCacheSync() {
        // The adapter gets the current cacheService, which may be null.
        TrackListAdapter adapter = this.trackList == null ? null : (TrackListAdapter) this.trackList.getAdapter();
        if (adapter != null) {
            adapter.cacheService = this.cacheService;
        }
        if (this.cacheSyncTask != null) {
            // The old pass is cancelled, and a new task is made because an AsyncTask runs only
            // once.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.owner = this;
        this.cacheSyncTask.execute();
    }

    private boolean isCachedFilePresent(String filename) {
        // A null or empty filename counts as absent; otherwise the path from getCachedFilePath
        // must exist on disk.
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getCachedFilePath(filename)).exists();
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        // Without the menu item the request is recorded, so onCreateOptionsMenu starts the spinner
        // later; for example, an expand started in onCreate leaves refreshSpinning true.
        this.refreshSpinning = this.refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // -1 (no fully visible row) is saved as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The playlist's state name and current index are saved with the scroll
                        // position; commit writes synchronously.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis limits how old a saved file may be; onCreate passes a day, or 0 while track
        // info is open.
        Intent intent = new Intent("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.LOAD", null, this, Audio523084_PlaylistManager.class);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio523084_playlist.json");
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.SAVE", null, this, Audio523084_PlaylistManager.class);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio523084_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before the SAVE request is sent.
        Audio523084_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            // The view is made visible again, so a blink does not leave the time hidden.
            this.blinker.handler.removeCallbacks(this.blinker.task);
            this.blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves OK and Cancel; callers tell them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback);
        builder.setNegativeButton(android.R.string.cancel, callback);
        builder.setOnCancelListener(cancelCallback).create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates or updates the adapter, starts a sync pass, scrolls to the saved list position, then
     * handles auto-play: the wanted track plays when the service is stopped, or paused on a
     * different playlist. Example: autoPlayTrack 3 with the service stopped plays track 3 and
     * resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            startCacheSync();
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            boolean isSame;
            // Without a playlist or service, auto-play waits for onServiceConnected.
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            if (this.autoPlayTrack >= 0) {
                isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(this.autoPlayTrack);
                }
                // The auto-play track is used up even if the service was busy and nothing played.
                this.autoPlayTrack = -1;
            } else if (this.pendingFirstPlay) {
                isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.pendingFirstPlay = false;
        }
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while this playlist is playing. Otherwise play shows, and GONE hides
        // the other button.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again, since onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int position;
            // While the service plays this playlist, the bar is enabled; once prepared, its
            // maximum becomes the track duration and time, title and polling start. A duration of
            // -1 shows a total of 0:00.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no real title is showing, so a message set
                    // meanwhile stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // The progress polling runs only while playing; its runnable posts itself
                        // again.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the updater's own setProgress calls, so only drags
                        // seek; a drag while another playlist plays moves only the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            // With no service, or another playlist playing, the bar is disabled, the times and
            // title reset, blinking stops and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so later checks and the saved
        // state still see it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queuing
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Needs mounted storage, a valid index and an item that is not a live stream; a ringtone
        // also needs telephony. The item, the playlist folder and the sound type then go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // getSoundTypeLabel accepts only the three RingtoneManager types that
                        // callers pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.cydaria.songs.lasthits.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.cydaria.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.cydaria.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // Publishes an empty playlist shell with the fixed id and the current modes as the
        // manager's current playlist, then sends the resource array ids and file name with
        // SAVE_AFTER_EXPANDING set; the spinner runs until PLAYLIST_EXPANDED or an expand error.
        Intent intent = new Intent("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio523084_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio523084/playlist_962973_833090_523084";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio523084_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523084_track_files);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523084_track_titles);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523084_track_descriptions);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523084_track_types);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio523084_playlist.json");
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void requestSoundPermission(int type, int trackIndex) {
        // The menu group doubles as the permission request code, so onRequestPermissionsResult
        // maps it back to a sound type. With permission already granted the sound is set at once
        // and the pending values cleared.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingSoundType = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio523084.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            return;
                        default:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Opens the system write settings screen for this package with request code 50;
        // onActivityResult resumes the pending request or clears it.
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cydaria.songs.lasthits"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private String getSoundTypeLabel(int type) {
        // Maps a RingtoneManager type to its label text.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three types have labels. Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL. If no
     * preferences or no mode come back, it falls back to the playlist's mode, then the service's,
     * then SEQUENTIAL. valueOf throws for a stored name that matches no constant.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else
            {
                if (audioService == null)
                {
                    return Playlist.PlaylistMode.SEQUENTIAL;
                }
                shuffleMode = audioService.getPlaylistMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService == null)
                {
                    return Playlist.RepeatMode.OFF;
                }
                repeatMode = audioService.getRepeatMode();
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs()
    {
        // A fixed file name, separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.cydaria.songs.lasthits.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on this playlist and reshuffles it, then on the service's playlist. With
     * SHUFFLE, the service copies this playlist's order when the sizes match, so both play the
     * same order; for example, orders of 10 with 10 service items are copied, while 12 service
     * items make the service shuffle on its own. The icon, preferences and optional toast follow.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        boolean hasValidPlaylist;
        if (this.playlist != null) {
            this.playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // An empty or missing item list in the service also accepts the copy.
                hasValidPlaylist = this.playlist != null && this.playlist.shuffleOrder != null && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == audioServicePlaylist.items.size());
                if (hasValidPlaylist) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode before this playlist, then the icon, preferences and optional
        // toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch: progress is removed, the
     * fields filled, the scroll reset and the info dialog shown.
     */
    private void onTrackInfoReady(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Empty info is detected by identity with ShoutcastInfo.empty(). A stream title is put
        // under the item title after two line separators; for example, item "Radio" and stream
        // "Song" give Radio, a blank line, then Song.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : audioItem.title;
            // Five lines: online or offline by status, current and unique listeners, peak, maximum
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied, so their sections hide in the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    private String buildNowPlayingText(AudioItem trackInfo) {
        String text = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                // Details go in parentheses after the title in the order artist, album, year,
                // comma separated: title "Song" with artist "A" and album "B" gives "Song (A, B)",
                // and with album "B" alone gives "Song (B)".
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item adds its URI after a space.
                if (trackInfo.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackInfo.uri;
                }
                text = title;
            } else if (!(trackInfo.uri == null || trackInfo.uri.length() <= 0)) {
                text = trackInfo.uri;
            }
        }
        // The result is wrapped in the listening_to string; an empty text gives "", so that the
        // callers fall back to their own text.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and uses onColor; SEQUENTIAL and any other mode
            // reset the shuffle drawable and use offColor.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.offColor;
                    break;
                case SHUFFLE:
                    color = this.onColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and ALL_TRACKS share the repeat drawable and differ only in tint, off against
            // on; ONE_TRACK uses the repeat-one drawable in onColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

}
