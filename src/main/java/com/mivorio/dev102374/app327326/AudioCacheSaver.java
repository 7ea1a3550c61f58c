package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes an {@link AudioCacheMap} to a file in the app's files folder and broadcasts SAVED or
 * ERROR with the file name. It writes a temporary file first and renames it, so a loader never
 * reads a half written index.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev102374.app327326.extra.AUDIO_CACHE");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            final File temp = getFileStreamPath(filename + ".tmp");
            try {
                final DataOutputStream out = new DataOutputStream(openFileOutput(temp.getName(), MODE_PRIVATE));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                if (temp.renameTo(getFileStreamPath(filename))) result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            temp.delete();
        }
        final Intent done = new Intent("com.mivorio.dev102374.app327326.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
        sendBroadcast(done);
    }
}
