/*
 * The static hooks post onto the main looper, so they touch fields on the same thread as
 * onStartCommand. A PLAY either plays from the current or a kept playlist, or waits until
 * onPlaylistLoaded. startTrack builds a fresh MediaPlayer for each track and prepares it
 * asynchronously, onPrepared starts it, and onCompletion moves on through the playlist. Every
 * state change is copied into the playlist and broadcast with the player type.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player. It plays the tracks of a playlist with MediaPlayer: bundled tracks from the assets
 * under the playlist's folder, the others by URL. Components drive it with the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents and follow it through local broadcasts; the screen binds it to read
 * its state and to hand it its playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from startTrack until onPrepared; only Playing can be paused, and play()
     * resumes a Paused track without preparing it again.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name is built on this prefix; senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.velsatro.laguminang.andrarespatimp3.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, which the playlist manager's hooks reach. */
    private static AudioService runningService;

    /** Where a track starts playing when resume is enabled, in milliseconds. */
    public int resumePosition;
    /**
     * Only onPrepared reads this, together with resumePosition, so both must be set before the
     * track is prepared.
     */
    private boolean resumeEnabled;
    /**
     * null until setPlaylist; without it NEXT and PREVIOUS are ignored and play() returns at once.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    /** The playlists handed to the service, by id: a PLAY naming one of them plays it without loading. */
    private final Map<String, Playlist> keptPlaylists = new HashMap<>();
    /** The playlist a PLAY asked for that is being loaded, and the track to play from it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and releasePlayer; until then duration and position read -1 and
     * seekTo does nothing.
     */
    private boolean prepared;
    /** The track in the player; null while stopped. */
    private AudioItem currentItem;
    /**
     * Taken from each start intent's PLAYER_TYPE and kept when the extra is missing; every state
     * broadcast repeats it.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist manager loaded a playlist. When a PLAY is waiting for that playlist, the service
     * takes it and plays the track the PLAY named. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Posting to the main looper keeps the service's fields on the thread that runs
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AudioService service = runningService;
                // A loaded playlist with another id is ignored, so a late load cannot interrupt a
                // newer request.
                if ((service != null) && (service.pendingPlaylistId != null) &&
                    service.pendingPlaylistId.equals(loadedPlaylist.id))
                {
                    // Cleared before playing, so a second delivery of the same playlist does not
                    // restart the track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loadedPlaylist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * The playlist manager expanded a playlist. The service keeps the expanded one in place of
     * what it kept under that id, and plays from it when it was on that playlist. Called on the
     * manager's worker thread.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                AudioService service = runningService;
                if ((service != null) && service.keptPlaylists.containsKey(expandedPlaylist.id)) {
                    // Only ids the service already keeps are replaced; an expanded playlist it
                    // never saw is ignored.
                    service.keptPlaylists.put(expandedPlaylist.id, expandedPlaylist);
                    // isSameAs decides whether the current playlist is this one; if it is, the
                    // expanded copy becomes the current playlist.
                    if (expandedPlaylist.isSameAs(service.playlist)) {
                        service.setPlaylist(expandedPlaylist);
                    }
                }
            }
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so an older instance's teardown cannot unregister
        // a newer one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the state broadcasts this command causes carry the new
            // type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (getPlayAction().equals(action)) {
                onPlayIntent(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    // An index of -1 from next or previous is passed on; moveTo treats it as no
                    // track.
                    moveTo(playlist.next(Playlist.Advance.MANUAL));
                }
            }
            else if (getPreviousAction().equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.previous());
                }
            }
        }
        // START_NOT_STICKY: a service killed by the system stays down until a component starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX of the service's playlist. When it names a PLAYLIST_ID the service does
     * not keep, the service sends the intent's PLAYLIST_LOAD_INTENT and plays once
     * onPlaylistLoaded delivers that playlist.
     */
    private void onPlayIntent(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null) {
            Playlist kept = keptPlaylists.get(playlistId);
            // The request now waits: only onPlaylistLoaded with this id will play it, and a newer
            // PLAY for a playlist that is not kept overwrites it.
            if (kept == null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request still waits for onPlaylistLoaded.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request, so a later load of that
                        // playlist does not start playback.
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
            // Compared by reference: the kept playlist replaces the current one only when it is a
            // different object.
            if (kept != playlist) {
                setPlaylist(kept);
            }
        }
        play(trackIndex);
    }

    /**
     * Plays the track at the index (-1: the current track, or the first). Paused on that track, it
     * resumes where it paused.
     */
    private void play(int trackIndex) {
        if (playlist == null) return;
        if (trackIndex == -1) {
            // For example, a playlist whose current index is -1 starts at track 0.
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(trackIndex);
        // When getItem gives null, the player is left as it is.
        if (item == null) return;

        // Resuming uses the paused player and keeps its position; any other case, including asking
        // again for the track that is playing, opens the track afresh through startTrack.
        if ((state == State.Paused) && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            mediaPlayer.start();
            setState(State.Playing);
        }
        else {
            startTrack(trackIndex);
        }
    }

    /**
     * Opens the track at the index in a new player and prepares it; it starts once prepared. A
     * track that cannot be opened stops the player with an ERROR broadcast.
     */
    private void startTrack(int trackIndex) {
        // The old player is released first, so there is never more than one MediaPlayer, and
        // prepared stays false until onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        // currentItem is set before the source is opened, so that fail() can name the track.
        currentItem = playlist.getItem(trackIndex);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Bundled tracks live under the playlist's asset folder: folder songs and uri
                // a.mp3 open songs/a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed whether setDataSource succeeds or throws.
                    descriptor.close();
                }
            }
            else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }

        // Listeners hear Preparing, the track change and the new title before preparation starts;
        // the track starts playing in onPrepared.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        mediaPlayer.prepareAsync();
    }

    /**
     * NEXT and PREVIOUS have moved the cursor to the index: the track there plays, unless the
     * player is stopped, when only the cursor moves and listeners are told to redraw.
     */
    private void moveTo(int trackIndex) {
        if (state == State.Stopped) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(State.Stopped);
        }
        else if (trackIndex != -1) {
            startTrack(trackIndex);
        }
    }

    private void pause() {
        // A Preparing or Stopped player ignores PAUSE.
        if (state == State.Playing) {
            mediaPlayer.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the service once no component is bound to it, and onDestroy's
        // releasePlayer then finds no player.
        stopSelf();
    }

    /** Stops the player and broadcasts the track's error message. */
    private void fail() {
        // The message is built before stop(), because stop() clears currentItem.
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        // Broadcast even when the state is unchanged; the playlist keeps a copy so screens reading
        // it see the player's state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra(EXTRA_STATE, newState.name());
        stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(stateIntent);
    }

    @Override public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (resumeEnabled && (resumePosition > 0)) {
            // The resume seek is issued before start; onSeekComplete reports where it landed.
            player.seekTo(resumePosition);
        }
        player.start();
        setState(State.Playing);
    }

    /** A finished track advances per the repeat mode; after the last one with repeat off it stops. */
    @Override public void onCompletion(MediaPlayer player) {
        // -1 from next means no track follows, which stops the service.
        int nextIndex = playlist.next(Playlist.Advance.TRACK_FINISHED);
        if (nextIndex == -1) {
            stop();
        }
        else {
            startTrack(nextIndex);
        }
    }

    @Override public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    @Override public void onSeekComplete(MediaPlayer player) {
        Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
        // Sends the position where the seek landed, in milliseconds.
        positionIntent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcastManager.sendBroadcast(positionIntent);
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Plays from this playlist from now on, and keeps it under its id. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist without an id is played but not kept, so a later PLAY naming an id cannot
        // find it; playerState is set at once so the playlist shows the current state before the
        // next broadcast.
        if ((playlist != null) && (playlist.id != null)) {
            playlist.playerState = state;
            keptPlaylists.put(playlist.id, playlist);
        }
    }

    public State getState() {
        return state;
    }

    /** Whether a track is loaded and ready: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the track in the player is a live stream. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.trackType.isLiveStream();
    }

    /** The track's length in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** The position in the track in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    /** The title of the track in the player; empty while stopped. */
    public String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /** The track in the player; null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and OFF.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored without a playlist; the mode is stored on the playlist, so switching
            // playlists switches modes.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Actions are returned by methods; onStartCommand matches intents against these same strings.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }
}
