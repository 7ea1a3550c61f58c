package com.mivorio.dev102374.app327326;

/**
 * Fills the track info fields from the metadata, then swaps the progress dialog for the track info
 * dialog.
 */
final class Audio38010$17 implements MetadataListener
{

    final Audio38010 outer;

    final AudioItem item;

    Audio38010$17(Audio38010 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata params)
    {
        outer.removeDialog(3);	// Hide the "getting track info" dialog

        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;	   
        // With no metadata, the fields are set to empty strings so values from an earlier track
        // are not shown.
        if (params != null)
        {
            outer.trackInfoArtist = params.artist;
            outer.trackInfoAlbum = params.album;
            outer.trackInfoGenre = params.genre;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        
        // This path never has a station, so that field is always cleared.
        outer.trackInfoStation = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        outer.trackInfoAvailable = true;
        outer.notifyTrackInfoChanged();
        outer.showDialog(2);	// Show the "track info" dialog            
        Analytics.trackManagerEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
