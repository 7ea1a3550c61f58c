/*
 * Copies the track named by the intent's extras into the shared sound folder for the requested
 * type and makes the new MediaStore entry that type's default sound. onHandleIntent reads the
 * extras and calls copy, which inserts the MediaStore row and then streams into it the bytes that
 * open supplies from an asset, a local file or a URL. Whatever the outcome, exactly one broadcast
 * follows, with the action PREFIX plus RINGTONE_SET or ERROR.
 */
package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (AUDIO_ITEM, AUDIO_FOLDER of its asset,
 * RINGTONE_TYPE as in RingtoneManager): copies it into the shared sounds of that kind, then broadcasts
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names read here and by the action of the result broadcast.
     */
    private static final String PREFIX = "com.mivorio.dev102374.app327326.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a missing item, a live stream, or any IOException or
        // RuntimeException from copying or setting the default all end in the ERROR broadcast.
        String result = "ERROR";
        if (item != null && !item.isLiveStream()) {
            try {
                // The MediaStore entry must exist and be filled before it is set as the default,
                // which is why copy returns its Uri.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // reported by the ERROR broadcast
            }
        }
        // The action is PREFIX + result, for example PREFIX + "RINGTONE_SET" on success.
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /** @return the MediaStore entry of the copy */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // The last path segment of the URL is used as display name, file name and MIME guess; for
        // example, ".../whistle.wav" gives "whistle.wav".
        String name = Uri.parse(item.url).getLastPathSegment();
        // Notification goes to Notifications and alarm to Alarms; any other type value, including
        // TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // An extension the guess does not know is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For a type other than the three, all three flags are false even though the file goes to
        // Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the MediaStore places the file by RELATIVE_PATH; before that, the
        // absolute DATA path in the public directory names it, so the directory is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        // A null from insert becomes an IOException, so onHandleIntent reports ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // The source is opened only after the row exists; the nested finally blocks close the
        // output before the input.
        InputStream in = open(item, folder);
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return uri;
    }

    /**
     * Assets are looked up under the folder when one is given, for example "sounds" and "bell.wav"
     * give "sounds/bell.wav"; local files use the path of the file Uri; anything else is read from
     * the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.url).getPath());
        }
        return new URL(item.url).openStream();
    }
}
