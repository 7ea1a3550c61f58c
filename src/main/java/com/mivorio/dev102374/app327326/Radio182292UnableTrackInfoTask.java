/*
 * Closes the radio screen's getting-track-info dialog and then shows a long toast saying track
 * info could not be got.
 */
package com.mivorio.dev102374.app327326;

import android.widget.Toast;

final class Radio182292UnableTrackInfoTask implements Runnable
{
    final Radio182292 radio;
    
    Radio182292UnableTrackInfoTask(final Radio182292 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(Radio182292.DIALOG_GETTING_TRACK_INFO);
        // The radio activity serves as the toast's Context.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
