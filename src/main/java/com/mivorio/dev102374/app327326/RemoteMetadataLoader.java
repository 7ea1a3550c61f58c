package com.mivorio.dev102374.app327326;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file from its URL, as MetadataLoader does for an
 * asset. TrackMetadata.empty() when the file can't be read; a cancelled loader never calls back.
 */
public final class RemoteMetadataLoader extends AsyncTask<String, Void, TrackMetadata> implements CancelableRequest {
    private MetadataListener listener;

    public RemoteMetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(urls[0], new HashMap<String, String>());
            return MetadataLoader.readMetadata(mmr);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
