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
		// Only reasons -3 and -1 record the failing URL in lastBadHtml; any other reason is
		// ignored.
		switch (reason)
		{
		case -3:
		case -1:
			podcast.lastBadHtml = fileUrl;
			break;
		}
	}
}
