package com.mivorio.dev102374.app327326;

/**
 * Forwards playlist track info to the activity and keeps status messages that carry a filename.
 */
final class Audio38010$16 implements RemoteTrackInfoTask.PlaylistCallback
{
    final Audio38010 outer;
    final AudioItem item;

    Audio38010$16(Audio38010 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoRetrieved(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String filename, int what)
    {
        switch (what)
        {
        // Both -3 and -1 store the reported filename as the text of the track info message.
        case -3: 
        case -1: 
        	outer.trackInfoMessage = filename;
            return;

        default:
        	return;    // Other values are ignored.
        }
    }
}
