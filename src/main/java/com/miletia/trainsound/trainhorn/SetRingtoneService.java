/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from the intent. setSound copies the audio into the public folder for that type, registers
 * it in MediaStore and sets it as the system default for the type. Every outcome, success or
 * failure, ends in exactly one local broadcast, so the caller always learns the result.
 */
package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the shared
 * folder for that type, adds it to MediaStore flagged for the type and sets it as the default.
 * Broadcasts RINGTONE_SET (with RINGTONE_TYPE) or ERROR (with ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers put AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE on the request and listen for the
     * RINGTONE_SET or ERROR action.
     */
    static final String AUDIO_ITEM = "com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_TYPE";
    static final String ERROR_MESSAGE = "com.miletia.trainsound.trainhorn.SetRingtoneService.ERROR_MESSAGE";
    static final String RINGTONE_SET = "com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.miletia.trainsound.trainhorn.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type reads as 0, which matches none of the three RingtoneManager types.
        // setSound then rejects it, and the result arrives as an ERROR broadcast.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        Intent result;
        try {
            setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), type);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString());
        }
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, since a filter matches only when it
        // holds every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Does the work for one item; type is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }

        String name = AudioItem.fileNameOf(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The guess works from the file name's extension only; an unknown extension leaves
        // MIME_TYPE unset.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, and it matches the folder chosen by the switch
        // above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Opened before the try, so the finally only ever closes a stream that exists. An open
        // failure propagates as IOException before anything is written.
        InputStream in = open(item, folder);
        Uri uri;
        try {
            // On Q and later the entry is created through MediaStore first and then filled. Before
            // Q the file is written straight into the public directory and then registered with
            // its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + name);
                }
                // copy closes the MediaStore output stream itself; the input is closed by the
                // finally below.
                StorageHelper.copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below fails with an IOException.
                dir.mkdirs();
                File file = new File(dir, name);
                StorageHelper.copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore did not add " + file);
                }
            }
        } finally {
            in.close();
        }

        // Reached only after the copy and the insert have both succeeded; any failure before this
        // leaves the current default untouched.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled sound sits in the assets under the playlist's folder (the root when there is
     * none); any other track is read from its URL or file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
