package com.nordarex.nordarex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import board.BoardStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts a board stand-in on a free local port and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTestBase {

    BoardStub board;
    MainActivity activity;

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
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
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
}
