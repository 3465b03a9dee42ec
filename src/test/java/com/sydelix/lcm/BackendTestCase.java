package com.sydelix.lcm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in (the address res/raw/appinfo names) for a test class, and idles
 * Robolectric's paused main looper while background answers come in.
 */
public abstract class BackendTestCase {

    protected static final String BASE = "http://127.0.0.1:" + BackendServer.DEFAULT_PORT;

    protected static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new BackendServer();
        startServer();
    }

    /** Starts server (again, with its data); the port may still be held by a run that is just stopping. */
    protected static void startServer() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                return;
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    /** Lets ms pass on the main looper while background answers come in. */
    protected static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until condition holds; fails after 15 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
