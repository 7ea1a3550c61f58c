/*
 * Runnable for the path where metadata could not be read: it closes the progress dialog, resets
 * and prepares the track-info view, fills only the item's title and description with every other
 * field blank, shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev102374.app327326;

final class Podcast30205ErrorTrackInfoTask implements Runnable
{
	final Podcast30205 podcast;
	final AudioItem item;
	
	Podcast30205ErrorTrackInfoTask(Podcast30205 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast30205.DLG_PROGRESS);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoView();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoFields();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast30205.DLG_TRACKINFO);
		Analytics.trackManagerEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
