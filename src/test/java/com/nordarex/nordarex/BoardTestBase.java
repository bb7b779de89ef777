package com.nordarex.nordarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import board.BoardStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts a board stand-in on a free local port and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTestBase {

    BoardStub board;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void startBoard() throws IOException {
        board = new BoardStub(0).start();
        pointAt(board.port());
    }

    @After
    public void stopAll() throws IOException {
        if (activity != null) activity.mTimer.cancel();
        board.close();
    }

    static void pointAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.APP_PREFERENCES_IP, "127.0.0.1")
                .putString(MainActivity.APP_PREFERENCES_PORT, Integer.toString(port)).commit();
    }

    /** A local port that nothing listens on. */
    static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    MainActivity launch(Intent intent) {
        if (activity != null) activity.mTimer.cancel();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app against the board and waits until the first status and info are in. */
    MainActivity launchConnected() {
        launch();
        waitForCommands("99", "12");
        waitFor("the connection", () -> activity.connect && text(R.id.text_info).startsWith("√"));
        return activity;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Does what is asked, then waits until the board has got the expected commands. */
    void expect(Runnable action, String... commands) {
        board.commands.clear();
        action.run();
        waitForCommands(commands);
    }

    /** Does what is asked, then taps T- as a marker: the board gets nothing before the marker. */
    void expectNothing(Runnable action) {
        expect(() -> {
            action.run();
            click(R.id.button_temp_dec);
        }, "11");
        settle(300);
        assertEquals(Arrays.asList("11"), board.commands);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void longClick(int id) {
        activity.findViewById(id).performLongClick();
    }

    static Dialog latestDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        Dialog dialog = latestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.app.AlertDialog) dialog).getButton(button).performClick();
        waitFor("the dialog's button", () -> true);
    }

    /** Puts a parameter on the board as the app writes it (205): bytes 2..31 of its buffer. */
    void store(int number, QOOBOS values) {
        byte[] buffer = new byte[32];
        values.parameter_to_buffer(number, buffer);
        board.parameters.put(number, Arrays.copyOfRange(buffer, 2, 32));
    }

    long count(String command) {
        synchronized (board.commands) {
            return board.commands.stream().filter(command::equals).count();
        }
    }

    /** Waits for the app's threads and timer, running what they post to the main thread. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the board has got each command (code, or "code number"). */
    void waitForCommands(String... expected) {
        for (String command : expected) waitFor("command " + command, () -> board.commands.contains(command));
    }

    /** Lets the app's threads and timer run for a while. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) waitFor("nothing", () -> true);
    }

    static File picture(int width, int height, int... pixels) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width * height; i++) bitmap.setPixel(i % width, i / width, pixels[i % pixels.length]);
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void savePicture(File file) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.APP_PREFERENCES_FILE, file.getPath()).commit();
    }

    static List<String> texts(EditText... fields) {
        List<String> texts = new ArrayList<>();
        for (EditText field : fields) texts.add(field.getText().toString());
        return texts;
    }
}
