/*
 * Drives MainActivity's board controls against a BoardStub on a local port and checks the command
 * codes that reach it. Each test sets the stub's reported state (version, position, flags, tool,
 * stored parameters) before launchConnected, then presses views or dialog buttons through expect,
 * which clears the stub's command log first and waits for the listed codes. expectNothing proves
 * an action sends nothing by following it with the T- marker "11". Status fields on the activity
 * are read after waitFor has run the main looper, because replies arrive on background threads.
 */
package com.nordarex.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import board.BoardStub;

import java.util.Arrays;

import org.junit.Test;

/** The board jobs of MainActivity, each against the board stand-in. */
public class BoardJobsTest extends BoardTestBase {

    @Test
    public void startAsksInfoStatusAndStepAndShowsThem() throws Exception {
        // Version 10 is the lowest chip version that gets tool and sensor commands; the test for
        // version 9 below shows the gate.
        board.version = 10;
        board.x = 1.5f;
        board.y = -2.25f;
        // 128 of 255 is 50.196 percent, which shows as "50.20%".
        board.temperature = 128;
        board.speedMul = 1.5f;
        board.packedTool = 0x49; // iteration 2, laser, type 1
        board.returnType = 1;
        QOOBOS values = new QOOBOS();
        values.STEP_POINT = 0.125;
        // The step parameter (23) is stored on the board, so the value the app reads at start can
        // be checked.
        store(23, values);
        // a saved picture that takes a while to decode: the board answers while onCreate still runs
        savePicture(picture(2000, 2000, Color.WHITE));

        launchConnected();
        // The app reads parameter 23 at start even while the large saved picture is still
        // decoding.
        waitForCommands("206 23");
        waitFor("the version", () -> text(R.id.text_version).equals("v1.10Laser<21"));
        assertTrue(text(R.id.text_info), text(R.id.text_info).startsWith("√ X:1.50 Y:-2.25"));
        assertEquals("50.20%", text(R.id.text_temperature));
        assertEquals("1.5", text(R.id.text_speed));
        // The step read from the board lands in QoobOS.STEP_POINT.
        assertEquals(0.125, activity.QoobOS.STEP_POINT, 1e-9);
    }

    @Test
    public void addressPanelOpensClosesAndAsksTheTypedAddress() throws Exception {
        launchConnected();
        View panel = activity.findViewById(R.id.linerIP);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Tapping the logo shows the hidden address panel.
        click(R.id.imageLogo);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Port 0 lets the system pick a free port, so this second board never clashes with the
        // first.
        BoardStub other = new BoardStub(0).start();
        try {
            String port = Integer.toString(other.port());
            ((EditText) activity.findViewById(R.id.et_port)).setText(port);
            click(R.id.button_IP);
            assertEquals(View.INVISIBLE, panel.getVisibility());
            // Command 99 asks for info, so its arrival at the second board proves the typed port
            // was used.
            waitFor("info from the typed address", () -> other.commands.contains("99"));

            // After a pause and resume, the fields are filled again from the saved settings, which
            // shows the typed address was kept.
            controller.pause().resume();
            assertEquals(port, text(R.id.et_port));
            assertEquals("127.0.0.1", text(R.id.et_ip));
        } finally {
            other.close();
        }
    }

    @Test
    public void jogAndControlsSendTheirCommands() {
        board.version = 10;
        launchConnected();
        int[] steps = {R.id.button_step_min, R.id.button_step_05, R.id.button_step_10, R.id.button_step_100};
        for (int i = 0; i < steps.length; i++) {
            int chosen = steps[i];
            // The four step buttons send 50 to 53 in order, and the chosen one is drawn with white
            // text.
            expect(() -> click(chosen), Integer.toString(50 + i));
            waitFor("the chosen step highlighted", () -> textColor(chosen) == 0xFFFFFFFF);
            // Every step button not chosen goes back to black text, so only one is highlighted at
            // a time.
            for (int other : steps) if (other != chosen) assertEquals(0xFF000000, textColor(other));
        }
        // Taps on the arrows send 60 to 63 and the zero button sends 59; long presses send 58 and
        // 180 to 183.
        expect(() -> click(R.id.button_step_right), "60");
        expect(() -> click(R.id.button_step_left), "61");
        expect(() -> click(R.id.button_step_up), "62");
        expect(() -> click(R.id.button_step_down), "63");
        expect(() -> click(R.id.button_step_zero), "59");
        expect(() -> longClick(R.id.button_step_zero), "58");
        expect(() -> longClick(R.id.button_step_left), "180");
        expect(() -> longClick(R.id.button_step_up), "181");
        expect(() -> longClick(R.id.button_step_right), "182");
        expect(() -> longClick(R.id.button_step_down), "183");
        expect(() -> click(R.id.button_temp_add), "10");
        expect(() -> click(R.id.button_temp_dec), "11");
        expect(() -> click(R.id.button_speed_add), "14");
        expect(() -> click(R.id.button_speed_dec), "15");

        board.flags = 1; // the reply to the tap reports power on
        expect(() -> click(R.id.button_power), "7");
        // The power button sends a different code once the status reply has set power_state, so
        // the test waits for it.
        waitFor("power on", () -> activity.power_state);
        // While power is on, a tap sends 6, and two long presses send 17 and then 16.
        expect(() -> click(R.id.button_power), "6");
        expect(() -> longClick(R.id.button_power), "17");
        expect(() -> longClick(R.id.button_power), "16");
    }

    @Test
    public void chipsBeforeVersion10GetNoToolOrSensorCommands() {
        // A chip below version 10 must get none of the tool or sensor commands that version 10
        // gets from these views.
        board.version = 9;
        launchConnected();
        // If any of these presses sent a command, it would show up before the "11" marker and the
        // log would not equal exactly ["11"].
        expectNothing(() -> {
            click(R.id.text_version);
            longClick(R.id.text_version);
            longClick(R.id.button_step_up);
            longClick(R.id.button_step_left);
        });
    }

    @Test
    public void toolTypeIterationAndReturnType() {
        board.version = 10;
        launchConnected();
        // A tap on the version sends 31. A long press opens a dialog that sends 30 only when its
        // positive button is pressed.
        expect(() -> click(R.id.text_version), "31");
        longClick(R.id.text_version);
        expect(() -> press(DialogInterface.BUTTON_POSITIVE), "30");
        // The info line and the vector view both send 33 on a long press; the screen info line
        // sends 32.
        expect(() -> longClick(R.id.text_info), "33");
        expect(() -> longClick(R.id.vectorView), "33");
        expect(() -> longClick(R.id.text_scr_info), "32");
    }

    @Test
    public void temperatureLongPressFiresOrPausesOnlyWhenPowered() {
        board.flags = 1;
        launchConnected();
        // With flags 1 (power on, not firing), a long press on the temperature sends 2.
        expect(() -> longClick(R.id.text_temperature), "2");
        board.flags = 3;
        // The T+ tap is used only to get a fresh status reply, so the new flags reach the
        // activity.
        expect(() -> click(R.id.button_temp_add), "10");
        waitFor("the fire flag", () -> activity.GL_CHIP_FIRE);
        // Once GL_CHIP_FIRE is set, the same long press sends 3 instead of 2.
        expect(() -> longClick(R.id.text_temperature), "3");

        board.flags = 0;
        expect(() -> click(R.id.button_temp_add), "10");
        waitFor("power off", () -> !activity.power_state);
        // With power off, the long press sends nothing at all.
        expectNothing(() -> longClick(R.id.text_temperature));
    }

    @Test
    public void playWhileRunningStops() {
        // Flags 5 report the board as running, which sets play_state after connecting.
        board.flags = 5;
        launchConnected();
        waitFor("running", () -> activity.play_state);
        // Play while running sends 3 and nothing else.
        expect(() -> click(R.id.button_play), "3");
    }

    @Test
    public void playWithTheLoadedPictureRunsFromSd() {
        launchConnected();
        // With the app's loaded picture on the board, play sends 101 followed by the status poll
        // 12.
        expect(() -> click(R.id.button_play), "101", "12");
        settle(300);
        // After waiting 300 ms, 101 must appear only once, so the later status polls do not start
        // the job again.
        assertEquals(1, count("101"));

        // away from 0,0 the board pauses and RUN starts the nichrome tool over
        board.x = 1;
        // T+ refreshes the status, so GL_X picks up the new position of 1.
        expect(() -> click(R.id.button_temp_add), "10");
        waitFor("idle, away from 0,0", () -> !activity.play_state && activity.GL_X == 1);
        // Away from 0,0, play sends 2 and opens a dialog whose positive button sends 101.
        expect(() -> click(R.id.button_play), "2");
        expect(() -> press(DialogInterface.BUTTON_POSITIVE), "101");
    }

    @Test
    public void awayFromOriginOtherToolsStartResumeOrContinue() {
        board.x = 1;
        board.packedTool = 2 << 2; // laser
        launchConnected();
        // After RUN, each of the three buttons of the next dialog sends its own code: neutral 101,
        // negative 102, positive 103.
        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE};
        String[] commands = {"101", "102", "103"};
        for (int i = 0; i < buttons.length; i++) {
            int button = buttons[i];
            // play_state must be false before each round; while it is true, play sends the stop
            // command instead, as the running test shows.
            waitFor("idle", () -> !activity.play_state);
            expect(() -> click(R.id.button_play), "2");
            press(DialogInterface.BUTTON_POSITIVE); // RUN
            expect(() -> press(button), commands[i]);
        }
    }

    @Test
    public void playWithAnotherPictureOffersSendOrRun() {
        // With a board control byte of 7, play sends only the status poll 12 and asks in a dialog
        // before running.
        board.controlByte = 7;
        launchConnected();
        expect(() -> click(R.id.button_play), "12");
        waitFor("idle", () -> !activity.play_state);
        expect(() -> press(DialogInterface.BUTTON_POSITIVE), "101"); // Run
    }

    @Test
    public void restoreReadsWritesAndSendsTheStep() {
        QOOBOS values = new QOOBOS();
        values.RUN_STEP = 1234;
        // RUN_STEP is stored in parameter 17; the restore dialog reads it and writes it back.
        store(17, values);
        launchConnected();

        // A long press on play reads parameter 17, and its value of 1234 fills the dialog field.
        expect(() -> longClick(R.id.button_play), "206 17");
        EditText step = latestDialog().findViewById(R.id.etRestore);
        assertEquals("1234", step.getText().toString());
        step.setText("77");
        // OK first writes 205 17 with the new step and then sends 184, in that order and with
        // nothing else.
        expect(() -> press(DialogInterface.BUTTON_POSITIVE), "205 17", "184");
        assertEquals(Arrays.asList("205 17", "184"), board.commands);
        // 77 fits in one byte, so it is the first byte of the stored parameter.
        assertEquals(77, board.parameters.get(17)[0]);

        expect(() -> longClick(R.id.button_play), "206 17");
        ((EditText) latestDialog().findViewById(R.id.etRestore)).setText("");
        // With an empty field, OK sends nothing.
        expectNothing(() -> press(DialogInterface.BUTTON_POSITIVE));

        expect(() -> longClick(R.id.button_play), "206 17");
        // Cancel sends 99, asking for info again.
        expect(() -> press(DialogInterface.BUTTON_NEGATIVE), "99");
    }

    @Test
    public void jobEndAsksInfoNotifiesAndVibratesOnce() {
        board.flags = 5;
        launchConnected();
        waitFor("running", () -> activity.play_state);
        // The log is cleared so that the 12 waited for next is a new poll made while running.
        board.commands.clear();
        waitForCommands("12"); // the status poll while running
        // Changing flags from 5 to 1 makes the next poll see the job as finished.
        board.flags = 1;
        waitForCommands("99");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        // Notification id 1 carries the job-end text, which starts with "Start ".
        assertTrue(shadowOf(notifications).getNotification(1).extras.getCharSequence("android.text").toString().startsWith("Start "));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The job end vibrates once for 400 ms.
        waitFor("the vibration", () -> shadowOf(vibrator).getMilliseconds() == 400);
        settle(1000);
        // After another second of polling, 99 must still appear only once, so the end is handled
        // once and not on every idle poll.
        assertEquals(1, count("99"));
    }

    /**
     * Reads the button's current text colour; the step highlight is checked through it.
     */
    private int textColor(int id) {
        return ((Button) activity.findViewById(id)).getCurrentTextColor();
    }
}
