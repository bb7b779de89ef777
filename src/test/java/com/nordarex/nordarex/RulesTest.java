/*
 * Checks the rules the app's jobs depend on, each test on its own fresh objects. The planner tests
 * trace a path through QOOBOS.line and compare the total time or the per-tic speeds against the
 * segment lengths and the acceleration. The parameter test packs values into command buffers,
 * reverses them as the board reply would, and reads them back. The MainActivity tests run the size
 * dialog under Robolectric and call sampling and shared-image handling directly.
 */
package com.nordarex.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the planner, parameter packing, the size dialog, sampling, shared paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Plans a path from 0,0 as send_run does, the last point forced, and gives the planned time. */
    static long time(QOOBOS planner, double feed, double... xy) {
        planner.begin();
        planner.line(0, 0, 0, 0, feed, 0);
        for (int i = 0; i < xy.length; i += 2) planner.line(xy[i], xy[i + 1], 0, 0, feed, 1);
        // The last point is passed again with flag 2, so xy must hold at least one x,y pair or
        // this index falls below zero.
        planner.line(xy[xy.length - 2], xy[xy.length - 1], 0, 0, feed, 2);
        return planner.TimeTotal;
    }

    static QOOBOS machine() {
        QOOBOS planner = new QOOBOS();
        // A fresh, reset planner for each path keeps the compared times independent of each other.
        planner.reset();
        return planner;
    }

    @Test
    public void plannerTimesFollowLengthCornersAndTheAxisLimit() {
        long shortPath = time(machine(), 1000, 10, 0);
        long longPath = time(machine(), 1000, 20, 0);
        assertTrue(shortPath + " < " + longPath, shortPath > 0 && shortPath < longPath);

        // Both paths are 20 mm long, so only the turn at 10,0 can make the corner path slower.
        long straight = time(machine(), 1000, 10, 0, 20, 0);
        long corner = time(machine(), 1000, 10, 0, 10, 10);
        assertTrue(straight + " < " + corner, straight < corner);

        // X.v_forsage caps the feed: above it the feed no longer matters, lowering it slows the move
        long capped = time(machine(), 1e6, 10, 0);
        // A feed of 1e6 is already above the axis cap, so ten times more changes nothing.
        assertEquals(capped, time(machine(), 1e7, 10, 0));
        QOOBOS slowX = machine();
        slowX.X.v_forsage = 5000;
        slowX.begin();
        assertTrue(capped < time(slowX, 1e6, 10, 0));
    }

    @Test
    public void plannerReachesThePeakAfterTheAccelerationLength() {
        // Tics are recorded before the real call, so the list follows the order the planner emits
        // them.
        List<double[]> tics = new ArrayList<>(); // each tic: x reached, speed at its start, speed at its end
        QOOBOS planner = new QOOBOS() {
            @Override
            void rs_tic(GL_METRIK cp, double Vfx, double Vfy, double Vfz, double Vfa, double Vex, double Vey, double Vez, double Vea, double Vs) {
                tics.add(new double[] {cp.X, Vfx, Vex});
                super.rs_tic(cp, Vfx, Vfy, Vfz, Vfa, Vex, Vey, Vez, Vea, Vs);
            }
        };
        planner.reset();
        // from 0.2 to 1.2 the head speeds up from its start to a peak below cruise, then slows for the corner
        time(planner, 3000, 0.2, 0, 1.2, 0, 1.2, 1);
        // Tic 1 is taken as the rise after reaching 0.2 and tic 2 as the fall towards the corner
        // at 1.2.
        double[] up = tics.get(1), down = tics.get(2);
        assertTrue(up[1] > down[2]);
        // From x = x0 + (v1² − v0²) / 2A, the peak is where acceleration from 0.2 ends.
        assertEquals(0.2 + (up[2] * up[2] - up[1] * up[1]) / (2 * planner.X.A), up[0], 1e-6);
        // Braking back from 1.2 must meet the same point, so the rise and fall join with no cruise
        // between them.
        assertEquals(1.2 - (down[1] * down[1] - down[2] * down[2]) / (2 * planner.X.A), up[0], 1e-6);
    }

    @Test
    public void parametersSurviveTheBoardsByteOrder() {
        QOOBOS sent = machine();
        sent.X.invert = 1;
        sent.CLEARNING = 7;
        sent.TYPE = 2;
        sent.RUN_STEP = 123456;
        sent.PORT = 8888;
        sent.X.v_start = 901;
        sent.Y.v_time = 450;
        sent.STEP_POINT = 0.125;
        sent.Y.mm = 640.5f;
        sent.SPEED_MUL = 1.75;
        sent.POINT = "workshop";
        sent.IP = "10.0.0.7";
        sent.PASSWORD = "p4ss";
        // read is never reset, so every asserted value has to arrive through the buffers.
        QOOBOS read = new QOOBOS();
        for (int number : new int[] {4, 9, 2, 17, 21, 25, 31, 23, 28, 20, 160, 190, 220}) {
            byte[] command = new byte[32];
            sent.parameter_to_buffer(number, command);
            // the board answers bytes 2..31 from recv[0]; SendCommand stores recv[i] at [31 - i]
            byte[] reply = new byte[32];
            // With i from 0 to 29, command[2] lands in reply[31] and command[31] in reply[2].
            for (int i = 0; i < 30; i++) reply[31 - i] = command[2 + i];
            read.buffer_to_parameter(number, reply);
        }
        assertEquals(1, read.X.invert);
        assertEquals(7, read.CLEARNING);
        assertEquals(2, read.TYPE);
        assertEquals(123456, read.RUN_STEP);
        assertEquals(8888, read.PORT);
        assertEquals(901, read.X.v_start);
        assertEquals(450, read.Y.v_time);
        assertEquals(0.125, read.STEP_POINT, 0);
        assertEquals(640.5f, read.Y.mm, 0);
        assertEquals(1.75, read.SPEED_MUL, 0);
        assertEquals(Arrays.asList("workshop", "10.0.0.7", "p4ss"), Arrays.asList(read.POINT, read.IP, read.PASSWORD));
    }

    @Test
    public void sizeDialogTiesMillimetresStepAndPixelsAndRecoversFromAnEmptyField() throws Exception {
        // With the board unreachable, the step keeps 0.35 mm.
        BoardTestBase.pointAt(BoardTestBase.deadPort());
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancelling the timer stops background polling from changing fields while the dialog is
        // tested.
        app.mTimer.cancel();
        app.GL_WIDTH_NEW = 200;
        app.GL_HEIGHT_NEW = 100;
        app.findViewById(R.id.imageRotary).performLongClick(); // no board: step stays 0.35
        BoardTestBase.waitFor("the size dialog", () -> app.resize.getDialog() != null);
        Dialog size = app.resize.getDialog();
        EditText pxX = size.findViewById(R.id.etXpx), pxY = size.findViewById(R.id.etYpx);
        EditText mmX = size.findViewById(R.id.etXmm), mmY = size.findViewById(R.id.etYmm);
        EditText step = size.findViewById(R.id.etStepmm);
        // 200 px × 0.35 mm gives 70 mm, and 100 px gives 35 mm.
        assertEquals(Arrays.asList("200", "100", "70", "35"), BoardTestBase.texts(pxX, pxY, mmX, mmY));

        mmX.setText("35");
        // 35 mm ÷ 0.35 gives 100 px, the 2:1 ratio gives 50 px, and 50 × 0.35 = 17.5 shows as 17.
        assertEquals(Arrays.asList("100", "50", "35", "17"), BoardTestBase.texts(pxX, pxY, mmX, mmY));
        mmY.setText("10");
        // 10 mm ÷ 0.35 = 28.57 shows as 28 px, which the ratio doubles to 56.
        assertEquals(Arrays.asList("56", "28", "20", "10"), BoardTestBase.texts(pxX, pxY, mmX, mmY));
        step.setText("0.5");
        // With the millimetres kept at 20 × 10, a 0.5 mm step halves the pixel counts from 40 × 20
        // mm to 40 × 20 px.
        assertEquals(Arrays.asList("40", "20"), BoardTestBase.texts(pxX, pxY));

        // Clearing first checks that an empty field does not stop the next value from being
        // applied: 80 px × 0.5 gives 40 mm.
        pxX.setText("");
        pxX.setText("80");
        assertEquals(Arrays.asList("80", "40", "40", "20"), BoardTestBase.texts(pxX, pxY, mmX, mmY));

        pxY.setText(""); // OK with a cleared field leaves the size as it was
        BoardTestBase.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(200, 100), Arrays.asList(app.GL_WIDTH_NEW, app.GL_HEIGHT_NEW));
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveTheBoundOnTheTurnedPicture() {
        MainActivity app = new MainActivity();
        // At 4 the sides are 1000 × 750, and another halving would give 500 × 375, below the 500
        // bound.
        assertEquals(4, app.calculateInSampleSize(bounds(4000, 3000), 500, 500));
        assertEquals(1, app.calculateInSampleSize(bounds(400, 300), 500, 500));
        assertEquals(2, app.calculateInSampleSize(bounds(4000, 400), 1000, 100));
        app.GL_ROTATE = 1;
        // Turned, the 400 side is compared with the 1000 bound, so no halving is expected.
        assertEquals(1, app.calculateInSampleSize(bounds(4000, 400), 1000, 100));
    }

    static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    @Test
    public void sharedImagePathsMapToStorageAndResetThePicture() {
        MainActivity app = new MainActivity();
        List<String> paths = new ArrayList<>();
        for (String uri : new String[] {"content://files/external_files/Pictures/a.png", "content://media/media/b.png",
                "file:///sdcard/c.png"}) {
            // Each call starts from non-zero rotation, width and control code, so the check below
            // proves the reset.
            app.GL_ROTATE = 3;
            app.GL_WIDTH_NEW = 5;
            app.GL_FULLCONTROLCODE = 301;
            app.handleSendImage(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)));
            paths.add(app.GL_FILE);
            assertEquals(Arrays.asList(0, 0, 0), Arrays.asList((int) app.GL_ROTATE, app.GL_WIDTH_NEW, app.GL_FULLCONTROLCODE));
        }
        // Both content paths map under storage/emulated/0, dropping external_files and the media
        // prefix, while a file URI keeps its path.
        assertEquals(Arrays.asList("storage/emulated/0/Pictures/a.png", "storage/emulated/0/b.png", "/sdcard/c.png"), paths);

        // An intent without EXTRA_STREAM leaves the previous file in place.
        app.handleSendImage(new Intent(Intent.ACTION_SEND));
        assertEquals("/sdcard/c.png", app.GL_FILE);
    }
}
