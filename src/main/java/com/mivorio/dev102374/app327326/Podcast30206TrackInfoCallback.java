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
	public final void onError(String fileUrl, int reason)
	{
		switch (reason)
		{
		case -3:
		case -1:
			podcast.lastBad7Html = fileUrl;
			break;
		}
	}
}
