package com.mivorio.dev102374.app327326;

final class Podcast30205TrackInfoCallback implements
		RemoteTrackInfoTask.PlaylistCallback
{
	final Podcast30205 podcast;
	final AudioItem item;
	
	Podcast30205TrackInfoCallback(Podcast30205 podcast, AudioItem item)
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
	public final void onError(String fileUrl, int reason)
	{
		// Only reasons NOT_A_7_HTML_PAGE and PAGE_NOT_FETCHED record the failing URL in
		// lastBadHtml; any other reason is ignored.
		switch (reason)
		{
		case RemoteTrackInfoTask.NOT_A_7_HTML_PAGE:
		case RemoteTrackInfoTask.PAGE_NOT_FETCHED:
			podcast.lastBadHtml = fileUrl;
			break;
		}
	}
}
