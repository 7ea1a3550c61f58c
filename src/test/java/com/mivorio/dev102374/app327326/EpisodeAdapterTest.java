/*
 * Binds every row of a three-track list through EpisodeAdapter and reads each row's status text,
 * with "-" standing for a hidden one. The expected result is that only the downloading remote file
 * shows a status, and nothing shows once the cache is removed.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache state a row shows: only for remote files the cache knows, and only while the adapter has one. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeAdapterTest {

    @Test
    public void rowsShowTheCacheStateOfRemoteFilesOnly() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The middle track is typed "stream"; the other two are "audio" files.
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List").addTracks(
                new String[] {"http://127.0.0.1:18000/podcast30205/low-notes.wav", "http://127.0.0.1:18001/",
                        "http://127.0.0.1:18000/podcast30205/tuning-up.wav"},
                new String[] {"Low Notes", "Station", "Tuning Up"}, new String[] {"", "", ""},
                new String[] {"audio", "stream", "audio"}).build();
        AudioCacheMap cache = new AudioCacheMap();
        // The first file is downloading. The stream has a queued entry but still shows nothing,
        // and the third file has no entry and shows nothing.
        cache.setStatus("http://127.0.0.1:18000/podcast30205/low-notes.wav", CacheItem.CacheState.DOWNLOADING);
        cache.setStatus("http://127.0.0.1:18001/", CacheItem.CacheState.QUEUED);
        EpisodeAdapter adapter = new EpisodeAdapter(context, null, null, playlist, cache, R.layout.audio_list_row_radio182292);
        assertEquals("Downloading,-,-", statuses(context, adapter));
        // With no cache at all, every row hides its status.
        adapter.setCache(null);
        assertEquals("-,-,-", statuses(context, adapter));
    }

    private static String statuses(ContextThemeWrapper context, EpisodeAdapter adapter) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder bound to position i, so no earlier binding can carry
            // over.
            EpisodeAdapter.RowHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
            adapter.onBindViewHolder(row, i);
            TextView status = row.itemView.findViewById(R.id.status_text);
            text.append(i > 0 ? "," : "").append(status.getVisibility() == View.VISIBLE ? status.getText() : "-");
        }
        return text.toString();
    }
}
