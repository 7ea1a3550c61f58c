/*
 * Calls SetRingtoneService's handler directly on a created instance and learns the outcome from
 * the last broadcast it sent. An asset sound is copied into a media store entry that then becomes
 * the system ringtone, while a stream item is answered with the error action.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Setting a sound from the list as the ringtone, as the screens' menus would. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev102374.app327326.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent runs synchronously on this thread, so its broadcast is already recorded
        // when the list is read next.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The service may broadcast more than once, so only the most recent action is taken as the
        // result.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetSoundBecomesTheRingtone() {
        Uri entry = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // This stream collects whatever the service writes into the new media entry, so its size
        // shows how much of the asset was copied.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);

        String result = setRingtone(new AudioItem("bell.wav", "Bell", "", AudioItem.TrackType.AUDIO));
        assertEquals(P + "RINGTONE_SET", result);
        // The system RINGTONE setting must name the same entry the bytes went to.
        assertEquals(entry.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(4942, copy.size());
    }

    @Test
    public void liveStreamIsRefused() {
        String result = setRingtone(new AudioItem("http://127.0.0.1:18001/", "Station", "", AudioItem.TrackType.STREAM));
        assertEquals(P + "ERROR", result);
    }
}
