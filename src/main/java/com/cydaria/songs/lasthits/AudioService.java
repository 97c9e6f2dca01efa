package com.cydaria.songs.lasthits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** PLACEHOLDER (issue "Playback"): the members its callers need; playback is not written yet. */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int errorCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public AudioItem getCurrentItem() { return playlist == null ? null : playlist.getCurrentItem(); }
    public PlaybackState getState() { return state; }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public String getNowPlayingText() { return ""; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public String getPlayAction() { return "com.cydaria.songs.lasthits.audio.action.PLAY"; }
    public String getPauseAction() { return "com.cydaria.songs.lasthits.audio.action.PAUSE"; }
    public String getStopAction() { return "com.cydaria.songs.lasthits.audio.action.STOP"; }
    public String getPreviousAction() { return "com.cydaria.songs.lasthits.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.cydaria.songs.lasthits.audio.action.NEXT"; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.PlaylistMode getPlaylistMode() { return Playlist.PlaylistMode.SEQUENTIAL; }
    public void setResumeEnabled(boolean enabled) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
