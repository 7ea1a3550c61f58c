package com.mivorio.dev102374.app327326;

/**
 * Receives the result of resolving the playback source for one item.
 */
final class Radio182292$15 implements RemoteTrackInfoTask.PlaylistCallback {
    final Radio182292 radio;
    final AudioItem item;

    Radio182292$15(final Radio182292 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoRetrieved(ShoutcastInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String trackInfoHtml, final int n) {
        switch (n) {
            // Only codes -1 and -3 keep the HTML. Every other code is ignored.
            case -1:
            case -3:
                this.radio.lastBadTrackInfoHtml = trackInfoHtml;
                break;
        }
    }
}
