/*
 * Drives MainActivity under Robolectric against a local UpdateServer and checks the results: the
 * status reports it collects, the card, the dialogs, the toasts and the DownloadManager requests.
 * Each test writes the version document, starts the activity from the launcher or the update link,
 * and then advances the main looper. expectStages also waits in real time, because the reports
 * arrive over HTTP from background work. The seen counter makes each expectStages call check only
 * the reports added since the previous call, so stages must be expected in the order the app posts
 * them.
 */
package com.quatemex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/** Every job of the app, run from MainActivity against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The link that the tests expect to trigger an immediate check, and a download without any tap
     * when a newer version is served.
     */
    static final Intent LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("quatemex://update"));
    /**
     * Served as apkUrl and only compared with the URI of the recorded download request.
     */
    static final String APK = "http://localhost/QuateMex-2.1.49.apk";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Path versionFile;
    /**
     * Counts the reports already checked. It is 0 at the start of every test because JUnit creates
     * a fresh instance per test.
     */
    private int seen = 0;

    /** Starts MainActivity as the launcher or a link does, on a device whose clock shows today. */
    static ActivityController<MainActivity> start(Intent intent) {
        // Moves the Robolectric clock to the host's wall time, so any time-based logic sees the
        // current time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setup runs create, start, resume and visible, so onResume has already reached the
        // manager when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Before
    public void startServer() throws Exception {
        versionFile = folder.getRoot().toPath().resolve("version.json");
        // Port 0 lets the system pick a free port, which port() then reads back.
        server = new UpdateServer(0, versionFile);
        // Gives the base under which the app is expected to reach /radio-app/version and
        // /radio-app/update-status. stopServer clears it so it does not carry over to other test
        // classes.
        System.setProperty("quatemex.update.server", "http://127.0.0.1:" + server.port() + "/radio-app");
    }

    @After
    public void stopServer() {
        System.clearProperty("quatemex.update.server");
        server.stop();
    }

    /**
     * The server rereads this file on every request, so rewriting it changes the next answer. The
     * more argument is inserted before the closing brace and must start with a comma, as in
     * ,"notify":false.
     */
    private void serve(int versionCode, String more) throws Exception {
        Files.writeString(versionFile, "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.1.49\","
            + "\"apkUrl\":\"" + APK + "\",\"releaseNotes\":\"Steadier streams.\"" + more + "}");
    }

    /** Runs the main thread until these stages follow the reports seen so far (5 s at most), and no others. */
    private void expectStages(String... expected) throws Exception {
        // The report count to wait for. For example, with seen at 2 and two stages expected, end
        // is 4.
        int end = seen + expected.length;
        // Polls at most 500 times with 10 ms sleeps, about 5 s in total. Each pass runs
        // main-looper work so that callbacks can post more reports, and the loop stops early once
        // enough reports exist.
        for (int i = 0; i < 500 && server.reports.size() < end; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs whatever was posted after the last report, such as the dialog or toast
        // that the following assertions read.
        shadowOf(getMainLooper()).idle();
        List<String> stages = new ArrayList<>();
        for (String report : server.reports) stages.add(new JSONObject(report).getString("stage"));
        // Compares every report past seen, so an extra report fails the test just as a missing one
        // does. Called with no stages, it asserts that nothing new arrived.
        assertEquals(Arrays.asList(expected), stages.subList(seen, stages.size()));
        seen = end;
    }

    private void fifteenMinutesLater() {
        // Advances the main looper's clock by 15 minutes and runs what falls due, which should
        // include the app's timed check. The HTTP round trip itself is awaited by the next
        // expectStages.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(15));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    private static void completeDownload(int status) {
        // Sets the status on the first recorded request, then broadcasts completion for id 0, the
        // id these tests take that request to have.
        shadowOf(downloads().getRequest(0)).setStatus(status);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the receiver's main-thread work before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the app from the launcher while a newer version is served: the automatic check shows the card. */
    private MainActivity startWithCard() throws Exception {
        // versionCode 58 is one above the installed 57, so the check reports available.
        serve(58, "");
        MainActivity activity = start(new Intent()).get();
        expectStages("installed", "available");
        return activity;
    }

    /** Starts the app with the update link while a newer version is served: it goes straight to the download. */
    private ActivityController<MainActivity> startDownload() throws Exception {
        serve(58, "");
        ActivityController<MainActivity> app = start(LINK);
        // The link adds accepted and download_started to the usual two stages without any click.
        expectStages("installed", "available", "accepted", "download_started");
        return app;
    }

    private static Intent nextStarted() {
        // Removes and returns the oldest activity intent the app started, or null when none
        // remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startPostsInstalledUnderOneKeptInstallId() throws Exception {
        serve(57, "");
        ActivityController<MainActivity> first = start(new Intent());
        // Serving the installed code 57 means nothing is newer, so the check posts a second
        // installed report.
        expectStages("installed", "installed");
        first.destroy();
        start(new Intent());
        expectStages("installed", "installed");
        // Taken from the first launch. The exact match against report 2, which comes from the
        // second launch, shows that the same id survived destroy and restart.
        String installId = new JSONObject(server.reports.get(0)).getString("installId");
        // 36 characters is the length of a UUID in its dashed text form.
        assertEquals(36, installId.length());
        // The whole body is compared, so field order and any added field matter. targetVersionCode
        // equals versionCode when nothing newer is served.
        assertEquals("{\"installId\":\"" + installId + "\",\"versionCode\":57,"
            + "\"versionName\":\"2.1.48\",\"channel\":\"direct\",\"targetVersionCode\":57,\"stage\":\"installed\"}",
            server.reports.get(2));
    }

    @Test
    public void automaticCheckShowsTheCardForANewerVersion() throws Exception {
        MainActivity activity = startWithCard();
        // The available report carries the served code as its target.
        assertEquals(58, new JSONObject(server.reports.get(1)).getInt("targetVersionCode"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_card).getVisibility());
        assertEquals("Version 2.1.49 is ready.", text(activity, R.id.update_version));
        assertEquals("Steadier streams.", text(activity, R.id.update_notes));
    }

    @Test
    public void automaticCheckEveryFifteenMinutesShowsNothingUnlessNewerAndNotified() throws Exception {
        // Newer but with notify false, so available is reported while the card, dialog and toast
        // all stay absent, as the assertions at the end check.
        serve(58, ",\"notify\":false");
        ActivityController<MainActivity> app = start(new Intent());
        expectStages("installed", "available");
        // A pause and resume before the next tick must not add a report of its own.
        app.pause().resume();
        serve(57, "");
        fifteenMinutesLater();
        expectStages("installed");
        // A missing file makes the server answer 503. The timed check reports this as check_failed
        // without showing a toast.
        Files.delete(versionFile);
        fifteenMinutesLater();
        expectStages("check_failed");
        assertEquals(View.GONE, app.get().findViewById(R.id.update_card).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laterHidesTheCardAndTheDialogFollowsWithLaterOnlyWhenNotRequired() throws Exception {
        MainActivity activity = startWithCard();
        // Later records 2.1.49 as dismissed, so the next timed check falls back to a dialog
        // instead of the card.
        activity.findViewById(R.id.update_later).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.update_card).getVisibility());
        assertFalse(activity.showUpdateCard("2.1.49", "Steadier streams."));
        fifteenMinutesLater();
        expectStages("available");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message puts the version line first, then a blank line, the WHAT YOU GET heading and
        // the notes.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Version 2.1.49 is ready.\n\n"
            + "WHAT YOU GET\nSteadier streams."));
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals("LATER", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // With required true, the dialog must drop its Later button and ignore touches outside it
        // and the back key.
        serve(58, ",\"required\":true");
        fifteenMinutesLater();
        expectStages("available");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Accepting posts accepted and then download_started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectStages("accepted", "download_started");
    }

    @Test
    public void updateNowOnTheCardDownloadsTheApk() throws Exception {
        MainActivity activity = startWithCard();
        activity.findViewById(R.id.update_now).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.update_card).getVisibility());
        // The available report comes from the check that Update now starts with
        // checkForUpdate(true).
        expectStages("available", "accepted", "download_started");
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(APK, shadowOf(request).getUri().toString());
        assertEquals("DJ HaSera 2.1.49", shadowOf(request).getTitle());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        // The file goes in the app's own Downloads folder under a name that starts with
        // DJ-HaSera-update-. The rest of the name is not fixed by this test.
        assertTrue(shadowOf(request).getDestination().getPath().startsWith(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/DJ-HaSera-update-"));
        assertEquals("Downloading DJ HaSera update...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateLinkChecksAtOnceAtLaunchAndWhileRunning() throws Exception {
        ActivityController<MainActivity> app = startDownload();
        assertEquals(1, downloads().getRequestCount());
        serve(57, "");
        // A link arriving while the app runs goes through onNewIntent and checks at once, so the
        // user gets a toast even when nothing is newer.
        app.newIntent(LINK);
        expectStages("installed");
        assertEquals("DJ HaSera is up to date.", ShadowToast.getTextOfLatestToast());
        Files.delete(versionFile);
        app.newIntent(LINK);
        expectStages("check_failed");
        assertEquals("The update service is temporarily unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyApkUrlDownloadsNothing() throws Exception {
        // Written directly with no versionName or notes. An empty apkUrl still posts accepted but
        // must enqueue no request.
        Files.writeString(versionFile, "{\"versionCode\":58,\"apkUrl\":\"\"}");
        start(LINK);
        expectStages("installed", "available", "accepted");
        assertEquals(0, downloads().getRequestCount());
        assertEquals("The update package is temporarily unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedDownloadAsksForInstallPermissionThenOpensTheInstallerOnce() throws Exception {
        ActivityController<MainActivity> app = startDownload();
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        // Install permission is not yet granted, so the first activity started is the
        // unknown-sources settings screen for this package.
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quatemex.app", settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Two resumes follow the grant, yet only one downloaded and installer_opened pair is
        // expected. The final null from nextStarted shows that the installer opened once.
        app.pause().resume().pause().resume();
        expectStages("downloaded", "installer_opened");
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertNull(nextStarted());
    }

    @Test
    public void failedDownloadReportsItAndAPermittedOneOpensTheInstaller() throws Exception {
        startDownload();
        // The same request later succeeds and is still handled, which shows that the receiver
        // stays registered after a failure.
        completeDownload(DownloadManager.STATUS_FAILED);
        expectStages("download_failed");
        assertEquals("The update download did not finish.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        expectStages("downloaded", "installer_opened");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void closingStopsChecksReportsAndTheDownloadReceiver() throws Exception {
        ActivityController<MainActivity> app = startDownload();
        // A full teardown reaches onDestroy, which closes the manager.
        app.pause().stop().destroy();
        fifteenMinutesLater();
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        // Gives any background report 300 ms to arrive, so the empty expectStages below can show
        // that neither the tick nor the broadcast produced one.
        Thread.sleep(300);
        expectStages();
        assertNull(nextStarted());
    }
}
