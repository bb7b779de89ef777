/*
 * Checks MainActivity's picture handling against a BoardStub: picking, sharing, rotating and
 * resizing a picture, uploading it with its estimate and trailer, the PIN-gated maintenance and
 * settings paths, and keeping the picture state across a restart. Pictures are PNG temp files
 * built by BoardTestBase.picture, and a picked image reaches the app through the MediaProvider
 * content provider here. Parameters stored on the board with store let the app's parameter reads
 * return known values. The tests compare the stub's command log, its received image and trailer,
 * and the activity's fields and preview with values worked out from PIXELS.
 */
package com.nordarex.nordarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Picture, upload, estimate, settings and maintenance jobs of MainActivity against the board stand-in. */
public class PictureJobsTest extends BoardTestBase {

    // 3 x 2: red, green, blue over white, black, gray
    static final int[] PIXELS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, 0xFF808080};
    /**
     * The parameters the app reads, in this order, before it estimates or uploads a picture.
     */
    static final int[] SEND_READS = {4, 24, 26, 25, 27, 5, 28, 30, 29, 31, 9, 23};
    /**
     * The parameters read and written back by the settings screen, in order: SEND_READS followed
     * by seven more.
     */
    static final int[] ALL_PARAMETERS = {4, 24, 26, 25, 27, 5, 28, 30, 29, 31, 9, 23, 20, 2, 3, 160, 220, 190, 21};

    /** Plays the media store: answers the DATA column of any picked image with this path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query returns this path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The query ignores the URI, projection and selection, and returns a single row with
            // only the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        /**
         * The provider takes no writes: insert returns null, and delete and update change no rows.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Gray level with the BT.601 luma weights, truncated by the int cast; red gives 0.299 × 255 =
     * 76.2, so 76.
     */
    static int gray(int color) {
        return (int) (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color));
    }

    /**
     * The picture currently shown in the preview, as a bitmap.
     */
    Bitmap preview() {
        return ((BitmapDrawable) activity.mImageView.getDrawable()).getBitmap();
    }

    /** The board holds the machine's default parameters (QOOBOS.reset). */
    void storeDefaults() {
        // reset fills in the machine's default values, and the fields set after it replace the
        // network and name values with known test values.
        QOOBOS values = new QOOBOS();
        values.reset();
        values.POINT = "shop";
        values.IP = "127.0.0.1";
        values.PASSWORD = "secret";
        values.PORT = 8888;
        // One object is used for all parameters, since store writes only the bytes of the numbered
        // parameter.
        for (int number : ALL_PARAMETERS) store(number, values);
    }

    /** The maintenance PIN: day of month + month index + 778. */
    static String pin() {
        // Built from the current date, so it matches the check the app makes at the same moment.
        Calendar now = Calendar.getInstance();
        return Integer.toString(now.get(Calendar.DAY_OF_MONTH) + now.get(Calendar.MONTH) + 778);
    }

    /** The board's log lines for one command code over these parameter numbers. */
    static List<String> commands(int code, int... numbers) {
        // For example, commands(206, 4, 24) gives ["206 4", "206 24"], the format of the board's
        // command log.
        List<String> commands = new ArrayList<>();
        for (int number : numbers) commands.add(code + " " + number);
        return commands;
    }

    @Test
    public void pickedPictureLoadsAndIsKept() throws Exception {
        launch();
        // These are set to non-zero values first, so the test can show that a newly picked picture
        // resets them to 0.
        activity.GL_FULLCONTROLCODE = 301;
        activity.GL_CONTROLBYTE = 44;
        activity.GL_ROTATE = 2;
        click(R.id.imageView);
        // A tap on the image starts a pick request for a result, and the test answers that
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        MediaProvider.path = picture(3, 2, PIXELS).getPath();
        // The authority matches the content URI returned below, so the app's lookup of the DATA
        // column reaches MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/1")));

        assertEquals(MediaProvider.path, activity.GL_FILE);
        assertEquals(MediaProvider.path, activity.mSettings.getString(MainActivity.APP_PREFERENCES_FILE, null));
        assertEquals(0, activity.GL_FULLCONTROLCODE);
        assertEquals(0, activity.GL_CONTROLBYTE);
        assertEquals(0, activity.GL_ROTATE);
        // The new size is read from the 3 × 2 picture.
        assertEquals(3, activity.GL_WIDTH_NEW);
        assertEquals(2, activity.GL_HEIGHT_NEW);
        assertEquals(Color.RED, preview().getPixel(0, 0));
        // The "click me" hint is cleared once a picture is loaded.
        assertEquals("", text(R.id.text_ClickMe));
    }

    @Test
    public void sharedPictureLoads() throws Exception {
        File file = picture(3, 2, PIXELS);
        // A shared image arrives as ACTION_SEND with EXTRA_STREAM set to a file URI, and the app
        // loads it during launch.
        launch(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        assertEquals(file.getPath(), activity.GL_FILE);
        assertEquals(3, activity.GL_WIDTH_NEW);
        // Pixel (2, 0) is the top-right pixel of PIXELS, which is blue.
        assertEquals(Color.BLUE, preview().getPixel(2, 0));
    }

    @Test
    public void rotateTurnsAQuarterAndSwapsTheSize() throws Exception {
        savePicture(picture(3, 2, PIXELS));
        launch();
        // These are set to non-zero values first, so the test can show that a rotation clears
        // them.
        activity.GL_FULLCONTROLCODE = 301;
        activity.GL_CONTROLBYTE = 44;
        click(R.id.imageRotary);
        // One quarter turn sets GL_ROTATE to 1 and swaps the size from 3 × 2 to 2 × 3.
        assertEquals(1, activity.GL_ROTATE);
        assertEquals(2, activity.GL_WIDTH_NEW);
        assertEquals(3, activity.GL_HEIGHT_NEW);
        assertEquals(0, activity.GL_FULLCONTROLCODE);
        assertEquals(0, activity.GL_CONTROLBYTE);
        // a quarter clockwise: the bottom-left pixel comes to the top left
        assertEquals(2, preview().getWidth());
        assertEquals(Color.WHITE, preview().getPixel(0, 0));
        // The old top-left pixel, red, moves to the top right of the new first row.
        assertEquals(Color.RED, preview().getPixel(1, 0));
        // Three more quarter turns make a full circle, so GL_ROTATE goes back to 0 and the width
        // back to 3.
        for (int i = 0; i < 3; i++) click(R.id.imageRotary);
        assertEquals(0, activity.GL_ROTATE);
        assertEquals(3, activity.GL_WIDTH_NEW);
    }

    @Test
    public void resizeSetsTheSizeAndWritesTheStep() throws Exception {
        QOOBOS values = new QOOBOS();
        values.STEP_POINT = 0.5;
        // With a step of 0.5, the 40 × 20 pixel picture measures 20 × 10 mm.
        store(23, values);
        savePicture(picture(40, 20, PIXELS));
        launchConnected();

        // Opening the size dialog reads the step from the board first, so the dialog can show
        // millimetres.
        expect(() -> longClick(R.id.imageRotary), "206 23");
        Dialog size = latestDialog();
        EditText pxX = size.findViewById(R.id.etXpx), pxY = size.findViewById(R.id.etYpx);
        EditText mmX = size.findViewById(R.id.etXmm), mmY = size.findViewById(R.id.etYmm);
        EditText step = size.findViewById(R.id.etStepmm);
        assertEquals(Arrays.asList("40", "20", "20", "10", "0.500"), texts(pxX, pxY, mmX, mmY, step));
        pxX.setText("60");
        // With the lock closed the ratio is kept: 60 px wide gives 30 px high, and at 0.5 mm per
        // pixel that is 30 × 15 mm.
        assertEquals(Arrays.asList("60", "30", "30", "15"), texts(pxX, pxY, mmX, mmY));

        ImageView lock = size.findViewById(R.id.imgLock);
        int locked = ((BitmapDrawable) lock.getDrawable()).getBitmap().getPixel(0, 0);
        lock.performClick();
        // A tap on the lock swaps its image, which shows the lock is now open.
        assertTrue(locked != ((BitmapDrawable) lock.getDrawable()).getBitmap().getPixel(0, 0));
        pxY.setText("25");
        // With the lock open, only Y changes: 25 px × 0.5 = 12.5 mm, shown as "12".
        assertEquals(Arrays.asList("60", "25", "30", "12"), texts(pxX, pxY, mmX, mmY));
        step.setText("0.25");
        // Changing the step leaves the pixel sizes as they are.
        assertEquals(Arrays.asList("60", "25"), texts(pxX, pxY));

        board.commands.clear();
        // OK applies the new size to the preview and writes the new step back to parameter 23.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, activity.GL_WIDTH_NEW);
        assertEquals(25, activity.GL_HEIGHT_NEW);
        assertEquals(60, preview().getWidth());
        waitForCommands("205 23");
        // The step is stored as a little-endian float at the start of the parameter's bytes.
        assertEquals(0.25f, ByteBuffer.wrap(board.parameters.get(23)).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        // 60 × 0.25 = 15.00 mm and 25 × 0.25 = 6.25 mm.
        waitFor("the size line", () -> text(R.id.text_scr_info).equals("60 x 25(px)  15.00 x 6.25(mm)"));

        expect(() -> longClick(R.id.imageRotary), "206 23");
        ((EditText) latestDialog().findViewById(R.id.etXpx)).setText("10");
        // Cancel leaves the size at 60 and writes nothing.
        expectNothing(() -> press(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(60, activity.GL_WIDTH_NEW);
    }

    @Test
    public void sendEstimatesAndUploadsThePictureAsTurned() throws Exception {
        storeDefaults();
        savePicture(picture(3, 2, PIXELS));
        launchConnected();
        // The picture is turned a quarter before sending, so the upload must use the turned image.
        click(R.id.imageRotary);

        expect(() -> click(R.id.button_send), "129");
        List<String> expected = commands(206, SEND_READS);
        expected.add("129");
        // A send first reads every parameter in SEND_READS, in order, and then sends 129.
        assertEquals(expected, board.commands);
        // The upload runs in the background, so the test waits for the mode to return to MODE_STOP
        // and for the trailer to arrive.
        waitFor("the upload", () -> activity.CurrentMode == MainActivity.MODE_STOP && board.trailer != null);

        assertEquals(2, board.width);
        assertEquals(3, board.height);
        // After a quarter turn clockwise the rows are white red, black green and gray blue, so the
        // board gets 2 × 3 pixels in that order.
        int[] turned = {PIXELS[3], PIXELS[0], PIXELS[4], PIXELS[1], PIXELS[5], PIXELS[2]};
        byte[] gray = new byte[6];
        int sum = 0;
        for (int i = 0; i < 6; i++) {
            gray[i] = (byte) gray(turned[i]);
            sum += gray(turned[i]);
        }
        assertArrayEquals(gray, board.gray);
        ByteBuffer trailer = ByteBuffer.wrap(board.trailer).order(ByteOrder.LITTLE_ENDIAN);
        // The int at byte 28 of the trailer is the sum of the gray bytes plus 1.
        assertEquals(sum + 1, trailer.getInt(28));
        // The int at byte 0 of the trailer is TimeTotal × 2 / 100, and it must be positive.
        assertEquals(activity.QoobOS.TimeTotal * 2 / 100, trailer.getInt(0));
        assertTrue(trailer.getInt(0) > 0);

        // T+ triggers a status refresh, so the board's control byte reaches the app.
        expect(() -> click(R.id.button_temp_add), "10");
        waitFor("the board's control byte", () -> activity.GL_CHIP_CONTROLBYTE == board.controlByte);
        assertEquals(board.controlByte, activity.GL_CONTROLBYTE);
        // Once the chip's control byte matches the picture's, stat_screen 1 marks the picture as
        // loaded.
        waitFor("the picture shown as loaded", () -> activity.stat_screen == 1);
    }

    @Test
    public void sizeDialogOpensWhileTheBoardIsSlow() {
        launchConnected();
        // Each board reply now waits 10 s, so any read made on the main thread would block the
        // long press.
        board.delay = 10000;
        long start = System.currentTimeMillis();
        longClick(R.id.imageRotary);
        assertTrue(System.currentTimeMillis() - start < 5000); // Android's limit for answering a tap
        // with the step read at the start
        assertEquals("0.000", ((EditText) latestDialog().findViewById(R.id.etStepmm)).getText().toString());
    }

    @Test
    public void sendWithAnUnreadablePictureGivesTheControlsBack() throws Exception {
        storeDefaults();
        File file = picture(3, 2, PIXELS);
        savePicture(file);
        launchConnected();
        // Deleting the file after launch makes the picture unreadable when Send runs.
        assertTrue(file.delete());
        // Send still reads parameters first, starting with 206 23, before it finds the picture
        // unreadable.
        expect(() -> click(R.id.button_send), "206 23");
        // After the failure the mode goes back to MODE_STOP and the Send button is shown again.
        waitFor("the controls back", () -> activity.CurrentMode == MainActivity.MODE_STOP
                && activity.findViewById(R.id.button_send).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sendWithoutConnectionSaysNoConnect() throws Exception {
        // Nothing listens on this port, so the app never connects.
        pointAt(deadPort());
        savePicture(picture(3, 2, PIXELS));
        launch();
        // Without a connection, Send only shows a toast.
        click(R.id.button_send);
        assertEquals("No connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendLongPressOnlyEstimates() throws Exception {
        storeDefaults();
        savePicture(picture(40, 20, PIXELS));
        launchConnected();
        // A long press on Send reads the same parameters as Send but uploads nothing, so no
        // trailer arrives.
        expect(() -> longClick(R.id.button_send), "206 23");
        waitFor("the estimate", () -> activity.CurrentMode == MainActivity.MODE_STOP);
        assertEquals(commands(206, SEND_READS), board.commands);
        assertTrue(activity.GL_TOTAL_TIME > 0);
        // The estimate is in milliseconds and is shown in minutes with two decimals; 90000 ms, for
        // example, gives "1.50".
        String minutes = String.format("%.2f", activity.GL_TOTAL_TIME / 60000.0);
        waitFor("the time on the info line", () -> text(R.id.text_info).contains("| " + minutes + " |"));
        assertNull(board.trailer);
    }

    @Test
    public void maintenanceNeedsTheDaysPin() {
        launchConnected();

        expectNothing(() -> {
            // A wrong PIN must neither send a command through OK nor open settings through the
            // neutral button.
            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
                longClick(R.id.text_speed);
                ((EditText) latestDialog().findViewById(R.id.etRestore)).setText("1");
                press(button);
            }
        });
        // No activity is started for a result, so settings did not open.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        longClick(R.id.text_speed);
        ((EditText) latestDialog().findViewById(R.id.etRestore)).setText(pin());
        // With the day's PIN, OK sends 102 and then 99.
        expect(() -> press(DialogInterface.BUTTON_POSITIVE), "102", "99");
    }

    @Test
    public void settingsAreReadShownEditedAndWrittenBack() {
        storeDefaults();
        launchConnected();
        longClick(R.id.text_speed);
        ((EditText) latestDialog().findViewById(R.id.etRestore)).setText(pin());
        board.commands.clear();
        // The neutral button with the right PIN reads every parameter in ALL_PARAMETERS, in order,
        // before settings open.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(commands(206, ALL_PARAMETERS), board.commands);

        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Tools is built from the intent the main screen started, so it shows the values just
        // read.
        Tools tools = Robolectric.buildActivity(Tools.class, opened).setup().get();
        EditText point = tools.findViewById(R.id.et_Point);
        EditText xmm = tools.findViewById(R.id.et_Xmm);
        assertEquals("shop", point.getText().toString());
        assertEquals("40.00", xmm.getText().toString());
        point.setText("bench");
        xmm.setText("80");

        EditText port = tools.findViewById(R.id.et_Port);
        // A port that is not a number blocks Save: the screen stays open, the result code stays 0
        // and the button still reads "SAVE".
        port.setText("x");
        tools.findViewById(R.id.button_save).performClick();
        assertFalse(tools.isFinishing());
        assertEquals(0, shadowOf(tools).getResultCode());
        assertEquals("SAVE", ((Button) tools.findViewById(R.id.button_save)).getText().toString());
        port.setText("8888");
        tools.findViewById(R.id.button_save).performClick();
        assertTrue(tools.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tools).getResultCode());

        board.commands.clear();
        // Handing Tools' result back makes the app write every parameter in order, then send 66
        // and show "SAVE PARAM".
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
        waitForCommands("66");
        List<String> writes = commands(205, ALL_PARAMETERS);
        writes.add("66");
        assertEquals(writes, board.commands);
        assertEquals("SAVE PARAM", ShadowToast.getTextOfLatestToast());
        // The new X size of 80 is stored as a little-endian float in parameter 24.
        assertEquals(80f, ByteBuffer.wrap(board.parameters.get(24)).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        // The name "bench" is written into parameter 160, followed by a zero byte.
        assertEquals("bench", new String(board.parameters.get(160), 0, 5));
        assertEquals(0, board.parameters.get(160)[5]);
    }

    @Test
    public void pictureRotationSizeAndChecksumAreKeptOverARestart() throws Exception {
        File file = picture(3, 2, PIXELS);
        savePicture(file);
        launch();
        click(R.id.imageRotary);
        // These are set after the rotation, so the restart must keep them as they were set.
        activity.GL_FULLCONTROLCODE = 301;
        activity.GL_CONTROLBYTE = 44;
        // The activity is fully destroyed, so the next launch can only get these values from what
        // was saved.
        controller.pause().stop().destroy();

        launch();
        assertEquals(file.getPath(), activity.GL_FILE);
        assertEquals(301, activity.GL_FULLCONTROLCODE);
        assertEquals(44, activity.GL_CONTROLBYTE);
        assertEquals(1, activity.GL_ROTATE);
        // The quarter turn is kept, so the size is still the turned 2 × 3.
        assertEquals(2, activity.GL_WIDTH_NEW);
        assertEquals(3, activity.GL_HEIGHT_NEW);
    }
}
