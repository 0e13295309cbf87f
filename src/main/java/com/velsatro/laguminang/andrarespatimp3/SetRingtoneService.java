/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent calls copyTrack,
 * then register on the copied file, and sets the default only when register gave a uri. Every
 * failure, whether an IOException from copying or a RuntimeException such as a missing track, ends
 * in the single ERROR broadcast. No step is retried, and a copy made before a failed registration
 * stays on disk.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder, registers the copy with MediaStore under the
 * matching flag, sets it as the default of that type and broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.velsatro.laguminang.andrarespatimp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * AUDIO_ITEM is the track, AUDIO_FOLDER the playlist's asset folder a bundled track lies in,
     * RINGTONE_TYPE one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    @Override protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM gives null here, which throws a NullPointerException in copyTrack
        // and so ends as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the track becomes the ringtone.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR so that only reaching the set call changes the outcome; a null uri from
        // register leaves it as ERROR.
        String action = ERROR;
        try {
            File file = copyTrack(item, folder, ringtoneType);
            Uri uri = register(file, item, ringtoneType);
            if (uri != null) {
                // Needs the uri of a row already in MediaStore, so register must run first; any
                // RuntimeException thrown here, for example a SecurityException, also ends as
                // ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException e) {
            action = ERROR;
        }

        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // hear the outcome; the intent carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** The public folder for the type: Ringtones, Notifications or Alarms. */
    private static String getDirectoryType(int ringtoneType) {
        // Any value other than notification or alarm, an unknown one included, falls to Ringtones.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION :
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM :
                return Environment.DIRECTORY_ALARMS;
            default :
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the track into the type's public folder under the last segment of its uri and gives
     * the copy. A bundled track is read from assets at folder + "/" + uri, any other from its URL.
     */
    private File copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
        // The result of mkdirs is ignored; if the folder still does not exist, the
        // FileOutputStream below throws and the service broadcasts ERROR.
        directory.mkdirs();
        // The name comes from the uri's last segment, so "tracks/song.mp3" is copied as song.mp3,
        // and an existing file of that name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        // A bundled uri is relative to the playlist's asset folder: folder "rock" with uri
        // "song.mp3" opens rock/song.mp3 from assets.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            // Opened inside the outer try, so the input stream is closed even when the output file
            // cannot be created.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the stream, and only count bytes are written
                // because the last chunk is usually partial.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the copy to MediaStore's audio table with its path, title and mime type, flagged as a
     * ringtone, notification or alarm for the type only. Gives the new row's uri, null if the
     * provider added none.
     */
    private Uri register(File file, AudioItem item, int ringtoneType) {
        String path = file.getAbsolutePath();
        // A null or empty title falls back to the file name, for example "song.mp3".
        String title = ((item.title != null) && (item.title.length() > 0)) ? item.title : file.getName();
        // The extension is taken from the file name, so "song.mp3" gives "mp3" and then
        // "audio/mpeg"; an unknown extension gives null, and the fallback below applies.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // For a known type exactly one of the three flags is true, so the sound is listed only
        // under that type; IS_MUSIC false marks it as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // getContentUriForPath picks the internal or external audio table from the path, and
        // insert gives null when the provider adds no row.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }
}
