/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the item, asset folder
 * and sound type from the extras, copies the track's file into the public folder for that type,
 * replaces any media store row for the copy's path, and makes the new row the system default for
 * the type. Every outcome, including a missing item or a thrown exception, ends in exactly one
 * local broadcast, so a listener always hears back.
 */
package com.garleno.skssf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its file into the shared
 * folder for that sound type, registers the copy with the media store, makes it the default sound
 * of the type, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix of the extra names and of the result actions, as in PREFIX + "RINGTONE_SET".
     */
    static final String PREFIX = "com.garleno.skssf.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        // A null intent skips the work and reports ERROR.
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            try {
                // A missing item short-circuits to false without touching any file.
                set = (item != null) && setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // IOExceptions and unchecked failures alike, such as a SecurityException from the
                // media store, end as ERROR rather than crashing the service.
                set = false;
            }
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // Every category on a broadcast intent must appear in a receiver's filter, so receivers
        // must list CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; any other type,
        // including the default TYPE_RINGTONE, goes to Ringtones.
        String soundFolder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(soundFolder);
        // Gives up when the folder is absent and cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String source = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        File target = new File(dir, new File(source).getName());
        // An asset is opened relative to folder when folder is non-empty, so folder "audio" and
        // source "a.mp3" give audio/a.mp3. A file path is used as is when it is absolute or there
        // is no folder; otherwise it is resolved inside folder.
        InputStream in = item.isAsset()
                ? getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + source : source)
                : new FileInputStream(new File(source).isAbsolute() || (folder == null) ? new File(source) : new File(folder, source));
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = target.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(target.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Only the flag matching type is true, and IS_MUSIC is false, so the copy is not marked as
        // music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Chooses the internal or external audio table according to where the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy registered before under the same path is replaced
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri sound = getContentResolver().insert(table, values);
        // A null insert means the media store rejected the row, and the default sound is left
        // unchanged.
        if (sound == null) {
            return false;
        }
        // This may throw a SecurityException when the app may not write system settings, and
        // onHandleIntent reports that as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }
}
