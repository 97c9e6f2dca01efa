package com.cydaria.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's screen in its host and prints what it shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTitleTracksAndStatus() {
        AppHost host = new AppHost();
        Audio523084 activity = Robolectric.buildActivity(Audio523084.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        StringBuilder screen = new StringBuilder("Toolbar: " + activity.getSupportActionBar().getTitle() + "\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            screen.append("Track ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.track_row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.track_row_description)).getText()).append("\n");
        }
        String status = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        screen.append("Status: ").append(status);
        System.out.println(screen);

        assertEquals("Last Hits", activity.getSupportActionBar().getTitle());
        assertEquals(4, list.getChildCount());
        assertEquals("Bonus one", ((TextView) list.getChildAt(2).findViewById(R.id.track_row_title)).getText());
        assertEquals(activity.getString(R.string.no_track), status);
    }
}
