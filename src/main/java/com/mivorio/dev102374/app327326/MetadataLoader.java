/*
 * Reads an asset's media tags on a background thread and hands the resulting TrackMetadata to the
 * listener on the main thread. doInBackground extracts the tags with MediaMetadataRetriever, and a
 * failure yields empty metadata instead of an exception. Cancelling clears the listener and
 * onPostExecute checks isCancelled, so a cancelled load delivers nothing.
 */
package com.mivorio.dev102374.app327326;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements CancelableRequest {
	/**
	 * Left non-final because onCancelled clears it.
	 */
	private MetadataListener listener;

	public MetadataLoader(MetadataListener listener) {
		super();
		this.listener = listener;
	}

	/**
	 * Only the first descriptor is read; a null one yields TrackMetadata.empty() without setting a
	 * data source.
	 */
	private static TrackMetadata extractMetadata(AssetFileDescriptor... afd) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		if (afd[0] != null) {
			try {
				AssetFileDescriptor file = afd[0];
				// Offset and length limit reading to this asset's range within the descriptor's
				// file.
				mmr.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

				return readMetadata(mmr);
			} catch (IllegalArgumentException illegal) {
				// Both catches log the failure and fall through to the empty result.
				illegal.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				// Runs after a successful return as well, so the retriever is released on every
				// path.
				try {
					mmr.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return TrackMetadata.empty();
	}

	/**
	 * The tags of the retriever's data source; RemoteMetadataLoader reads them the same way.
	 */
	static TrackMetadata readMetadata(MediaMetadataRetriever mmr) {
		// A tag the source lacks comes back as null; year and duration stay as the strings the
		// retriever returns.
		return new TrackMetadata.Builder()
				.title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
						mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
						: mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		return extractMetadata(params);
	}

	@Override
	protected void onCancelled() {
		// Drops the listener so a cancelled task no longer refers to it.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (!isCancelled()) {
			if (listener != null) {
				// onPostExecute runs on the main thread, so the listener may update views here.
				listener.onMetadataLoaded(metadata);
			}
		}
	}
}
