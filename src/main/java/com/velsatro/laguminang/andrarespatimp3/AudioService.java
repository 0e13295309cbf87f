package com.velsatro.laguminang.andrarespatimp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player. TODO(issue 3): MediaPlayer, intents and broadcasts. */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    public int resumePosition;
    private boolean resumeEnabled;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public void setResumeEnabled(boolean enabled) { resumeEnabled = enabled; }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public State getState() { return state; }
    public boolean isPrepared() { return false; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isStreaming() { return false; }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public void seekTo(int position) { }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return (playlist != null) ? playlist.getCurrentItem() : null; }
    public Playlist.ShuffleMode getShuffleMode() { return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    public Playlist.RepeatMode getRepeatMode() { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
    public String getPlayAction() { return "com.velsatro.laguminang.andrarespatimp3.audio.action.PLAY"; }
    public String getPauseAction() { return "com.velsatro.laguminang.andrarespatimp3.audio.action.PAUSE"; }
    public String getStopAction() { return "com.velsatro.laguminang.andrarespatimp3.audio.action.STOP"; }
    public String getNextAction() { return "com.velsatro.laguminang.andrarespatimp3.audio.action.NEXT"; }
    public String getPreviousAction() { return "com.velsatro.laguminang.andrarespatimp3.audio.action.PREVIOUS"; }
}
