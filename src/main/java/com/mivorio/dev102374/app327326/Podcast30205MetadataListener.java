/*
 * Listener that fills the podcast's track-info fields from loaded metadata, takes title and
 * description from the item, always clears the shoutcast field, then shows the track-info dialog
 * and logs an analytics event.
 */
package com.mivorio.dev102374.app327326;

final class Podcast30205MetadataListener implements MetadataListener
{
	final Podcast30205 podcast;
	final AudioItem item;
	
	Podcast30205MetadataListener(Podcast30205 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// Dialog 3 is removed first. The fields are filled before updateTrackInfoFields and
		// showDialog(Podcast30205.DLG_TRACKINFO). Null metadata leaves artist, album and year as empty strings.
		podcast.removeDialog(Podcast30205.DLG_PROGRESS);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (metadata != null)
		{
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoFields();
		podcast.showingTrackInfo = true;
		// Here the view is prepared after the fields have been pushed, whereas the error task
		// prepares it before filling them.
		podcast.prepareTrackInfoView();
		podcast.showDialog(Podcast30205.DLG_TRACKINFO);
		Analytics.trackManagerEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
