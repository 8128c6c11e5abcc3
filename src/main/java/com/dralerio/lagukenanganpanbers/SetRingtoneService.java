/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and chains three
 * steps: copyToPublicFolder writes the bytes, addToMediaStore replaces the file's MediaStore row,
 * and setActualDefaultRingtoneUri runs only when that insert returned a URI. The result starts as
 * the error action and changes only after the default is set, so an IOException, a
 * SecurityException or a null insert all end as an error. The broadcast goes through
 * LocalBroadcastManager, so only receivers in this app's process get it.
 */
package com.dralerio.lagukenanganpanbers;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): copies it, from the app's assets (AUDIO_FOLDER) or from its URL, into the matching
 * public folder, adds it to the MediaStore and sets it as that default. Then it broadcasts RINGTONE_SET, or
 * ERROR when that failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix; senders and receivers have to use the
     * same strings.
     */
    private static final String PREFIX = "com.example.lagukenanganpanbers.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type falls back to the ringtone type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_ERROR;
        try {
            File file = copyToPublicFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            if (uri != null) {
                // Writing a system default can throw SecurityException when the app may not change
                // system settings; the catch below turns that into the error broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            // told as ERROR
        }
        // The action string alone tells the receiver which outcome it got; the broadcast carries
        // no extras.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(publicFolderOf(type));
        // mkdirs runs only when the folder is missing; false from it means the folder neither
        // existed nor could be made.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // The name is the URI's last path segment: for example "songs/a.mp3" gives "a.mp3".
        // FileOutputStream overwrites an earlier file with that name.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // try-with-resources closes both streams even when the copy fails, but a partly written
        // file stays in place.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "audio" with uri "a.mp3" opens
            // "audio/a.mp3"; a null or empty folder uses the uri alone.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // A malformed URL throws MalformedURLException, which is an IOException, so it is reported
        // like any other copy failure.
        return new URL(item.uri).openStream();
    }

    /** Adds the file as a sound of that type, in place of an entry it may have from an earlier time. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        String name = file.getName();
        // Takes the text after the last dot, lowercased: "Song.MP3" gives "mp3". With no dot,
        // lastIndexOf is -1, so the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three sound flags is true, matching the type the file is set for.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // Deleting the row for this path first means that setting the same track again leaves one
        // MediaStore entry, not a duplicate.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert may return null; onHandleIntent then skips setting the default and reports an
        // error.
        return resolver.insert(table, values);
    }

    private static String publicFolderOf(int type) {
        switch (type) {
            // Only notification and alarm get their own folders; the ringtone type and any other
            // value go to the ringtones folder.
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
