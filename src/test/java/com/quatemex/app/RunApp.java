/*
 * Starts MainActivity once under Robolectric, as the launcher or as a view intent for the given
 * link. It then prints the visible card, the latest dialog, the latest toast and every recorded
 * download request. Unlike MainActivityTest, it starts no server and asserts nothing, so
 * quatemex.update.server must point at a server that is already running.
 */
package com.quatemex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the Android host here, and prints what its screen shows:
 * mvn -B test -Dtest=RunApp -Dquatemex.update.server=http://127.0.0.1:PORT/radio-app [-Dlink=quatemex://update]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        String link = System.getProperty("link");
        // The launcher case carries ACTION_MAIN with CATEGORY_LAUNCHER, whereas MainActivityTest
        // starts with an empty Intent.
        Intent intent = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> app = MainActivityTest.start(intent);
        // lets the main thread and the manager's background work run for three seconds
        for (long end = System.nanoTime() + 3_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainActivity activity = app.get();
        // The card is printed only while visible, because Update now, Later and a refused version
        // all leave it GONE.
        if (activity.findViewById(R.id.update_card).getVisibility() == View.VISIBLE) {
            System.out.println("Update card: " + MainActivityTest.text(activity, R.id.update_version)
                + " | " + MainActivityTest.text(activity, R.id.update_notes));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = MainActivityTest.downloads();
        // Request ids run from 0, matching completeDownload in MainActivityTest, so 0 up to the
        // count covers every recorded request.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            System.out.println("Download request: " + shadowOf(downloads.getRequest(id)).getUri());
        }
        // The teardown reaches onDestroy, which closes the manager before the run ends.
        app.pause().stop().destroy();
    }
}
