package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

/** The soundboard opened from the launcher's menu, playing through the SoundboardService a ScreenHarness runs. */
@RunWith(RobolectricTestRunner.class)
public class Audio38010Test {
    /**
     * Robolectric keeps showDialog's dialogs apart from the framework: it prepares them only once, removes
     * them without dismissing them and loses them in a rotation. This shadow leaves them to the framework, for
     * the rotation test. It needs a sandbox of its own (the package named with it, which holds nothing, makes one): in a sandbox
     * shared with other tests the screens' activities may keep the ShadowActivity made for them earlier.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(value = Activity.class, direct = true)
        interface Framework {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @ClassRule
    public static final TestRule SERVER = ScreenHarness.server();
    @Rule
    public final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio38010> controller;
    private RecyclerView list;

    @Before
    public void open() {
        controller = harness.openFromLauncher(Audio38010.class, "Sounds");
        list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses the row and picks Track info, after closing the dialog that is up. */
    private void select(int row) {
        ContextMenuBuilder menu = ScreenHarness.contextMenu(list.getChildAt(row));
        assertEquals("Track info", menu.getItem(0).getTitle());
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        ShadowDialog.reset();
        controller.get().onContextItemSelected(menu.getItem(0));
    }

    /** @return the fields the track info dialog shows, once it is up; null for a hidden one */
    private String shownInfo() {
        harness.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        return text(info, R.id.title_text) + " " + text(info, R.id.artist_text) + " " + text(info, R.id.album_text)
                + " " + text(info, R.id.genre_text) + " " + text(info, R.id.year_text) + " "
                + text(info, R.id.shoutcast_text) + " " + text(info, R.id.description_text);
    }

    @Test
    public void aTapPlaysTheSoundAndASecondTapStartsItAgain() {
        assertEquals("Sounds", controller.get().getSupportActionBar().getTitle());
        assertEquals(3, list.getChildCount());
        assertEquals("Knock, Knock", text(list.getChildAt(2), R.id.title_text));

        list.getChildAt(1).performClick();
        Intent play = shadowOf(harness.app).peekNextStartedService();
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        harness.idle();
        SoundboardService service = harness.service(SoundboardService.class);
        assertEquals("whistle.wav Playing", service.getCurrentItem().url + " " + service.getPlaybackState());
        Intent state = shadowOf(harness.app).getBroadcastIntents()
                .get(shadowOf(harness.app).getBroadcastIntents().size() - 1);
        assertEquals("Playing", state.getStringExtra(AudioService.PREFIX + "extra.STATE"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.current_mark).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.current_mark).getVisibility());

        harness.idleFor(Duration.ofMillis(600));
        assertTrue(service.getCurrentPosition() >= 600);
        list.getChildAt(1).performClick();
        harness.idle();
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    @Config(shadows = Audio38010Test.ManagedDialogs.class, instrumentedPackages = "com.mivorio.dev102374.app327326.none")
    public void trackInfoShowsTheTagsAndStaysAfterARotation() throws Exception {
        // A file descriptor is known by its offset in the apk, which names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource bell = DataSource.toDataSource("asset@" + harness.app.getAssets().openFd("bell.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Foley");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Home");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_GENRE, "Effects");
        select(0);
        String expected = "Bell Foley Home Effects null null A small bell, rung once.";
        assertEquals(expected, shownInfo());

        ShadowDialog.reset();
        controller.recreate();
        harness.idle();
        assertEquals(expected, shownInfo());
    }

    @Test
    public void trackInfoWithoutTagsShowsTheItemsOwnText() {
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        adapter.getItem(2).url = "gone.wav";
        select(2);
        assertEquals("Knock, Knock null null null null null Three knocks on a door.", shownInfo());

        // A live stream shows its station's 7.html status; one whose 7.html could not be read is not asked again.
        AudioItem stream = adapter.getItem(1);
        stream.url = "http://127.0.0.1:18001/";
        stream.type = AudioItem.TrackType.STREAM;
        select(1);
        assertTrue(shownInfo().matches("(?s)Whistle\n\n.* null null null null Online\n.* kbps A rising whistle\\."));
        stream.url = "http://127.0.0.1:1/";
        select(1);
        assertEquals("Whistle null null null null null A rising whistle.", shownInfo());
        select(1);
        assertNull(controller.get().trackInfoTask);
        assertEquals("Whistle null null null null null A rising whistle.", shownInfo());

        // A list reloaded meanwhile may have no item at the row any more.
        controller.get().onContextItemSelected(ScreenHarness.contextMenu(list.getChildAt(0)).add(6, 9, 0, "Track info"));
        harness.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
