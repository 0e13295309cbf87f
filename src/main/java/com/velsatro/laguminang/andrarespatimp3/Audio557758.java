package com.velsatro.laguminang.andrarespatimp3;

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
import android.content.res.AssetFileDescriptor;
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

/**
 * Handles clicks on the control buttons itself, and receives row taps and row context-menu
 * creation from AudioTrackAdapter, which refreshPlaylistView builds with this activity passed as
 * its first three arguments.
 */
public class Audio557758 extends AndromoActivity 
    implements View.OnClickListener, AudioTrackAdapter.OnTrackClickListener, AudioTrackAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one checker serves every instance; it is consulted only by isParentReachable to
     * test for the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Position of this class within the activity_000_classes array, found in onCreate by comparing
     * fully qualified names. It stays -1 when no entry matches, and it is passed to
     * ActivityTitles.get for the fallback share text.
     */
    int activityIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own view of the playlist, null until onCreate builds it from resources or the
     * playlist manager delivers one. When the service already holds an equal list,
     * onServiceConnected replaces this with the service's instance, so both then share one object
     * and an index change made through either side is seen by the other.
     */
    private Playlist playlist;
    /**
     * Created lazily on the first message and then reused by showToast, so each new status message
     * replaces the text of the one toast.
     */
    private Toast statusToast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starting accent colour for the play, pause and skip buttons and the title and time text;
     * applyThemeColors in onCreate replaces it when the toolbar theme resolves or a text colour is
     * supplied.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators in their idle state; applyThemeColors sets it to
     * a blend of the toolbar's primary colour and accentColor, or to accentColor alone when no
     * toolbar theme resolves.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Set from the LocalBinder in cacheConnection; the context menu calls it directly when it is
     * set and falls back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the LocalBinder in playerConnection and nulled in onDestroy; nearly every playback
     * path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; together with
     * bindRequested it keeps onStart and playTrack from issuing a second bind.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService from onStart, so it turns true as soon as the bind is
     * accepted, before the connection callback runs, and onStop unbinds on that basis.
     */
    private boolean cacheServiceBound;
    /**
     * True from the moment bindService is called for the player until onStop unbinds, covering the
     * gap before onServiceConnected sets serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Whether the playlist is filled by the playlist manager rather than from fixed resources;
     * saved as PlaylistIsExpandable. When true, onStop saves the list and onRestart may reload or
     * expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configurationChanging;
    /**
     * Whether the options menu keeps its refresh item; set true for expandable playlists in
     * onCreate and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available; saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * When true, the first point where both a playlist and the service exist plays track 0;
     * onCreate resets it to false and each check clears it again.
     */
    private boolean startPlaybackPending;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. refreshPlaybackUi
     * compares it with the no_track string to decide whether the title may be overwritten, and it
     * survives recreation under StatusText.
     */
    private String statusText;
    /**
     * The menu's refresh item, or null before the menu is created or when needRefreshAction led to
     * its removal.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily on first use. seekBar and trackTitleView are cleared in
     * onStop, and trackTitleView also in playTrack, so the next lookup reads the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receivers for the ringtone service, the audio service and the playlist manager; onStart
     * creates and registers each with localBroadcastManager, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started on every cache-service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheSyncTask;
    /**
     * Obtained in onCreate; all three receivers are registered on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track whose details are being fetched for the info dialog. It is saved as GettingTrackInfo,
     * and when it is restored onCreate treats track info as loading.
     */
    AudioItem pendingTrackItem;
    /**
     * The running tag or metadata task, if any; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by isNewHtml before a live-stream metadata fetch, saved and restored under the
     * LastBad7Html key. Being volatile, a read on any thread sees the latest write.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog is meant to be visible; its OK button or a cancel clears
     * it, and it is saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog. fillTrackInfo or the tag callback fills them and
     * onPrepareDialog reads them; each is saved and restored under its own key so the dialog shows
     * the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState captures it while the
     * dialog shows and onPrepareDialog reapplies it; it is reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated audio_track_info layout, kept from onCreateDialog so onPrepareDialog
     * and onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog: 2 for the finished track
     * info, 3 for the progress dialog while it loads.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int GETTING_TRACKINFO_DIALOG = 3;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same codes
     * as the context menu groups and the permission request codes. Both fields go back to -1 once
     * a request is finished, refused or cancelled.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Switches for the context menu's ringtone, notification, alarm and share entries and the
     * toolbar share action; all start true and are only read.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies to the current time: false hides it and true shows it.
     */
    private boolean currentTimeVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post dialog work
     * from task callbacks and failure paths.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private CacheObserver cacheObserver;
    /**
     * Connection to AudioService. On connect it fills in the controls, settles which playlist
     * object both sides use, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so the calls below go straight
            // to the service object in this process.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs first, against the activity's current playlist, so the seek bar and buttons
            // reflect the service's state even if nothing below applies.
            refreshPlaybackUi();
            
            // A paused session of this same list shows its position blinking, matching what the
            // Paused broadcast does.
            if ((audioService != null) && 
                (isPlayingCurrentPlaylist()) &&
                (audioService.getState() == AudioService.State.Paused))
            {
                blinkCurrentTime();
            }
            
            if ((playlist != null) && (audioService != null)) {
                boolean playingCurrentPlaylist = false;
                Playlist actualPlaylist = audioService.getPlaylist();
                
                // Three outcomes. If the service holds an equal non-empty list, the activity
                // adopts the service's instance. If it holds nothing or an empty list, it is given
                // the activity's. If it holds a different non-empty list, that list is left
                // playing untouched.
                if ((actualPlaylist != null) && (actualPlaylist.size() != 0)) {
                    playingCurrentPlaylist = playlist.isSameAs(actualPlaylist);
                    
                    if (playingCurrentPlaylist) {
                        // After this assignment the activity and the service share one Playlist
                        // object, and the adapter is pointed at it too, so its rows follow the
                        // service's current index.
                        playlist = actualPlaylist;
                        // Resume is switched off with a zero position whenever this screen hands
                        // over or adopts a playlist, as playTrack and several context menu actions
                        // also do.
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        
                        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(actualPlaylist);
                        }                        
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                                
                // An explicit autoplay index takes precedence over startPlaybackPending, and both
                // requests are cleared so each fires at most once. Example: AutoPlayTrack 2 in the
                // intent plays index 2 here, then autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            
            // Indicators are refreshed here because getShuffleMode and getRepeatMode fall back to
            // the service's modes when preferences are unavailable.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
        // Only the flag changes here; the audioService field keeps its last reference until
        // onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at the shared cache file,
     * merges this activity's own cache file into it, and starts CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            
            // switch the service to the shared cache file, keeping the one it had loaded before
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                // When a map is already loaded under some other name, it is registered and saved
                // under that current name before the switch. switchToFile gets true only when the
                // service had no file name at all.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFileName.equals(audioCacheService.currentFilename)) {
                        if ((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0)) {
                            audioCacheService.switchToFile(cacheFileName, true);
                        }
                        else {
                            AudioCacheService.registerCacheMap(
                                audioCacheService.currentFilename,
                                audioCacheService.cacheMap
                            );
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchToFile(cacheFileName, false);
                        }
                    }
                }
                else {
                    // No map is loaded yet, so the switch happens directly with the flag false.
                    audioCacheService.switchToFile(cacheFileName, false);
                }
            }
                        
            // merge this activity's own cache file into the shared one
            cacheFileName = "Audio557758_cache.dat";
            // The loader starts only when the file is not already marked as not found and is not
            // the service's current file; its extras name the file and request MERGE_AND_DELETE.
            if ((cacheFileName.length() > 0) &&
                !AudioCacheService.hasNotFoundMarker(audioCacheService, cacheFileName) &&
                !cacheFileName.equals(audioCacheService.currentFilename))
            {
                Intent cacheLoaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FILENAME", cacheFileName);
                cacheLoaderIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(cacheLoaderIntent);
            }
            // A fresh task is created on every connection, since an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheSyncTask = new CacheRefreshTask();
            cacheSyncTask.activity = Audio557758.this;
            cacheSyncTask.execute();
        }
        // The audioCacheService field itself is not cleared here, only the flag and the observer.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache observer is dropped with the cache service.
            cacheObserver = null;
        }
    };
    /**
     * Returns "audio_event": the literal "Audio" lowercased, plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Takes the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int titleResource = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                titleResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                titleResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                titleResource = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        // The resolved label is inserted into setAsSound's failure toasts, for example the
        // unable_to_set_live_stream message.
        return getString(titleResource);
    }
    
    /**
     * Builds the share text for one track, always wrapped in the listening_to string. A titled
     * item gives the title plus an optional parenthesised list of artist, album and year, and a
     * web link then adds its uri. An untitled item falls back to its uri. A null item, or one with
     * neither title nor uri, gives the format applied to an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingString = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {            
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            
            nowPlayingString = item.title;
            
            // Only parts that are non-null and non-empty appear, joined by ", ". Example: title
            // "Song", empty artist, album "Live", year "1999" gives "Song (Live, 1999)"; with all
            // three empty it stays "Song".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingString += " (";
                if (hasArtist) {
                    nowPlayingString += artist;
                    if (hasAlbum) {
                        nowPlayingString += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingString += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    nowPlayingString += album;
                    if (hasYear) {
                        nowPlayingString += ", " + year;
                    }
                }
                else {
                    if (hasYear) {
                        nowPlayingString += year;
                    }
                }
                nowPlayingString += ")";
            }
            
            // A web link's uri follows the text after a single space.
            if (item.isWebLink()) {
                nowPlayingString += " " + item.uri;
            }                
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            nowPlayingString = item.uri;
        }
        
        return getString(R.string.listening_to, nowPlayingString);
    }
    
    /**
     * Hooks the base activity reads: no custom window colour, the toolbar is on, and this is not a
     * detail screen. Analytics report the activity title string and the type "Audio".
     */
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio557758_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * The parent screen counts as reachable only when the theme checker matches "material".
     */
    @Override protected boolean isParentReachable() { return themeChecker.matches(this, "material"); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * onCreate searches the same array to find activityIndex.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Applies a sound at once when storage writing is already granted, and otherwise asks for the
     * permission. The sound code doubles as the permission request code, so
     * onRequestPermissionsResult receives 1, 2 or 3 and finishes the job with pendingItemIndex.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingPermissionCode = ringtoneType;
        pendingItemIndex = index;
        
        boolean permissionAlreadyGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
        
        if (permissionAlreadyGranted) {
            // Code to type: 1 ringtone, 2 notification, 3 alarm; any other code does nothing.
            switch (ringtoneType) {
                case 1 :
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }
            // Cleared because the request finished synchronously and nothing waits on a callback.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
        else {
            boolean shouldProvideRationale = 
                android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            
            // With a rationale due, the request is made only after the user confirms; the OK
            // handler reads pendingPermissionCode, which still holds ringtoneType at that point.
            if (shouldProvideRationale) {
                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener ok_click_listener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio557758.this, 
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            // showConfirmDialog passes this one listener to both buttons, so the
                            // cancel button lands here and clears the pending request, just as
                            // dismissing the dialog does through cancel_listener.
                            default :
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                
                showConfirmDialog(message, ok_click_listener, cancel_listener);
            }
            else {
                // request the permission, no rationale provided
                android.support.v4.app.ActivityCompat.requestPermissions(this, 
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
    }
    
    /**
     * Write-settings access is granted on a system settings screen rather than through a runtime
     * permission dialog, so this asks the user first and then opens ACTION_MANAGE_WRITE_SETTINGS
     * with request code 50. onActivityResult picks up code 50 and continues into
     * requestStoragePermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionCode = ringtoneType;
        pendingItemIndex = index;
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener ok_click_listener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.velsatro.laguminang.andrarespatimp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };
        
        showConfirmDialog(message, ok_click_listener, cancel_listener);
    }
    
    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Runs its checks in order, each failure ending in a long toast: mounted external storage, a
     * playlist, a valid index, a track that is not a live stream, and, for ringtones only, a phone
     * radio. When all pass it starts SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, such as a -1 left in pendingItemIndex after a reset,
                // gives null here and the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(index) ? 
                        playlist.getItem(index) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices whose phone type is PHONE_TYPE_NONE cannot take a ringtone;
                        // notification and alarm sounds are still allowed on them.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only MEDIA_MOUNTED passes. A read-only mount counts as unavailable here, unlike the
     * existence checks in CacheRefreshTask, which accept it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it only records the
     * request in refreshAnimating, which onCreateOptionsMenu acts on later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }
    
    /**
     * Always leaves refreshAnimating false, so a deferred start that has not yet happened is
     * dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    
    /**
     * Brings the seek bar, time labels, title and play/pause buttons into line with the service.
     * Nothing happens unless the layout has a seek bar. The service's state is shown only while it
     * plays this same playlist; otherwise everything resets to the idle no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrent = isPlayingCurrentPlaylist();

            if ((audioService != null) && (playingCurrent)) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The seek bar works in the service's millisecond positions, so its max is the
                    // track duration and its progress the current position.
                    seekBar.setMax(duration);

                    // The title is replaced only when its view was dropped (by onStop or
                    // playTrack), when no title was recorded, or when it shows no_track, so text
                    // set by a broadcast, such as an error message, is kept.
                    if ((trackTitleView == null) || 
                        (statusText == null) || 
                        (statusText.equals(getString(R.string.no_track))))
                    {                        
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows as 0:00 with the bar at zero.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeUtils.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 also shows as "0:00".
                    int totalTime = audioService.getDuration();
                    String totalTimeString = (totalTime != -1) ?
                        TimeUtils.formatTime(totalTime) :
                        "0:00";
                    setTotalTime(totalTimeString);

                    if (audioService.isPlaying()) {
                        // While the service plays, progressRunnable takes over and updates the bar
                        // once a second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. Only user drags act on it: the label
                // always follows the thumb, but the service seeks only while it plays this
                // playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());            
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopCurrentTimeBlink();

                // The rows are redrawn as well, since the playback state they show has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // stops the blinking and leaves the current time visible
    private void stopCurrentTimeBlink() {
        // The time is made visible explicitly because blinking may have stopped on a hidden phase.
        if ((currentTimeBlinker != null) && (currentTimeView != null)) {
            currentTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Posts the blinker's task after its interval only when it is not already running, so repeated
     * Paused broadcasts do not stack extra posts.
     */
    private void blinkCurrentTime() {
        if (currentTimeBlinker != null) {
            if (!currentTimeBlinker.running) {
                currentTimeBlinker.handler.postDelayed(currentTimeBlinker.task, currentTimeBlinker.interval);
                currentTimeBlinker.running = true;
            }
        }
    }
    
    /**
     * The seek bar may have been dropped in onStop, so it is looked up again before resetting.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Each run shows or hides the current time according to currentTimeVisible and then flips it.
     * Starting from false, the first run hides the label and the next run shows it again.
     */
    private Blinker currentTimeBlinker = new Blinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and label, and reposts itself one second later
     * only while the service is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int positionInMsecs = audioService.getCurrentPosition();
                    // A -1 position goes to the bar unchanged, but the label shows 0:00.
                    if (positionInMsecs != -1) {
                        seekBar.setProgress(positionInMsecs);
                        setCurrentTime(TimeUtils.formatTime(positionInMsecs));
                    }
                    else {
                        seekBar.setProgress(positionInMsecs);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Starts one track through the service. The playlist's current index moves first, then the
     * item is read from the adapter, and nothing further happens unless both the item and the
     * service exist. The play intent goes through startService, so the service keeps running after
     * this activity unbinds.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioTrackAdapter adapter = (AudioTrackAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ?
            adapter.getItem(trackIndex) :
            null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio557758.this, audioService.getClass());
            intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Dropping the cached title view lets the next refreshPlaybackUi replace the title
            // with the service's now-playing text.
            trackTitleView = null;
            
            // When not yet bound, the bind uses the play intent itself, and onServiceConnected
            // then does the refresh.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Shows exactly one of the play and pause buttons: pause only when playing is true and the
     * service holds this playlist. Example: if the service plays another screen's list, the play
     * button shows here even when playing is passed as true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isServicePlaying = 
            playing && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SEQUENTIAL and any other value share one branch, which resets the plain icon with the idle
     * tint; SHUFFLE keeps the current icon and switches to accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorFilter = tintColor;
            switch (shuffleMode) {
                default :
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to both the activity's playlist and the service's. The activity's
     * list is shuffled first, so the service's list can copy that order and both step through
     * tracks in the same sequence. The mode is then saved under PLAYLIST_MODE, which
     * getShuffleMode reads before anything else, and an optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean savedPlaylist = false;
                
                // The order is copied only when the sizes agree or the service list has no items.
                // Example: ten items on each side copy the ten-entry order, while a service list
                // of twelve shuffles itself instead.
                if ((playlist != null) &&
                    (playlist.shuffleOrder != null) &&
                    (  (audioServicePlaylist.items == null) ||
                       (audioServicePlaylist.items.size() == 0) ||
                       (playlist.shuffleOrder.size() == audioServicePlaylist.items.size())
                    )
                ) {
                    // A new list is made, so a later reshuffle of one playlist does not change the
                    // other's order.
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    savedPlaylist = true;
                }
                
                if (!savedPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the value is stored before the toast shows.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        
        if ((statusMessage != null) && 
            (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }
    
    /**
     * OFF and any unexpected value use the plain repeat icon with the idle tint. ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain one, both coloured by
     * accentColor in the final setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter = tintColor;
            switch (repeatMode) {
                default :
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The repeat mode goes to the service first, then the activity's playlist, the indicator, and
     * REPEAT_MODE in preferences, which getRepeatMode reads ahead of either playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        if ((statusMessage != null) && 
            (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }
    
    /**
     * The label is looked up lazily and silently skipped when the layout lacks it; setTotalTime
     * below works the same way.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);            
        }
    }
    
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);            
        }
    }
    
    /**
     * statusText is updated before the view check, so the saved title is right even when the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Asks the playlist manager to expand the playlist from this activity's four resource arrays.
     * The manager is first given a playlist built without tracks that carries the id, kind, modes
     * and owner class. The extras name the JSON file and request a save after expanding. A
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast later stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557758_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio557758/playlist_0";
        builder.kind = Playlist.Kind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist initialPlaylist = builder.build();
        Audio557758_PlaylistManager.setLoadedPlaylist(initialPlaylist);

        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557758_track_files);
        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557758_track_titles);
        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557758_track_descriptions);
        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557758_track_types);
        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", "Audio557758_playlist.json");
        intent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }
    
    @Override public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;
                
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Encodes each entry with group id = action and item id = row position, which
     * onContextItemSelected decodes. Track info (group 6) is offered only when the row has an
     * item. Ringtone (1) also needs a phone radio, while notification (2), alarm (3) and share (4)
     * depend only on their switches.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Rows outside the playlist get no menu entries at all.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {        
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager != null) ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true);
    }    
    
    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used: the
     * permission is checked again directly. If it is granted, the stored code and index continue
     * into requestStoragePermission; otherwise they are discarded.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Dispatches the control buttons by view id. Prev and next go to the service only while it
     * plays this playlist; otherwise they just move the activity's playlist cursor and redraw, so
     * the next play starts from the new index.
     */
    @Override public void onClick(View v) {
        if (v == null) return;
       
        boolean isServicePlaying = false;
       
        int viewId = v.getId();
        switch (viewId) {
            case R.id.play:
                // Play hands over the current playlist and starts at its current index, or 0
                // without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio557758.this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlayingCurrentPlaylist is true only with a non-null service, so audioService
                // is set whenever this branch runs.
                isServicePlaying = isPlayingCurrentPlaylist();
                if (isServicePlaying) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                isServicePlaying = isPlayingCurrentPlaylist();
                if (isServicePlaying) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now on.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat:
            {               
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }                
            }
            break;
        }
    }
    
    /**
     * Puts the playlist into the adapter, creating the adapter on first use, and restores the
     * saved scroll position. With both a playlist and the service present, it then consumes a
     * pending autoplay request. Playback starts only when the service is stopped, or is paused on
     * a different playlist, so a session of this same list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioTrackAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);            
        }
        else {
            AudioTrackAdapter playlistAdapter = (AudioTrackAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if ((playlist != null) && (audioService != null)) {
            boolean playingCurrentPlaylist = false;
            boolean mediaPlayerReady = false;
            
            // Example: AutoPlayTrack 4 while the service is paused on another screen's list plays
            // index 4. If the service is playing anything, nothing starts, yet the request is
            // still cleared.
            if (autoPlayTrack >= 0) {
                Playlist actualPlaylist = audioService.getPlaylist();
                playingCurrentPlaylist = playlist.isSameAs(actualPlaylist);
                mediaPlayerReady = audioService.isStopped();
                if (mediaPlayerReady || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request nothing more is done, and startPlaybackPending is
                // already false on that path.
                if (!startPlaybackPending) return;
                playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                mediaPlayerReady = audioService.isStopped();
                if (mediaPlayerReady || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }
    
    /**
     * Tries the saved preference first, then the activity's playlist, then the service, then
     * SEQUENTIAL. The preference read supplies SEQUENTIAL when the key is absent, so the later
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Same order as getShuffleMode, ending in OFF; the preference default is OFF, so the fallbacks
     * again need a null preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }
    
    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
     * setShuffleMode writes only name() values.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }
    
    /**
     * Same rule for repeat; setRepeatMode writes the values with name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }
    
    /**
     * Reads listIndex from the activity's own preferences, separate from getPrefs, and defaults to
     * the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * gives -1 (for example for an empty list). The playlist's player state name and current track
     * are stored with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                 SharedPreferences.Editor preferencesEditor = preferences.edit();
                 if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                       
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    preferencesEditor.commit();
                 }
            }
        }
    }
    
    /**
     * Builds the screen before any playlist work. The controls are inflated, button listeners
     * attached and the RecyclerView given its layout manager first, because refreshPlaylistView
     * below needs both. Saved state, the autoplay extra and the playlist source are settled next,
     * and theme colours are applied last.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio557758_activity_title);
        
        ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }      
        
        // The buttons live in the layout just inflated, so these lookups must follow the stub
        // inflation.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }        

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Finds this class by fully qualified name. Example: an entry "Audio557758" under package
        // p matches when getClass().getName() is "p.Audio557758". The first match wins, and no
        // match leaves -1.
        if (activityIndex == -1) {
            
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            
            String activityClass = getClass().getName();
            String packageQualifier = getPackageName() + ".";
            for (int i = 0, len = activities.length; i < len; i++) {
                String fullActivityClassName = packageQualifier + activities[i];
                if (activityClass.equals(fullActivityClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        
        // loadTrackInfo becomes true when the info dialog was open or a fetch was pending at save
        // time; loadPlaylist below then gets a maximum age of 0 instead of one day.
        boolean loadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // we're loading (or had loaded) track info when the activity was recreated
                loadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown again and recorded in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        
        // When the manager's isLoading reports true, no new load is started here and the activity
        // shows the playlist the manager already holds.
        boolean havePlaylist = Audio557758_PlaylistManager.isLoading(this);
        if (!havePlaylist) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 86,400,000 milliseconds, unless track info was showing or loading,
                // which gives 0.
                long cacheMaxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || loadTrackInfo) {
                    cacheMaxAge = 0;
                }
                loadPlaylist(cacheMaxAge);                
            }
            else {
                // Fixed playlist: four parallel arrays give the files, titles, descriptions and
                // track types, the origin is marked as resources, and the list is built and shown
                // at once without the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio557758/playlist_0";
                builder.origin = Playlist.Builder.Origin.RESOURCES;

                Resources res = getResources();

                String[] files = res.getStringArray(R.array.Audio557758_track_files);
                String[] titles = res.getStringArray(R.array.Audio557758_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio557758_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio557758_track_types);
                builder.setTracks(files, titles, descriptions, trackTypes);

                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Until the manager's result arrives, the screen shows the playlist it already holds.
            Playlist loadedPlaylist = Audio557758_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                refreshPlaylistView();
            }

            // On a fresh start the flags come from the playlist; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            
            // A running expansion restarts the refresh animation, deferred if the menu does not
            // exist yet.
            if (Audio557758_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();                    
            }
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        
        // -1 means no toolbar text colour has arrived yet, so the accent is derived from the
        // toolbar theme.
        applyThemeColors(-1);
    }
    
    private SharedPreferences getPrefs() {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE; its name does not contain this
        // class name.
        return getSharedPreferences("com.velsatro.laguminang.andrarespatimp3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    @Override protected Dialog onCreateDialog(int id) {
        // Legacy managed dialogs: this runs once per id until removeDialog, and onPrepareDialog
        // runs before every show.
        switch (id) {
            case TRACKINFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The layout is kept in trackInfoView, because onPrepareDialog fills its fields
                // each time the dialog is shown.
                View dialogLayout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = dialogLayout;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(dialogLayout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                
                return builder.create();
            }
            case GETTING_TRACKINFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // When a task is running, cancelling the progress dialog stops the task and
                // removes the dialog, so the next showDialog builds a new one and prepare starts a
                // fresh fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * For the info dialog this fills each field from the trackInfo strings; for the progress
     * dialog it starts the fetch for pendingTrackItem. Fetch results come back through
     * showTrackInfo or the tag listener, which remove the progress dialog and show the info
     * dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case TRACKINFO_DIALOG:
                // When showingTrackInfo is false, the views keep their previous contents.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String infoTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            Audio557758.this.getString(R.string.track_has_no_title);
                        titleTextView.setText(infoTitle);
                    }
                    
                    // Each section (heading, divider and text) is shown only when its string is
                    // non-empty, and otherwise collapsed with GONE. Example: a file tagged with an
                    // artist only shows the artist section and hides album, year and stream
                    // sections.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            
                            // Posted to the view's queue so it runs after this prepare pass,
                            // restoring the offset captured in onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override public final void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACKINFO_DIALOG:
                // Copied to a final local for the callbacks below.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // A live stream whose uri equals lastHtml skips the metadata task and
                        // shows the item's own title and description at once.
                        if (isNewHtml(trackItem.uri)) {
                            // save item for dialog click handling
                            pendingTrackItem = trackItem;
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                                @Override public void onMetadataLoaded(ShoutcastMetadata info) {
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            // Stored so that cancelling the progress dialog, or onDestroy, can
                            // cancel it.
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                        else {
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        // save item for dialog click handling
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            // Tag results: an empty tag title falls back to the playlist title,
                            // the description comes from the item, and the progress dialog is
                            // removed before the info dialog opens.
                            @Override public void onTagsLoaded(String title, String album, String artist, String year) {
                                removeDialog(GETTING_TRACKINFO_DIALOG);
                                pendingTrackItem = null;
                                trackInfoTask = null;
                                
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACKINFO_DIALOG);
                            }
                        };

                        if (trackItem.isAsset()) {
                            AssetTagTask task = new AssetTagTask(callback);
                            trackInfoTask = task;
                            try {                                
                                String trackInfoInFileName = trackItem.uri;

                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "tracks" and uri "song.mp3" open
                                // "tracks/song.mp3", while an empty folder opens "song.mp3".
                                String trackFolder = playlist.folder;
                                if ((trackFolder != null) && !"".equals(trackFolder)) {
                                    trackInfoInFileName = trackFolder + "/" + trackInfoInFileName;
                                }

                                // openFd throws IOException when the asset cannot be opened this
                                // way; the catch branch then shows the item's own details.
                                AssetFileDescriptor afd = getAssets().openFd(trackInfoInFileName);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public final void run() {
                                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // A track that is not an asset is handed to UrlTagTask with its uri.
                            UrlTagTask task = new UrlTagTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else {
                    // With no item to fetch, removal of the progress dialog is posted, so it
                    // happens after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public final void run() {
                                removeDialog(GETTING_TRACKINFO_DIALOG);                                
                            }
                        });
                    }
                }
                break;
        }
    }
    
    // true when the url differs from the one last found to be bad html
    private boolean isNewHtml(String url) {
        // A null url returns false, the same as a url that matches lastHtml.
        boolean isHtml = false;
        if (url != null) {
            isHtml = !url.equals(lastHtml);
        }
        return isHtml;
    }
    
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // Clears the task and pending item at once, then posts the dialog swap to the handler's
        // thread, whichever thread delivered the metadata.
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    // The progress dialog goes first, so only the info dialog remains once
                    // showDialog runs.
                    removeDialog(GETTING_TRACKINFO_DIALOG);
                    
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata info) {
        // Compares against ShoutcastMetadata.empty() by identity, so only that instance, or null,
        // takes this branch, which shows the playlist title and description alone. Real metadata
        // appends the song title after a blank line and builds five status lines, and artist,
        // album and year are blanked so those sections hide.
        if ((info == null) || (info == ShoutcastMetadata.empty())) {
            trackInfoTitle = item.title;
            
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
        else {
            String newline = System.getProperty("line.separator");
            
            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                // Example: title "Radio" and song "Tune" give "Radio", two line separators, then
                // "Tune"; an empty song title leaves "Radio".
                trackInfoTitle += (newline + newline + info.getSongTitle());
            }
            
            // Status reads online for any non-zero status and offline for 0, followed by current
            // and unique listeners, peak, maximum and bitrate, each formatted by a string resource
            // on its own line.
            String shoutcastInfo = 
                  getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + newline
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + newline
                + getString(R.string.metadata_bitrate, info.bitrate);
            
            trackInfoShoutcast = shoutcastInfo;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }
    
    private void showToast(String statusMessage) {
        // Null or empty messages are ignored, so callers pass null to apply a mode silently.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }
    
    private void savePlaylist() {
        // The manager receives the playlist through its static holder rather than the intent; the
        // SAVE intent only names the file.
        Intent saveIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.SAVE", null, this, Audio557758_PlaylistManager.class);
        saveIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", "Audio557758_playlist.json");

        Audio557758_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }
    
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, whose playlist is adopted, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist; maxAge travels in milliseconds.
        Intent loadIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.action.LOAD", null, this, Audio557758_PlaylistManager.class);
        loadIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.FILENAME", "Audio557758_playlist.json");
        loadIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
    
    @Override public void onDestroy() { 
        // Cancels an unfinished tag task, drops the pending item, and releases the service
        // reference before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
         
        super.onDestroy();
    }
    
    @Override public void onStop() {
        // Undoes onStart. An expandable playlist is saved first, unless the manager reports that
        // it is still expanding. Then the cache task is cancelled, both services are unbound, the
        // three receivers are unregistered and nulled so onStart registers new ones, and cached
        // views are dropped.
        super.onStop();
        
        boolean pendingExpansion = Audio557758_PlaylistManager.isExpanding(this);
        if (playlistExpandable && !pendingExpansion) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still connecting is unbound too. bindRequested is reset along with the unbind,
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheServiceBound comes from bindService's result, so this also unbinds a connection
        // that was requested but not yet established.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
                
        // Dropped so the next lookups read the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    @Override public void onStart() {
        // Mirror of onStop. It binds the player with a START intent carrying player type 0, unless
        // a bind is in place or pending; binds the cache service; registers the three receivers;
        // and refreshes the controls. Without a service reference yet, that refresh shows the idle
        // state until onServiceConnected refreshes again.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.velsatro.laguminang.andrarespatimp3.audio.action.START", null, Audio557758.this, AudioService.class);
            intent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true when the bind request is accepted, before any connection
            // exists.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        refreshPlaybackUi();
    }
    
    @Override public void onResume() {
        super.onResume();
    }
    
    @Override public void onSaveInstanceState(Bundle state) {
        // Saves everything onCreate reads back, under the same keys; the scroll offset is captured
        // only while the info dialog is showing and its view exists.
        super.onSaveInstanceState(state);
        
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        state.putString("LastBad7Html", lastHtml);
        
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();                
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        state.putString("StatusText", statusText);
    }
    
    @Override public void onPause() {
        super.onPause();
        
        // The scroll position is saved on every pause, so restoreListPosition can return to it
        // when refreshPlaylistView next runs.
        saveListPosition();

        configurationChanging = false;
    }
    
    @Override protected void onRestart() {
        // For an expandable list, the manager's last status decides what happens on return:
        // EXPANDED starts another expansion, and SAVED reloads the file with a one-day maximum
        // age.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistManagerStatus status = Audio557758_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }
    
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // bgColor -1 means no colour arrived, leaving the controls background alone; textColor is
        // passed on, where -1 again means derive from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    private void applyThemeColors(int textColor) {
        // accentColor comes from textColor or, when that is -1, from the contrast of the toolbar
        // theme's primary colour; with no theme resolved it keeps its current value. tintColor
        // blends the primary colour with the accent, or equals the accent without a theme.
        // Buttons, title and times get the accent, and shuffle and repeat get the tint.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }
        else {
            accentColor = textColor;
        }
       
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            tintColor = ThemeUtils.blendColors(primaryColor, accentColor);
        }
        
        ImageView playButtonView = (ImageView)findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView)findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);            
        }
    }
        
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar with its icon or removed. Refresh is kept only when
        // needRefreshAction is set, and a refresh requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items that leave handled false also reach super.onOptionsItemSelected. This includes the
        // shuffle items, after their mode is applied, and the repeat items when there is no
        // playlist.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved before expanding, so restoreListPosition can return to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // When the service has a prepared track, the share text comes from it:
                // listening_to around the now-playing text unless that is no_track, plus the
                // item's uri after a space for web links. Otherwise the activity playlist's
                // current item is formatted by buildNowPlayingText.
                String nowPlayingString = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingString = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString = nowPlayingString + " ";
                        }
                        nowPlayingString = nowPlayingString + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }
                
                // Empty text falls back to listening_to with this activity's title from
                // ActivityTitles.
                String shareText = (nowPlayingString.length() == 0) ?
                    getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) :
                    nowPlayingString;
                
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio557758.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those requestStoragePermission passed, for ringtone, notification and
        // alarm. A grant applies the sound to pendingItemIndex; a denial or an empty result does
        // nothing. Pending state is cleared afterwards for every code, including those passed to
        // super.
        switch (requestCode) {
            case 1 :
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }
    
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        // Decodes each entry as item id = track index and group id = action. Groups 1 to 3 set
        // sounds, 4 shares, 6 opens track info, 11 and 12 download with or without autoplay, 13
        // cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19
        // deletes the cached file. Every listed group reports the item handled, even when its
        // checks stop it.
        AudioItem item = null;
        
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1 :
                if (ringtoneEnabled) {                    
                    // Write-settings access is checked first. Without it the settings screen comes
                    // first, and onActivityResult then continues into the storage request.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
            break;
            case 2 :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
            break;
            case 3 :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
            break;
            case 4 :
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String nowPlayingString = buildNowPlayingText(shareItem);
                            if (nowPlayingString.length() == 0) {
                                nowPlayingString = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            }
                            
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            break;
            case 6 :
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Stored before showDialog, so onPrepareDialog finds the item to fetch.
                        pendingTrackItem = item;                        
                        showDialog(GETTING_TRACKINFO_DIALOG);
                    }
                }
            break;
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Distinct request codes from RequestCodes.next keep this PendingIntent
                        // and the load PendingIntent from matching each other.
                        int intentId = RequestCodes.next(); 

                        String title = item.title;

                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // for the manager's load intent for the playlist file.
                        Intent audioIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.audio.action.PLAY", null, Audio557758.this, AudioService.class);
                        audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYER_TYPE", 0);
                        audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYLIST_ID", playlist.id);
                        audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio557758_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio557758_PlaylistManager.createLoadIntent(Audio557758.this, "Audio557758_playlist.json");
                        audioIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio557758.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audio557758.this, intentId, audioIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent does the same through startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Download without autoplay, sent by intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Needs the bound cache service to read the item's state. The cancel goes to
                // FileDownloader with the uri, the current time and the current cache file name.
                if ((playlist != null) && (audioCacheService != null)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemUri = item.uri;
                        if ((audioCacheService.cacheMap != null) && (itemUri != null) && (itemUri.length() > 0)) {
                            CacheItem.State itemState = audioCacheService.cacheMap.getState(itemUri);
                            // only queued or running downloads can be cancelled
                            if ((itemState == CacheItem.State.QUEUED) || (itemState == CacheItem.State.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", itemUri);
                                cancelIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the selected track.
                playTrack(trackIndex);
                
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause here and stop (group 17) act only when the service is playing this
                // playlist and the row is its current track; resume is switched off first.
                if ((audioService != null) && (playlist != null) && 
                    isPlayingCurrentPlaylist() &&
                    playlist.isCurrentIndex(trackIndex)) 
                {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && 
                    isPlayingCurrentPlaylist() &&
                    playlist.isCurrentIndex(trackIndex)) 
                {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio557758.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // On the current track the service seeks to 0 and the cached progress is
                    // zeroed. On any other track only the cached progress is zeroed, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    boolean refreshNeeded = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refreshNeeded = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        refreshNeeded = true;
                    }
                    
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletion goes by intent when the cache service is not bound, and by
                        // direct call otherwise.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.velsatro.laguminang.andrarespatimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velsatro.laguminang.andrarespatimp3.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default: 
                return super.onContextItemSelected(menuItem);
        }
        
        return true;
    }
    
    private boolean canWriteSettings() {
        // Below API level 23 (M) the check always passes; from M on, Settings.System.canWrite
        // decides.
        boolean canWriteSettings = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a playlist; otherwise the result of Playlist.isSameAs against
        // the service's playlist.
        boolean playingCurrentPlaylist = false;
        
        if ((audioService != null) && (playlist != null)) {
            playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        
        return playingCurrentPlaylist;
    }
    
    /**
     * The file name is resolved to a path through the cache service. A missing service or an empty
     * name counts as no file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Background pass over the playlist that reconciles cache records with the files on storage
     * and, when the service is bound, with its playback state. It returns a Boolean telling
     * whether any record changed; onPostExecute then redraws the list unless the task was
     * cancelled. It reads the activity's fields from the worker thread through the activity
     * reference.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute.
         */
        Audio557758 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshNeeded = false;
            boolean isCurrentItem;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts here, since the pass only checks whether files
                // exist.
                boolean externalStorageAvailable = (
                       (Environment.MEDIA_MOUNTED.equals(externalStorageState))||
                       (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)));

                // Network availability decides only whether queued downloads are resumed.
                boolean networkAvailable = ConnectivityChecker.isAvailable();
                               
                // With a service, the loop also updates play states; without one, only the file
                // checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // For another playlist, AudioItem.empty() is used here, and the later
                        // state updates are gated by playingCurrentPlaylist as well.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked for each item, so onStop's cancel(true) ends the pass early.
                        if (isCancelled()) {
                             break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);                           
                        if (item != null) {
                            isCurrentItem = false;

                            String itemKey = item.uri;

                            // isCurrentItem marks the item the service is currently on, compared by
                            // normalized uri ignoring case.
                            if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }

                            boolean itemLoaded = activity.audioCacheService.isItemLoaded(itemKey);
                            if (itemLoaded) {
                                boolean itemFound = false;
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemKey);
                                // A record flagged as having its file is unflagged when the file
                                // is gone or storage is unavailable. Example: a downloaded track
                                // deleted from storage loses its flag here, and its row is
                                // redrawn.
                                if (cachedItem.fileAvailable) {
                                    if (externalStorageAvailable) {
                                        itemFound = activity.isCachedFileAvailable(cachedItem.fileName);
                                    }
                                    else {
                                        itemFound = false;
                                    }
                                    if (!itemFound) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.State.DOWNLOADED) {
                                    if (externalStorageAvailable) {
                                        itemFound = activity.isCachedFileAvailable(cachedItem.fileName);
                                    }
                                    else {
                                        itemFound = false;
                                    }
                                    
                                    if (itemFound) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.State.NONE);
                                    }
                                    
                                    refreshNeeded = true;
                                }
                                
                                CacheItem.State itemState = cachedItem.state;
                                // Queued downloads restart only when a network is available, and
                                // only for downloadable tracks that are not live streams.
                                if (networkAvailable && itemState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.State.PLAYING) || (itemState == CacheItem.State.STREAMING)) {
                                    if (!playingCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.State.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the record unchanged through continue.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.State.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(itemKey, newState);
                                refreshNeeded = true;
                            }                                                        
                        }
                    }
                }
                else {
                    // The same file checks as above, without play states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                             break;
                        }
                        
                        AudioItem item = activity.playlist.getItem(i);                           
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean itemLoaded = activity.audioCacheService.isItemLoaded(itemKey);
                            if (itemLoaded) {
                                boolean itemFound = false;
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemKey);
                                if (cachedItem.fileAvailable) {
                                    if (externalStorageAvailable) {
                                        itemFound = activity.isCachedFileAvailable(cachedItem.fileName);
                                    }
                                    else {
                                        itemFound = false;
                                    }
                                    if (!itemFound) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.State.DOWNLOADED) {
                                    if (externalStorageAvailable) {
                                        itemFound = activity.isCachedFileAvailable(cachedItem.fileName);
                                    }
                                    else {
                                        itemFound = false;
                                    }
                                    if (itemFound) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(itemKey, CacheItem.State.NONE);
                                    }
                                    refreshNeeded = true;
                                }                                
                            }
                        }
                    }
                }
            }
            
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object refreshNeeded) {
            // Redraws only when something changed, the task was not cancelled, and the list view
            // still exists.
            if (!isCancelled() && (Boolean)refreshNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates
     * buttons, seek bar, blinking and title for each state and then redraws the list.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.velsatro.laguminang.andrarespatimp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.STATE");
                intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name, and
                // NullPointerException when the STATE extra is missing.
                AudioService.State serviceState = AudioService.State.valueOf(state);
                switch (serviceState) {
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        break;
                    }
                    // While preparing, the pause button shows and the position resets to zero.
                    case Preparing:
                    {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        
                        updatePlayPauseButtons(true);
                        stopCurrentTimeBlink();
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // Paused keeps the position but blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;
                    // Stopped clears position and total time; a real title is blanked, while the
                    // no_track text is left as it is.
                    case Stopped:
                        resetSeekBar();
                        setTotalTime("0:00");
                        updatePlayPauseButtons(false);
                        stopCurrentTimeBlink();
                        if ((statusText != null) && 
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;                    
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velsatro.laguminang.andrarespatimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeUtils.formatTime(seekPosition));
                }
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and a real title is showing. Example: "Song" arriving after a stop, with
                // the title "Song" still set, gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && 
                         (audioService.getState() == AudioService.State.Stopped) &&
                         (statusText != null) &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.extra.ERROR_MESSAGE");
                // An error message replaces the title and becomes statusText, so refreshPlaybackUi
                // keeps it while the title view stays cached.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the current shuffle and repeat modes, is reconciled with the service by
     * applyPlaylist, and is shown. A failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service's list
                // with the old one; a service without a playlist is also adjusted.
                boolean adjustPlayer = (audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) ?
                            true :
                            audioService.getPlaylist().isSameAs(playlist));
                                
                // Modes are read before the swap, so the new playlist inherits the saved ones
                // rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio557758_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                
                    if (adjustPlayer) {
                        // audioService is non-null here, because adjustPlayer is false without a
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    
                    refreshPlaybackUi();                    
                    
                    if ((audioService != null) && 
                        (isPlayingCurrentPlaylist()) &&
                        (audioService.getState() == AudioService.State.Paused))
                    {
                        blinkCurrentTime();
                    }
                }
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resources by expansion.
                expandPlaylist();
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean adjustPlayer = (audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) ?
                            true :
                            audioService.getPlaylist().isSameAs(playlist));
                                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio557758_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (adjustPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                
                // The refresh animation stops even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.velsatro.laguminang.andrarespatimp3.Audio557758.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velsatro.laguminang.andrarespatimp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant. Only ERROR_EXPANDING has an effect; other errors
                    // leave the refresh state as it is.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                             break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    /**
     * Moves a new UI playlist into the service. When the service's list differs in any field, the
     * new list is handed over only if Playlist.isSameAs still matches, and only after the
     * service's current track is located in it, so the UI's current index follows the service. The
     * service's player state is then copied, and the list goes to the service with resume position
     * 0; with no service playlist, only that last step runs.
     */
    private void applyPlaylist(Playlist uiPlaylist) {
        if ((audioService != null) && (uiPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                
                boolean sameParameters = true;
                // The comparison uses the playlist field, which both callers pass as uiPlaylist;
                // the same object counts as unchanged.
                if (playlist != serviceList) {
                    Playlist newPlaylist = playlist;
                    sameParameters = (newPlaylist instanceof Playlist)              ?
                            ((EqualsHelper.areEqual(serviceList.kind, newPlaylist.kind)) &&
                            (EqualsHelper.areEqual(serviceList.id, newPlaylist.id)) &&
                            (EqualsHelper.areEqual(serviceList.ownerClassName, newPlaylist.ownerClassName)) &&
                            (EqualsHelper.areEqual(serviceList.folder, newPlaylist.folder)) &&
                            (EqualsHelper.areEqual(serviceList.shuffleMode, newPlaylist.shuffleMode)) &&
                            (EqualsHelper.areEqual(serviceList.name, newPlaylist.name)) &&
                            (EqualsHelper.areEqual(serviceList.repeatMode, newPlaylist.repeatMode)) &&
                            (EqualsHelper.areEqual(serviceList.source, newPlaylist.source)) &&
                            (EqualsHelper.areEqual(serviceList.items, newPlaylist.items)) &&
                            (EqualsHelper.areEqual(serviceList.shuffleOrder, newPlaylist.shuffleOrder))) :
                            false;
                }
                
                if (!sameParameters) {
                    // A playlist that is not the same list is not handed over at all, and the
                    // service keeps its own.
                    if (!serviceList.isSameAs(uiPlaylist)) {
                        return;
                    }
                    
                    // find the service's current track in the new playlist, first by item, then by uri
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first by equality,
                    // then by uri ignoring case. Example: service index 5 whose item matches
                    // getCurrentItem sets index 5 on the new list, if 5 is valid there.
                    if ((currentIndex == -1) || !AudioItem.isSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (audioItem != null) {
                            if (uiPlaylist.items != null) {
                                for (int i = 0, size = uiPlaylist.items.size(); i < size; i++) {
                                    if (audioItem.equals(uiPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                String itemKey = audioItem.uri;
                                if ((uiPlaylist.items != null) && (itemKey != null)) {
                                    for (int i = 0, size = uiPlaylist.items.size(); i < size; i++) {
                                        if (itemKey.equalsIgnoreCase(uiPlaylist.items.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If neither search finds the track, currentIndex stays -1 and the UI's current
                    // index is left unchanged.
                    if (uiPlaylist.isValidIndex(currentIndex)) {
                        uiPlaylist.setCurrentIndex(currentIndex);
                    }
                }
               
                // Stored on the UI playlist, so saveListPosition can record it.
                AudioService.State playerState = audioService.getState();
                uiPlaylist.playerState = playerState;
            }
            
            audioService.setPlaylist(uiPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
