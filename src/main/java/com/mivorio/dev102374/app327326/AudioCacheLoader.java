/*
 * Runs on the IntentService worker thread: it resolves the FILENAME extra to a file in the app's
 * private files folder, decodes it with AudioCacheMap.read, and reports the outcome in a single
 * broadcast. The action suffix and the extras depend only on whether a map was produced.
 */
package com.mivorio.dev102374.app327326;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} written by {@link AudioCacheSaver} and broadcasts LOADED with the
 * map, or ERROR, with the file name. A file that isn't there yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev102374.app327326.extra.FILENAME");
        AudioCacheMap cache = null;
        // A null or empty name skips the file completely, so cache stays null and ERROR is
        // broadcast with that same name, which may be null.
        if (filename != null && filename.length() > 0) {
            final File file = getFileStreamPath(filename);
            try {
                if (!file.exists()) {
                    cache = new AudioCacheMap();
                } else {
                    final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                    try {
                        // Any IOException from read, including one for an unknown state name,
                        // leaves cache null, so the result is ERROR and never a partly read map.
                        cache = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent done = new Intent("com.mivorio.dev102374.app327326.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev102374.app327326.extra.FILENAME", filename);
        // Receivers of LOADED can rely on the AUDIO_CACHE extra, while ERROR carries only the file
        // name.
        if (cache != null) done.putExtra("com.mivorio.dev102374.app327326.extra.AUDIO_CACHE", cache);
        sendBroadcast(done);
    }
}
