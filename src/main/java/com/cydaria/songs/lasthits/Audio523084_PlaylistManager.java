/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, chosen by the intent action. setStatus keeps progress in a field and also writes it
 * to shared preferences, so the static readStatus, isLoading and isBusy can read it from any
 * context. Results go out as local broadcasts carrying filename, status or playlist id extras. A
 * static field holds the last loaded or expanded playlist, and EXPAND and SAVE work on whatever it
 * holds. A CANCEL intent is acted on in onStartCommand, before queuing, by flagging the service,
 * the active loader and the active builder.
 */
package com.cydaria.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523084_PlaylistManager extends IntentService {
    //-----------------------------------------------------------------------
    // Private properties
    //-----------------------------------------------------------------------

    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent replaces and reads them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, nothing in this class clears it, so later LOAD and EXPAND
     * intents handled by this instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Being static, it outlives the service instance, which an IntentService stops once its queue
     * is empty. getCurrentPlaylist and setCurrentPlaylist give other classes access to it.
     */
    private static Playlist currentPlaylist;
    /**
     * This is assigned in onCreate, and every broadcast needs it set first.
     */
    private LocalBroadcastManager broadcastManager;

    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------

    public Audio523084_PlaylistManager() {
        super("Audio523084_PlaylistManager");
    }

    //-----------------------------------------------------------------------
    // Intent Creators
    //-----------------------------------------------------------------------

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.LOAD", null, ctx, Audio523084_PlaylistManager.class);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
        // handler default of one day would apply.
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------

    private void savePlaylist(Playlist source, String filename) {
        // Null or empty input fails at once with ERROR_SAVING, and the error broadcast carries
        // whatever filename was given.
        if (source == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // The loader wraps the source playlist and sits in the shared field where onStartCommand
        // can mark it cancelled. onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(source);
        if (playlistLoader == null) {
            return;
        }

        try {
            DataOutputStream newFile = null;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            try {
                // With MODE_PRIVATE, openFileOutput replaces any existing private file of the same
                // name.
                newFile = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistLoader.write(newFile);
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
            } catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                // The exception is rethrown after the state is marked FAILED, so the outer catch
                // reports ERROR_SAVING.
                throw e;
            } finally {
                // If flushing or closing fails, that IOException reaches the outer catch. The save
                // is then reported as ERROR_SAVING even when the write itself succeeded. The file
                // is closed even when flushing fails.
                if (newFile != null) {
                    try {
                        newFile.flush();
                    } finally {
                        newFile.close();
                    }
                }
            }
            // This runs only after the write, the flush and the close all succeed.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is reached only through a caught IOException.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The result stays null unless the file is read and fresh. A stale file sets STALE, a missing
     * file sets NOT_FOUND and any other read error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // This holds the current time, not the file's, and is taken before the read, so age is
            // measured from the start of loading.
            long lastModified = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isFinished() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                return null;
            } else {
                long age = lastModified - playlistLoader.lastModified;
                // With a max age of one day, a file two days old is STALE and null is returned. A
                // negative age, meaning a timestamp in the future, also counts as stale. A max age
                // of 0 or less skips the check.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistManagerStatus.STALE);
                } else {
                    result = new Playlist(playlistLoader, this);
                    setStatus(PlaylistManagerStatus.FRESH);

                    if (result != null) {
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The field and the preferences entry are kept in step. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.cydaria.songs.lasthits.Audio523084.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------
    // Getters / Setters
    //-----------------------------------------------------------------------
    public static String getKeyPrefix() {
        return "com.cydaria.songs.lasthits.Audio523084.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newList) {
        currentPlaylist = newList;
    }

    /**
     * UNKNOWN is returned when no status was ever stored. A stored name that is not a
     * PlaylistManagerStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.cydaria.songs.lasthits.Audio523084.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
            result = PlaylistManagerStatus.valueOf(name);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus currentStatus;
        currentStatus = readStatus(context);
        return currentStatus == PlaylistManagerStatus.LOADING ||
               currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Busy covers SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistManagerStatus currentStatus;
        currentStatus = readStatus(context);
        return currentStatus == PlaylistManagerStatus.SAVING ||
                currentStatus == PlaylistManagerStatus.EXPANDING;
    }

    //-----------------------------------------------------------------------
    // Callbacks & Overridden Methods
    //-----------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect during a long LOAD or EXPAND instead of waiting behind it on the worker thread.
        if (intent != null && "com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, and only PENDING or RUNNING work is
        // changed.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.kind == Playlist.PlaylistBuilder.BuilderKind.PENDING || playlistExpander.kind == Playlist.PlaylistBuilder.BuilderKind.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename check, so even an invalid request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is one day, while createLoadIntent always
                // sends 0.
                long maxAgeMillis = intent.getLongExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // This is checked after the load returns, because a CANCEL can arrive on the main
                // thread while it runs. A cancel wins even over a playlist that did load.
                if (cancelled || (playlistLoader != null && playlistLoader.isFinished()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result is broadcast with whatever status loadPlaylist left, such as STALE
                // or NOT_FOUND, so receivers can tell the reasons apart.
                if (playlist == null) {
                    final Intent intentComplete = new Intent();
                    intentComplete.setAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                    intentComplete.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
                    intentComplete.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentComplete);
                } else {
                    if (playlist != null) {
                        final Intent intentComplete;
                        intentComplete = new Intent();
                        intentComplete.setAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced before the broadcast, so
                        // receivers can fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intentComplete.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                        intentComplete.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentComplete);
                    }
                }
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // EXPAND works on the static current playlist, and with none set it fails with
                // ERROR_EXPANDING and neither a filename nor an id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String savedId = source.id;
                    filesResId = intent.getIntExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both a filename that is not empty and the flag
                    // set to true.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the shared field before building, so a
                                // CANCEL or onDestroy can reach it while it builds.
                                playlistExpander = new Playlist.PlaylistBuilder(source.id, source.tag);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    if (playlistExpander != null) {
                                        // The builder starts from the source's title, urls,
                                        // descriptions and types before withEntries receives the
                                        // four resource arrays.
                                        playlistExpander.title = source.title;
                                        playlistExpander.urls = source.urls;
                                        playlistExpander.descriptions = source.descriptions;
                                        playlistExpander.types = source.types;
                                        playlist = playlistExpander.withEntries(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                    }
                    // The builder's cancel flag is checked after build, because onStartCommand may
                    // cancel it while build runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // AudioService learns of the expansion before the broadcast. A
                            // requested save runs afterwards and moves the status on to SAVING,
                            // then SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent intentComplete = new Intent();
                                intentComplete.setAction("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentComplete.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intentComplete.putExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentComplete);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, savedId);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the static current playlist, and when none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.cydaria.songs.lasthits.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.cydaria.songs.lasthits.Audio523084.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
