/*
 * Receives loaded metadata, fills the radio screen's track-info fields and opens the info dialog.
 * Title and description always come from the audio item, and a null metadata leaves artist, album
 * and year empty.
 */
package com.mivorio.dev102374.app327326;

final class Radio182292MetadataListener implements MetadataListener
{
    final Radio182292 radio;

    final AudioItem item;

    Radio182292MetadataListener(final Radio182292 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.radio.removeDialog(Radio182292.DIALOG_GETTING_TRACK_INFO);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared on every call, so no value from an earlier track remains.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // Listeners are notified only after every field is set, so they read complete values.
        this.radio.notifyTrackInfoChanged();
        this.radio.showDialog(Radio182292.DIALOG_TRACK_INFO);
        Analytics.trackManagerEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
