/*
 * Drives in-app updates for the directly distributed build: it polls a version endpoint, offers or
 * starts an update, downloads the package with DownloadManager and hands it to the system
 * installer. Network work runs one task at a time on a single background executor, while UI
 * decisions, the periodic timer and the completion receiver run on the main thread. Each stage is
 * also posted to a status endpoint with an install id kept in SharedPreferences. The owning
 * activity must forward deep-link intents and onResume, and must call close when it goes away.
 */
package com.quatemex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Checks for app updates, downloads them after the user agrees and reports update progress.
 */
final class AppUpdateManager {
    private static final String UPDATE_URL = "https://updates.example/radio-app/version";
    private static final String STATUS_URL = "https://updates.example/radio-app/update-status";
    private static final String INSTALL_PREFS = "dj_hasera_install";
    private static final String INSTALL_ID = "anonymous_install_id";
    /**
     * 15 * 60 * 1000 = 900,000 ms; the same value spaces the timer runs and throttles checks that
     * the user did not start.
     */
    private static final long CHECK_INTERVAL_MS = 15 * 60 * 1000L;

    private final Activity activity;
    private final DownloadManager downloads;
    /**
     * One thread serializes the update check and every status report, so reports are sent in the
     * order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler monitorHandler = new Handler(Looper.getMainLooper());
    private final String installId;

    /**
     * -1 means no download is being tracked; the receiver ignores every broadcast while it holds
     * that value.
     */
    private long activeDownloadId = -1;
    /**
     * Set while the dialog is showing so that a timer check and an onResume check cannot stack two
     * dialogs.
     */
    private boolean promptVisible = false;
    private boolean receiverRegistered = false;
    private boolean closed = false;
    private long lastCheckAt = 0L;
    /**
     * Holds a finished package while the user is in the unknown-sources settings screen; onResume
     * consumes it.
     */
    private Uri pendingInstallUri = null;
    private int activeTargetVersionCode = 0;

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // Once the activity is finishing or closed, the runnable returns without re-posting
            // itself, which ends the loop.
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            checkForUpdate(false);
            // The next run is posted only after this check is queued, giving one run every
            // interval for as long as the activity lives.
            monitorHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DOWNLOAD_COMPLETE is broadcast for any download the manager finishes, so only the id
            // this class enqueued is acted on.
            if (intent == null || activeDownloadId < 0) return;
            final long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (completedId == activeDownloadId) finishDownload(activeDownloadId);
        }
    };

    AppUpdateManager(Activity activity) {
        this.activity = activity;
        this.downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.installId = loadInstallId(activity);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 on, the receiver is registered as not exported so that other apps cannot
        // deliver the completion broadcast to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
        receiverRegistered = true;
        // Reports the running version code as both current and target, so each construction logs
        // an "installed" stage.
        reportStatus("installed", BuildConfig.VERSION_CODE);
        // The first timer run happens one interval after construction; earlier checks come from
        // onResume or a deep link.
        monitorHandler.postDelayed(periodicCheck, CHECK_INTERVAL_MS);
    }

    void handleIntent(Intent intent) {
        final Uri data = intent == null ? null : intent.getData();
        if (data != null && "quatemex".equalsIgnoreCase(data.getScheme())
                && "update".equalsIgnoreCase(data.getHost())) {
            checkForUpdate(true);
        }
    }

    void onResume() {
        // Install permission is checked again here because the user may have come back from
        // settings without granting it; the URI is then kept for a later resume.
        if (pendingInstallUri != null && canInstallPackages()) {
            Uri uri = pendingInstallUri;
            // Cleared before launching so that a later resume cannot open the installer a second
            // time for the same file.
            pendingInstallUri = null;
            launchInstaller(uri, activeTargetVersionCode);
        }
        checkForUpdate(false);
    }

    void checkForUpdate(boolean userInitiated) {
        final long now = System.currentTimeMillis();
        // Example: an automatic check at 10:00 followed by another at 10:10 returns early, since
        // 600,000 ms is under the interval; user-started checks skip this test.
        if (!userInitiated && now - lastCheckAt < CHECK_INTERVAL_MS) return;
        // The timestamp is stored before the request runs, so a failed check still holds off
        // automatic checks for a full interval.
        lastCheckAt = now;
        executor.execute(() -> {
            try {
                HttpURLConnection connection =
                    (HttpURLConnection) new URL(endpoint(UPDATE_URL)).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "QuateMex/" + BuildConfig.VERSION_NAME);
                addTelemetryHeaders(connection);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IllegalStateException("HTTP " + status);
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                } catch (Throwable readError) {
                    connection.disconnect();
                    throw readError;
                }
                connection.disconnect();
                JSONObject payload = new JSONObject(body.toString());
                // A missing versionCode becomes 0, which is never above the build's code, so the
                // response is treated as "up to date".
                int latestVersionCode = payload.optInt("versionCode", 0);
                String latestVersionName = payload.optString("versionName", "new");
                String apkUrl = payload.optString("apkUrl", "");
                String releaseNotes = payload.optString(
                    "releaseNotes",
                    "Performance and stability improvements."
                );
                boolean required = payload.optBoolean("required", false);
                boolean notify = payload.optBoolean("notify", true);
                if (latestVersionCode > BuildConfig.VERSION_CODE) {
                    reportStatus("available", latestVersionCode);
                } else {
                    // Here the server's version code is reported, not the build's own code as in
                    // the constructor.
                    reportStatus("installed", latestVersionCode);
                }
                // The result is handed to the main thread because dialogs, toasts and the
                // activity's card must be touched there.
                activity.runOnUiThread(() -> {
                    if (latestVersionCode > BuildConfig.VERSION_CODE) {
                        if (userInitiated) {
                            // A user-started check goes straight to the update, with no dialog and
                            // regardless of the notify flag.
                            acceptUpdate(latestVersionName, apkUrl, latestVersionCode);
                            return;
                        }
                        if (notify) {
                            // If the activity shows its own card and returns true, the dialog is
                            // not shown; if it returns false, the dialog is the fallback.
                            if (activity instanceof MainActivity
                                    && ((MainActivity) activity).showUpdateCard(
                                        latestVersionName,
                                        releaseNotes
                                    )) {
                                return;
                            }
                            showUpdate(
                                latestVersionName,
                                apkUrl,
                                latestVersionCode,
                                releaseNotes,
                                required
                            );
                        }
                    } else if (userInitiated) {
                        Toast.makeText(activity, "DJ HaSera is up to date.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception error) {
                reportStatus("check_failed", BuildConfig.VERSION_CODE);
                if (userInitiated) {
                    activity.runOnUiThread(() -> Toast.makeText(
                        activity,
                        "The update service is temporarily unavailable.",
                        Toast.LENGTH_LONG
                    ).show());
                }
            }
        });
    }

    private void showUpdate(
        String version,
        String apkUrl,
        int versionCode,
        String releaseNotes,
        boolean required
    ) {
        if (promptVisible || activity.isFinishing() || activity.isDestroyed()) return;
        promptVisible = true;
        String message = "Version " + version + " is ready.\n\n"
                + "WHAT YOU GET\n" + releaseNotes + "\n\n"
                + "Your account, Favorites and settings will be preserved.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("DJ HaSera update")
            .setMessage(message)
            .setPositiveButton("UPDATE NOW", (dialog, which) ->
                acceptUpdate(version, apkUrl, versionCode));
        // A required update gets no "LATER" button and cannot be dismissed with Back or an outside
        // tap, so the dialog stays until the user accepts.
        if (!required) {
            builder.setNegativeButton("LATER", null);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(!required);
        // Dismissal clears the flag whether the dialog ended through a button or a cancel, so the
        // next check may prompt again.
        dialog.setOnDismissListener(d -> promptVisible = false);
        dialog.show();
    }

    private void acceptUpdate(String version, String apkUrl, int versionCode) {
        // Acceptance is reported first, so the server sees it even when the step that follows
        // fails.
        reportStatus("accepted", versionCode);
        // Builds on the "google-play" channel never download a package; they hand off to the store
        // listing.
        if (BuildConfig.DISTRIBUTION_CHANNEL.equals("google-play")) {
            openPlayStore();
            return;
        }
        // apkUrl defaults to the empty string when the server omits it, so this test also covers a
        // missing field.
        if (apkUrl.isEmpty()) {
            Toast.makeText(activity, "The update package is temporarily unavailable.", Toast.LENGTH_LONG).show();
            return;
        }
        downloadUpdate(version, apkUrl, versionCode);
    }

    private void downloadUpdate(String version, String apkUrl, int versionCode) {
        try {
            Uri uri = Uri.parse(apkUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("DJ HaSera " + version)
                .setDescription("Downloading the approved DJ HaSera update")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalFilesDir(
                    activity,
                    Environment.DIRECTORY_DOWNLOADS,
                    "DJ-HaSera-update-" + System.currentTimeMillis() + ".apk"
                );
            // The target code is stored before enqueueing so that it is in place when the
            // completion broadcast arrives.
            activeTargetVersionCode = versionCode;
            activeDownloadId = downloads.enqueue(request);
            reportStatus("download_started", versionCode);
            Toast.makeText(activity, "Downloading DJ HaSera update...", Toast.LENGTH_LONG).show();
        } catch (Exception error) {
            reportStatus("download_failed", versionCode);
            Toast.makeText(activity, "The update could not be downloaded.", Toast.LENGTH_LONG).show();
        }
    }

    private void finishDownload(long downloadId) {
        Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor == null) return;
        try {
            // Returning inside the try block still closes the cursor through the finally block.
            if (!cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                reportStatus("download_failed", activeTargetVersionCode);
                Toast.makeText(activity, "The update download did not finish.", Toast.LENGTH_LONG).show();
                return;
            }
        } finally {
            cursor.close();
        }
        Uri uri = downloads.getUriForDownloadedFile(downloadId);
        // The id is reset only on the success path, so a repeated broadcast for the same id no
        // longer reaches this method.
        activeDownloadId = -1;
        int targetVersionCode = activeTargetVersionCode;
        if (uri == null) {
            reportStatus("download_failed", targetVersionCode);
            return;
        }
        reportStatus("downloaded", targetVersionCode);
        // On Android 8 and later, an app needs the user's per-app consent before it can open the
        // package installer.
        if (!canInstallPackages()) {
            // The installer is opened from onResume() once the user returns from the settings screen.
            pendingInstallUri = uri;
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(settings);
            return;
        }
        launchInstaller(uri, activeTargetVersionCode);
    }

    private boolean canInstallPackages() {
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    private void launchInstaller(Uri uri, int targetVersionCode) {
        // Example: after a download targeting code 58 finishes, the server receives "downloaded"
        // and then "installer_opened", both with target 58.
        reportStatus("installer_opened", targetVersionCode);
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }

    private void openPlayStore() {
        try {
            // The market scheme needs an installed store app; if starting it throws, the web
            // listing is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception ignored) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    private void addTelemetryHeaders(HttpURLConnection connection) {
        // The install id and build details travel as headers on the version check and in the JSON
        // body of status reports.
        connection.setRequestProperty("X-Radio-Install-ID", installId);
        connection.setRequestProperty("X-Radio-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
        connection.setRequestProperty("X-Radio-Version-Name", BuildConfig.VERSION_NAME);
        connection.setRequestProperty("X-Radio-Channel", BuildConfig.DISTRIBUTION_CHANNEL);
    }

    private void reportStatus(String stage, int targetVersionCode) {
        // After close, reports are dropped here, because the executor no longer accepts tasks.
        if (closed) return;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject payload = new JSONObject()
                    .put("installId", installId)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("versionName", BuildConfig.VERSION_NAME)
                    .put("channel", BuildConfig.DISTRIBUTION_CHANNEL)
                    .put("targetVersionCode", targetVersionCode)
                    .put("stage", stage);
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL(endpoint(STATUS_URL)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body length is known up front, so it is sent with a fixed Content-Length and
                // no chunking.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
                // Reading the response code makes the request complete; the code itself is not
                // used.
                connection.getResponseCode();
            } catch (Exception ignored) {
                // Status reports are best effort.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /** The system property quatemex.update.server, when set, replaces the server part of the URL. */
    private static String endpoint(String url) {
        String server = System.getProperty("quatemex.update.server");
        // Only the last path segment is kept, so a server value S turns STATUS_URL into S followed
        // by "/update-status".
        return server == null ? url : server + url.substring(url.lastIndexOf('/'));
    }

    private static String loadInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(INSTALL_ID, "");
        // A UUID string is 36 lowercase hex digits and hyphens; an empty or malformed stored value
        // fails this test and is replaced.
        if (value != null && value.matches("[a-f0-9\\-]{36}")) return value;
        value = UUID.randomUUID().toString();
        // apply writes asynchronously; the new id is returned at once, and later constructions
        // read it back.
        prefs.edit().putString(INSTALL_ID, value).apply();
        return value;
    }

    void close() {
        // Set first so that the timer runnable and reportStatus stop as soon as close begins.
        closed = true;
        monitorHandler.removeCallbacks(periodicCheck);
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        // shutdownNow interrupts the running request and drops queued reports, so stages not yet
        // sent are lost.
        executor.shutdownNow();
    }
}
