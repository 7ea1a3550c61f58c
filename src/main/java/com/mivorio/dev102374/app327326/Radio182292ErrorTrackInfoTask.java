/*
 * Runs when track metadata cannot be read. It shows the track-info dialog with only the item's
 * title and description and blanks the other fields.
 */
package com.mivorio.dev102374.app327326;

final class Radio182292ErrorTrackInfoTask implements Runnable {
	final Radio182292 radio;
	final AudioItem item;

	Radio182292ErrorTrackInfoTask(Radio182292 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the info dialog opens, so both never show
		// together.
		this.radio.removeDialog(Radio182292.DIALOG_GETTING_TRACK_INFO);
		this.radio.resetTrackInfoState();
		this.radio.notifyTrackInfoChanged();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(Radio182292.DIALOG_TRACK_INFO);
		Analytics.trackManagerEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
