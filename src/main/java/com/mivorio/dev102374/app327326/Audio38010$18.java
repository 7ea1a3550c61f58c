package com.mivorio.dev102374.app327326;

/**
 * Shows track info when the metadata could not be read. Only the item's title and description are
 * filled in; the other fields are blanked.
 */
final class Audio38010$18 implements Runnable
{

    final Audio38010 outer;

    final AudioItem item;

    Audio38010$18(Audio38010 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);	// Hide the "getting track info" dialog

        outer.resetTrackInfoState();
        outer.notifyTrackInfoChanged();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoStation = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.trackInfoAvailable = true;
        // The analytics label keeps this path apart from the metadata one.
        outer.showDialog(2);	// Show the "track info" dialog            
        Analytics.trackManagerEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
