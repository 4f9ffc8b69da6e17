/*
 * Static helpers the tests share for the app, the device's state and background work. launchMain
 * grants storage before building MainActivity and drains the main looper afterwards, and main is
 * the same with an empty intent. idle runs everything queued on the main looper, while waitFor
 * polls a condition with a 10-second deadline, draining the looper and sleeping 10 ms between
 * checks so background threads can finish and post their results. The dialog helpers read only a
 * dialog that is still showing.
 */
package com.a4u.vdffb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.a4u.vdffb.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.function.BooleanSupplier;

/** What the tests share: the app, the phone's state, and waiting for the app's background work. */
final class Support {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Support() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants read and write together, since MainActivity is tested as needing storage to build its
     * tabs.
     */
    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * A null active network makes the app see the device as offline.
     */
    static void goOffline() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** MainActivity launched with storage granted, its pages laid out. */
    static ActivityController<MainActivity> launchMain(Intent intent) {
        // The grant has to come before setup, because setup runs the activity's permission check.
        // The following idle lets posted work lay out the pages.
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity main() {
        return launchMain(new Intent()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked before the first idle, so a condition that already holds costs
     * nothing. After 10 seconds the test fails with a timeout instead of hanging.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(app().getSystemService(DownloadManager.class));
    }

    /**
     * Takes the next started intent off the queue, so repeated calls walk through them in order;
     * it returns null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * A dismissed dialog is returned as null, so callers see only one that is still on screen.
     */
    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Fails if no dialog is showing, because the cast and getButton then run on null.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }
}
