package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The screen's playback controls with the real AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String[] ASSETS = {"morning.wav", "evening.wav", "bonus1.wav", "bonus2.wav"};
    private AppHost host;
    private Audio523084 activity;
    private AudioService service;

    @Before
    public void giveTheAssetsMediaInfo() throws IOException {
        // An asset's file descriptor is told apart by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < ASSETS.length; i++) {
            try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSETS[i])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(61000 + 1000 * i, 0));
            }
        }
    }

    private void startScreen(Intent intent) {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio523084.class, intent).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tappingATrackPlaysIt() {
        startScreen(new Intent());
        row(1).performClick();
        host.run();

        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(62000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:02", text(R.id.time_total));
    }
}
