/*
 * Relays one RemoteTrackInfoTask's outcome for a single AudioItem to its Radio182292: on failure
 * onError comes first and may record the stream URL in lastBadTrackInfoUrl, then onInfoRetrieved
 * passes the status, or ShoutcastInfo.empty(), to showTrackInfo.
 */
package com.mivorio.dev102374.app327326;

final class Radio182292TrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {
    final Radio182292 radio;
    final AudioItem item;

    Radio182292TrackInfoCallback(final Radio182292 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoRetrieved(ShoutcastInfo trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String streamUrl, final int reason) {
        switch (reason) {
            // Only PAGE_NOT_FETCHED and NOT_A_7_HTML_PAGE keep the URL; other reasons are ignored.
            case RemoteTrackInfoTask.PAGE_NOT_FETCHED:
            case RemoteTrackInfoTask.NOT_A_7_HTML_PAGE:
                // FETCH_INTERRUPTED is left out because a timed-out or cut-short page may well
                // answer next time.
                this.radio.lastBadTrackInfoUrl = streamUrl;
                break;
        }
    }
}
