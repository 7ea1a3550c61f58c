/*
 * Passes a retrieved ShoutcastInfo with the stored item to podcast.showTrackInfo; on error only
 * NOT_A_7_HTML_PAGE and PAGE_NOT_FETCHED record the stream URL in lastBad7Html, and other reasons
 * are dropped.
 */
package com.mivorio.dev102374.app327326;

final class Podcast30206TrackInfoCallback implements
		RemoteTrackInfoTask.PlaylistCallback
{
	final Podcast30206 podcast;
	final AudioItem item;
	
	Podcast30206TrackInfoCallback(Podcast30206 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onInfoRetrieved(ShoutcastInfo info)
	{
		podcast.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String streamUrl, int reason)
	{
		switch (reason)
		{
		case RemoteTrackInfoTask.NOT_A_7_HTML_PAGE:
		case RemoteTrackInfoTask.PAGE_NOT_FETCHED:
			podcast.lastBad7Html = streamUrl;
			break;
		}
	}
}
