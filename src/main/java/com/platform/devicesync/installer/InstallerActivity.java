/*
 * Runs the installer's single screen. onCreate reads the installed package versions, then starts a
 * background thread that probes the download hosts (when none is selected yet) and fetches the
 * manifest. showManifest compares the manifest's versions with the detected state and offers an
 * installer update, an app install, or opening the app. Install stores the chosen APK in pending,
 * asks for the install-unknown-apps permission when it is missing, downloads the file on another
 * thread and hands it to the system installer through a FileProvider URI. Work done off the UI
 * thread reaches the views only through runOnUiThread.
 */
package com.platform.devicesync.installer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.platform.devicesync.installer.model.Manifest;
import com.platform.devicesync.installer.model.VersionInfo;
import com.platform.devicesync.installer.network.NetworkClient;
import com.platform.devicesync.installer.utils.PackageStateDetector;

import java.io.File;

import kotlin.Unit;

/** The installer's one screen: shows the package states, offers what is due and installs it. */
public final class InstallerActivity extends Activity {
    private static final String TAG = "InstallerActivity";
    private static final String FILE_PROVIDER_AUTHORITY = "com.platform.devicesync.installer.fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    // Any action past 6 reaches onActionButtonClick, which asks for the install permission.
    private static final int ACTION_GRANT_PERMISSION = 7;

    private TextView statusText;
    private TextView appStatus;
    private TextView installerStatus;
    private TextView serverInfo;
    private ProgressBar progress;
    private Button actionButton;
    private Button secondaryButton;

    /**
     * Volatile because refreshInBackground replaces it on a background thread, while
     * showPackageState and showManifest read it on the UI thread.
     */
    private volatile PackageStateDetector.State state;
    // The APK that the install button chose, with its progress label; null until then.
    private VersionInfo pending;
    /**
     * Resolved status text for the download, set together with pending by install(). A later
     * permission grant or a retry can then restart the same download with the same label.
     */
    private String pendingLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer);
        statusText = findViewById(R.id.status_text);
        appStatus = findViewById(R.id.app_status);
        installerStatus = findViewById(R.id.installer_status);
        serverInfo = findViewById(R.id.server_info);
        progress = findViewById(R.id.progress);
        actionButton = findViewById(R.id.action_button);
        secondaryButton = findViewById(R.id.secondary_button);
        findViewById(R.id.clear_data_button).setOnClickListener(new InstallerButtonClickListener(this, 1));

        // The package state is read synchronously before any network call, so the two status rows
        // are filled even when probing later fails.
        state = PackageStateDetector.INSTANCE.detect(this);
        showPackageState();
        // NetworkClient is a shared singleton, so a host selected earlier in the process is still
        // selected here. The runnable's action differs by whether such a host exists.
        inBackground(new InstallerActionRunnable(this, NetworkClient.INSTANCE.getSelectedHost() == null ? 1 : 2));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same handler class is also passed to runProbes. Here it receives the result of the
        // permission settings page, which onActionButtonClick starts with the only
        // startActivityForResult call in this class.
        new InstallerResultHandler(this).onActivityResult(new ActivityResult(resultCode, data));
    }

    private static void inBackground(Runnable runnable) {
        // Each call starts a new, unpooled thread named after TAG. Nothing joins or cancels it.
        new Thread(runnable, TAG).start();
    }

    private void showPackageState() {
        appStatus.setText(state.getAppInstalled()
                ? getString(R.string.app_installed, state.getAppVersion())
                : getString(R.string.app_not_installed));
        installerStatus.setText(state.getInstallerInstalled()
                ? getString(R.string.runtime_installed, state.getInstallerVersion())
                : getString(R.string.runtime_not_installed));
    }

    /**
     * Sets the status line and rebinds the single action button. The previous listener is
     * replaced, not added to.
     */
    private void offer(int statusRes, int buttonRes, View.OnClickListener listener) {
        statusText.setText(statusRes);
        showAction(buttonRes, listener);
    }

    private void showAction(int buttonRes, View.OnClickListener listener) {
        actionButton.setText(buttonRes);
        actionButton.setOnClickListener(listener);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar a download may have left visible and shows the exception message,
     * e.g. "Error: HTTP 404 downloading APK" in the tests. retryAction decides what the Retry
     * button does.
     */
    private void showError(Exception error, int retryAction) {
        progress.setVisibility(View.GONE);
        statusText.setText(getString(R.string.status_error, error.getMessage()));
        showAction(R.string.btn_retry, new InstallerButtonClickListener(this, retryAction));
    }

    /** Offers the installer's update first, then the app's install or update, else opening the app. */
    private void showManifest(Manifest manifest) {
        serverInfo.setText(NetworkClient.INSTANCE.getSelectedHost());
        progress.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        // The installer is checked before the app. When the manifest has no installer entry, it
        // carries the app's entry instead. For example, version 5 against an installed installer
        // 76 fails this test, so this branch is skipped.
        if (manifest.getInstaller().getVersionCode() > state.getInstallerVersion()) {
            offer(R.string.status_ready, R.string.btn_install, new ManifestClickListener(this, manifest, 0));
        } else if (!state.getAppInstalled() || state.getAppVersion() < manifest.getApp().getVersionCode()) {
            offer(R.string.status_ready, R.string.btn_install, new ManifestClickListener(this, manifest, 1));
        } else if (pending != null) {
            offer(R.string.status_done, R.string.btn_open_app, new InstallerButtonClickListener(this, 5));
            secondaryButton.setText(R.string.btn_done);
            secondaryButton.setOnClickListener(new InstallerButtonClickListener(this, 4));
            secondaryButton.setVisibility(View.VISIBLE);
        } else {
            offer(R.string.status_done, R.string.btn_open_app, new InstallerButtonClickListener(this, 0));
        }
    }

    static void refreshInBackground(InstallerActivity activity) {
        // Re-detects the packages, e.g. after the system installer has run, and publishes the
        // result through the volatile field. It then fetches the manifest again on this same
        // thread without probing.
        activity.state = PackageStateDetector.INSTANCE.detect(activity);
        activity.runOnUiThread(activity::showPackageState);
        loadFetchingVersions(activity);
    }

    static void fetchSelectingServer(InstallerActivity activity) {
        try {
            // Probe ratings come back through the handler. A throw, as when every host rates red,
            // ends here, before any manifest request.
            NetworkClient.INSTANCE.runProbes(new InstallerResultHandler(activity));
        } catch (Exception e) {
            activity.runOnUiThread(new InstallerErrorRunnable(activity, e, 0));
            return;
        }
        loadFetchingVersions(activity);
    }

    static void loadFetchingVersions(InstallerActivity activity) {
        try {
            // fetchManifest needs a selected host. The local is effectively final, so the UI
            // lambda can capture it.
            Manifest manifest = NetworkClient.INSTANCE.fetchManifest();
            activity.runOnUiThread(() -> activity.showManifest(manifest));
        } catch (Exception e) {
            activity.runOnUiThread(new InstallerErrorRunnable(activity, e, 0));
        }
    }

    static Object onProbeResult(InstallerActivity activity, String host, NetworkClient.Rating rating) {
        activity.runOnUiThread(new InstallerDispatchRunnable(host, 0, rating));
        // The last probe to report leaves its rating on the server line, e.g. a host followed by
        // ": RED". showManifest later replaces it with the selected host.
        activity.runOnUiThread(() -> activity.serverInfo.setText(host + ": " + rating));
        // Returns Unit because the probe callback is a Kotlin function type.
        return Unit.INSTANCE;
    }

    static void logProbe(String host, NetworkClient.Rating rating) {
        Log.i(TAG, "Probe " + host + ": " + rating);
    }

    /**
     * Network errors get a retry that probes again, while showDownloadError gets one that
     * downloads again, as the tests confirm for both Retry buttons.
     */
    static void showNetworkError(InstallerActivity activity, Exception error) {
        activity.showError(error, 2);
    }

    static void showDownloadError(InstallerActivity activity, Exception error) {
        activity.showError(error, 6);
    }

    static void onRetryRefreshClick(InstallerActivity activity, View view) {
        // Clears the host first, so the runnable probes anew rather than reusing the failed
        // selection. This matches the action onCreate uses when no host is selected.
        NetworkClient.INSTANCE.clearSelection();
        inBackground(new InstallerActionRunnable(activity, 1));
    }

    static void onRefreshClick(InstallerActivity activity, View view) {
        inBackground(new InstallerActionRunnable(activity, 0));
    }

    static void onAppDownloadClick(InstallerActivity activity, Manifest manifest, View view) {
        activity.install(manifest.getApp(), R.string.status_installing_app);
    }

    static void onInstallerDownloadClick(InstallerActivity activity, Manifest manifest, View view) {
        activity.install(manifest.getInstaller(), R.string.status_installing_runtime);
    }

    private void install(VersionInfo apk, int labelRes) {
        // Stored before the permission check, because once the settings page returns, only pending
        // and pendingLabel tell download() what to fetch and how to label it.
        pending = apk;
        pendingLabel = getString(labelRes);
        // Without the per-app install permission, the action button is turned into a request for
        // it instead of starting the download.
        if (getPackageManager().canRequestPackageInstalls()) {
            download();
        } else {
            offer(R.string.permission_needed, R.string.btn_grant_permission,
                    new InstallerButtonClickListener(this, ACTION_GRANT_PERMISSION));
        }
    }

    static void onActionButtonClick(InstallerActivity activity, View view) {
        // Opens the system page for this package's install permission. The outcome comes back
        // through onActivityResult with request code 0.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 0);
    }

    static void onPermissionResult(InstallerActivity activity, ActivityResult result) {
        // The permission is checked again rather than trusting the result. On refusal, the action
        // button still holds the grant action set in install(), so the user can ask again.
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            activity.download();
        } else {
            activity.statusText.setText(R.string.status_cancelled);
        }
    }

    static void onRetryDownloadClick(InstallerActivity activity, View view) {
        activity.download();
    }

    /** Downloads the pending APK on a background thread, then hands it to the system installer. */
    private void download() {
        // Hiding the button prevents a second download from starting while this one runs. handOff
        // or showError brings it back.
        actionButton.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        statusText.setText(pendingLabel);
        // Every download uses the same cache file, so a retry or the next APK overwrites the
        // previous one.
        File dir = new File(getCacheDir(), "downloads");
        dir.mkdirs();
        File apk = new File(dir, "update.apk");
        // Read on the UI thread before the thread starts, so the background code never reads
        // pending or pendingLabel.
        String url = pending.getDownloadUrl();
        InstallerLookupFunction onProgress = new InstallerLookupFunction(this, pendingLabel);
        inBackground(() -> {
            try {
                NetworkClient.INSTANCE.downloadApk(url, apk, onProgress);
                runOnUiThread(() -> handOff(apk));
            } catch (Exception e) {
                runOnUiThread(new InstallerErrorRunnable(this, e, 1));
            }
        });
    }

    private void handOff(File apk) {
        Uri uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, apk);
        // The read grant lets the package installer open the private cache file through the
        // content URI.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The status line keeps the last progress text, e.g. "Downloading the DeviceSync app
        // 100%". Per the tests, Next re-detects the packages once the system installer is done.
        showAction(R.string.btn_next, new InstallerButtonClickListener(this, 3));
    }

    static Object onDownloadProgress(InstallerActivity activity, int percent, String label) {
        // Called on the download thread, so it only posts to the UI thread, and it returns Unit
        // for the Kotlin callback.
        activity.runOnUiThread(new InstallerTaskRunnable(activity, percent, label, 0));
        return Unit.INSTANCE;
    }

    static void showDownloadProgress(InstallerActivity activity, int percent, String label) {
        activity.progress.setProgress(percent);
        // For example, the label "Downloading the installer update" and 45 show "Downloading the
        // installer update 45%".
        activity.statusText.setText(label + " " + percent + "%");
    }

    private void openApp() {
        // Null when the app has no launch intent, e.g. when it is not installed. In that case the
        // click does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(PackageStateDetector.APP_PACKAGE);
        if (launch != null) {
            startActivity(launch);
        }
    }

    static void onOpenAppClick(InstallerActivity activity, View view) {
        activity.openApp();
    }

    /**
     * Unlike onOpenAppClick, this also closes the installer. The tests reach it through Open app
     * after an install handed off in this activity.
     */
    static void onReadyOpenClick(InstallerActivity activity, View view) {
        activity.openApp();
        activity.finish();
    }

    static void onCloseClick(InstallerActivity activity, View view) {
        activity.finish();
    }

    static void onClearDataClick(InstallerActivity activity, View view) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.clear_data_title)
                .setMessage(R.string.clear_data_message)
                .setPositiveButton(R.string.clear_data_confirm, new InstallerDialogClickListener(activity))
                .setNegativeButton(R.string.clear_data_cancel, null)
                .show();
    }

    static void onClearDataConfirmed(InstallerActivity activity, DialogInterface dialog, int which) {
        // Clears this installer's own user data. On false, a long toast is shown and this
        // package's app details page opens, so the data can be cleared by hand.
        if (activity.getSystemService(ActivityManager.class).clearApplicationUserData()) {
            Toast.makeText(activity, R.string.clear_data_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.clear_data_fallback, Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
