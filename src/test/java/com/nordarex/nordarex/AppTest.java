/*
 * Checks MainActivity and the Tools screen under Robolectric: a launch with no board listening,
 * whether the temperature and speed row fits on the default screen, and how Tools fills its fields
 * from intent extras. The first two tests use BoardTestBase for the board stub, the saved address
 * and the launch and wait helpers. The third builds Tools directly from an intent.
 */
package com.nordarex.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends BoardTestBase {

    @Test
    public void startsWithItsLayoutAndShowsNoConnectionWithoutBoard() throws Exception {
        // The port comes from a socket that was opened and then closed again, so the connection
        // attempt is refused and no board ever answers.
        pointAt(deadPort());
        MainActivity app = launch();
        TextView info = app.findViewById(R.id.text_info);
        assertNotNull(app.findViewById(R.id.button_play));
        // The info line is filled in later, from the failed connection attempt, so the check waits
        // until it has text.
        waitFor("the info line", () -> info.getText().length() > 0);
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("×"));
        // Without a board the connect flag must stay false, even though the activity started
        // normally.
        assertEquals(false, app.connect);
    }

    @Test
    public void temperatureAndSpeedRowShowsWholeOnTheDefaultScreen() {
        // 255 is the full raw temperature and shows as "100.00%", the widest value the field can
        // hold, so the layout check below runs on the longest text.
        board.temperature = 255;
        board.speedMul = 10;
        launchConnected();
        // The layout is checked only after both values are shown, because the views are measured
        // with the real text in them.
        waitFor("the status", () -> text(R.id.text_temperature).equals("100.00%") && text(R.id.text_speed).equals("10.0"));
        int screen = activity.getWindow().getDecorView().getWidth();
        int right = 0;
        // These six views sit left to right in one row, and the loop walks them in that order.
        for (int id : new int[] {R.id.button_temp_dec, R.id.text_temperature, R.id.button_temp_add,
                R.id.button_speed_dec, R.id.text_speed, R.id.button_speed_add}) {
            TextView view = activity.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            String name = view.getText().toString();
            // right holds the end of the previous view, starting at 0, so each view must begin at
            // or after the end of the one before it.
            assertTrue(name + " starts after the one before it", at[0] >= right);
            right = at[0] + view.getWidth();
            assertTrue(name + " ends inside the screen", right <= screen);
            assertEquals(name + " on one line", 1, view.getLineCount());
            // The width of the laid-out first line must fit between the paddings, so no text is
            // clipped inside its view.
            assertTrue(name + " shows whole", view.getLayout().getLineWidth(0) <= view.getWidth()
                    - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
        }
    }

    @Test
    public void toolsScreenShowsItsExtras() {
        // The extras have mixed types (int port, double step, byte type and flag, float xmm), and
        // each must reach its field with the right formatting.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tools.class)
                .putExtra("point", "shop").putExtra("port", 8888).putExtra("step", 0.25)
                .putExtra("type", (byte) 2).putExtra("xmm", 40f).putExtra("yinvert", (byte) 1);
        Tools tools = Robolectric.buildActivity(Tools.class, intent).setup().get();
        assertEquals("shop", ((EditText) tools.findViewById(R.id.et_Point)).getText().toString());
        assertEquals("8888", ((EditText) tools.findViewById(R.id.et_Port)).getText().toString());
        // A step of 0.25 shows with three decimals as "0.250", while xmm 40f shows with two as
        // "40.00".
        assertEquals("0.250", ((EditText) tools.findViewById(R.id.et_Step)).getText().toString());
        assertEquals("2", ((EditText) tools.findViewById(R.id.et_Type)).getText().toString());
        assertEquals("40.00", ((EditText) tools.findViewById(R.id.et_Xmm)).getText().toString());
        // A yinvert byte of 1 shows as a checked box.
        assertTrue(((CheckBox) tools.findViewById(R.id.cb_Yinvert)).isChecked());
    }
}
