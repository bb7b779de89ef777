package com.nordarex.nordarex;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README), not a test: runs MainActivity in Robolectric with its settings pointed at a
 * board on this machine, port -Dboard.port (default 8888), and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        BoardTestBase.pointAt(Integer.getInteger("board.port", 8888));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardTestBase.settle(1500);
        for (int id : new int[] {R.id.text_version, R.id.text_info, R.id.text_scr_info, R.id.text_temperature, R.id.text_speed}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": " + ((TextView) app.findViewById(id)).getText());
        }
        app.mTimer.cancel();
    }
}
