/*
 * Runs queued playlist jobs on an IntentService worker thread: loading a playlist file, expanding
 * the current playlist with tracks from array resources, and saving a playlist to a file.
 * onHandleIntent sends each action to loadPlaylist or savePlaylist, or expands inline, and
 * announces each outcome as a local broadcast. Each step records a status through setStatus, which
 * both updates the volatile field and writes it to SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can report progress to other components. A CANCEL
 * intent is acted on in onStartCommand on the main thread, setting flags that the running worker
 * checks after loading or expanding. The last loaded or expanded playlist is kept in a static
 * field shared across service instances.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time in arrival order, so a LOAD, EXPAND and SAVE sent
 * together run one after another and never overlap.
 */
public class Audio557758_PlaylistManager extends IntentService {


    /**
     * Static so it outlives each service instance. EXPAND reads it as the playlist to build on,
     * and SAVE reads it as the playlist to write.
     */
    private static Playlist loadedPlaylist;


    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. Once
     * true it is never reset, so it lasts for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus. Error and not-loaded broadcasts copy its name,
     * so it must be set before those are sent.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Holds the file object being loaded or saved, so that onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate. Every broadcast method depends on it, so those methods assume onCreate
     * has already run.
     */
    private LocalBroadcastManager broadcastManager;



    public Audio557758_PlaylistManager() {
        super("Audio557758_PlaylistManager");
    }


    /**
     * Builds a LOAD intent with a max age of 0. loadPlaylist treats a max age of 0 as "never
     * expires", so a file loaded through this intent is never judged STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.LOAD",
                null,
                context,
                Audio557758_PlaylistManager.class
        );
        loadIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is young
     * enough. Otherwise it returns null, and status then shows why: STALE, NOT_FOUND or
     * ERROR_LOADING. On a cancelled or failed load, status is left as the caller set it.
     */
    private Playlist loadPlaylist(
            String filename, long expirationDurationMillisecs) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(playlistFile != null) {
            try {
                // Taken before load so that the time spent reading the file is not counted against
                // the file's age.
                long startTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled()
                        && playlistFile.loadState != Playlist.PlaylistFile.LoadState.FAILED) {
                    long playlistFileAge
                            = startTimeMillisecs - playlistFile.timestamp;
                    // && binds tighter than ||, so this means "no expiry, or age within [0,
                    // limit]". For example, with a one-day limit of 86,400,000 ms and a timestamp
                    // 1,000 ms before start, the age is 1,000 and the playlist is FRESH. A
                    // timestamp in the future gives a negative age and the playlist is STALE.
                    if(expirationDurationMillisecs <= 0L
                            || playlistFileAge >= 0L
                            && playlistFileAge <= expirationDurationMillisecs) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }



    /**
     * Every status change goes through here so that the field and the value stored in preferences
     * stay in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }


    /**
     * Shared by the SAVE action and by EXPAND when saving after expanding. It ends in SAVED with a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {


        // validate state
        if(playlist  == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the file object is created. onDestroy reads this status to decide
        // not to mark the file's load state cancelled while a save runs.
        setStatus(PlaylistManagerStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile == null) return;
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }


    }


    /**
     * Writes under a fixed preferences name shared with readStatus. The key passed in is always
     * "STATUS" in this class.
     */
    private void persistStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs
                = getSharedPreferences("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                prefsEditor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed. It can be ERROR_LOADING,
        // ERROR_SAVING, ERROR_EXPANDING or one of the CANCELLED values.
        errorIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            errorIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            errorIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from
     * status.name() in persistStatus, so valueOf gets a valid enum name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager",
                        Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(
                    prefs.getString(
                            "STATUS",
                            PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio557758_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Shared start of the action and broadcast strings used here. The extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.";
    }

    /**
     * EXPANDING counts as saving as well, because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, because an expand replaces the loaded playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistManagerStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a job already
     * running on the worker thread. The intent is still passed to super, which queues it;
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null
                && "com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is signalled three ways: the flag, the file's load state and the
            // expander. This lets the worker notice it whichever stage it is in.
            cancelled = true;
            if(playlistFile != null) playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            if(playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels only a load that is pending or running. The load state is left alone while
        // SAVING, and nothing is changed for a file that has already finished.
        if(status != PlaylistManagerStatus.SAVING
            && playlistFile != null
            && (playlistFile.loadState == Playlist.PlaylistFile.LoadState.PENDING
                || playlistFile.loadState == Playlist.PlaylistFile.LoadState.RUNNING)) {
            playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if(playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. Null intents and unknown actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if(intent != null) {
            final String action = intent.getAction();
            if("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME");

                // The default applies only when the extra is absent. createLoadIntent always sets
                // 0, meaning no expiry.
                long expirationDurationMillisecs
                        = intent.getLongExtra(
                        "com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS); // default to 1 day if the extra is missing

                // The filename is checked before any file work. The status is set first so that
                // the error broadcast carries ERROR_LOADING.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, expirationDurationMillisecs);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is discarded and CANCELLED_LOADING is broadcast.
                if(cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    Intent loadedIntent = new Intent();
                    if (playlist != null) {
                        loadedIntent.setAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is stored before the broadcast is sent, so receivers
                        // calling getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers whether the file was STALE, NOT_FOUND or
                    // failed to read.
                    notLoadedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // validate current playlist
                Playlist currentPlaylist = loadedPlaylist;
                // EXPAND needs a playlist already loaded or expanded in this process, because the
                // static field is its only source.
                if(currentPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so that later error broadcasts name the playlist being
                // expanded even after loadedPlaylist changes.
                String playlistId = currentPlaylist.id;

                @ArrayRes
                int filesResId = intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                @ArrayRes
                int titlesResId = intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                @ArrayRes
                int descriptionsResId = intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                @ArrayRes
                int trackTypesResId = intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME");
                // Only the empty string is excluded here. A null filename still passes, and
                // savePlaylist then reports it as ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {

                    Resources res = getResources();
                    if(res != null) {
                        // The new expander starts from the current playlist's id and name, and the
                        // following lines copy its description, author, artwork and category. The
                        // expanded playlist therefore keeps the original identity and adds the
                        // resource tracks.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if(playlistExpander != null) {
                            String[] tracks = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.artwork = currentPlaylist.artwork;
                            playlistExpander.category = currentPlaylist.category;
                            // The four arrays are passed in parallel. Matching index positions
                            // presumably describe the same track, so the arrays are expected to
                            // line up.
                            expandedPlaylist = playlistExpander
                                    .withTracks(tracks, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that reaches the expander while it is building wins over any playlist
                // it returned.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told before loadedPlaylist is replaced and before
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs on the same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so the status shows saving
                // even before the filename is checked.
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
