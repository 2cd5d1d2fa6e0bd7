/*
 * Drives InstallerActivity end to end under Robolectric. Each test starts an EdgeServer that
 * serves the files from Screen.www with optional per-host settings, opens the activity through
 * Screen, and checks the texts after clicks, permission answers and simulated system installs. The
 * host settings decide which probe succeeds, and so which host is selected and whether the flow
 * reaches the manifest.
 */
package com.platform.devicesync.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.platform.devicesync.installer.network.NetworkClient;

import edge.EdgeServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of InstallerActivity, each from the launch, against the edge stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    private EdgeServer server;

    /**
     * NetworkClient is a singleton; a host selected in one test would otherwise make the next test
     * skip probing.
     */
    @Before
    public void clearHost() {
        NetworkClient.INSTANCE.clearSelection();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    private Screen launch(boolean installerUpdate, String... edgeSettings) throws Exception {
        // The server must run before the screen is created, because onCreate starts probing at
        // once. installerUpdate chooses files whose manifest offers a newer installer.
        server = new EdgeServer(Screen.www(installerUpdate), edgeSettings);
        return new Screen();
    }

    /** Install, then the system installs the handed-off APK and Next refreshes. */
    private PackageInfo installAndRefresh(Screen screen) throws Exception {
        // With the permission granted up front, Install downloads directly. The second click lands
        // on Next, which re-detects the packages and fetches the manifest again.
        shadowOf(screen.packages).setCanRequestPackageInstalls(true);
        screen.click(R.id.action_button);
        PackageInfo installed = screen.systemInstall();
        screen.click(R.id.action_button);
        return installed;
    }

    @Test
    public void launchShowsStatesProbesAndOffersTheAppInstall() throws Exception {
        // The main host fails and edge4 is slowed, which leaves edge3 as the selected host shown
        // on the server line.
        Screen screen = launch(false, "downloads.example=error:503", "edge4.downloads.example=slow:70");

        assertEquals("DeviceSync app: not installed", screen.text(R.id.app_status));
        assertEquals("Installer: version 76", screen.text(R.id.installer_status));
        assertEquals("edge3.downloads.example", screen.text(R.id.server_info));
        assertEquals("Ready to install", screen.text(R.id.status_text));
        assertEquals("Install", screen.text(R.id.action_button));
    }

    @Test
    public void networkErrorRetryProbesAgain() throws Exception {
        Screen screen = launch(false, "downloads.example=error:503", "edge4.downloads.example=error:503",
                "edge3.downloads.example=error:503");
        // With every probe failing, the server line keeps the last rating posted, and Retry
        // replaces Install.
        assertTrue(screen.text(R.id.server_info).endsWith(".example: RED"));
        assertEquals("Error: No suitable edge found. All probes failed or too slow.", screen.text(R.id.status_text));
        assertEquals("Retry", screen.text(R.id.action_button));

        // A new server without settings lets every host answer, so the probing that Retry starts
        // succeeds.
        server.close();
        server = new EdgeServer(Screen.www(false));
        screen.click(R.id.action_button);

        assertEquals("Ready to install", screen.text(R.id.status_text));
    }

    @Test
    public void installAsksPermissionDownloadsAndHandsOffToTheSystemInstaller() throws Exception {
        Screen screen = launch(false);
        // Without the permission, Install only stores the APK and turns the button into the
        // permission request.
        shadowOf(screen.packages).setCanRequestPackageInstalls(false);
        screen.click(R.id.action_button);
        assertEquals("Allow this installer to install apps, then try again.", screen.text(R.id.status_text));

        screen.click(R.id.action_button);
        // Refusing leaves the grant action on the button. Allowing afterwards runs the stored
        // download straight through to the hand-off.
        screen.permissionScreen(false);
        assertEquals("Permission not granted", screen.text(R.id.status_text));
        assertEquals("Allow installs", screen.text(R.id.action_button));

        screen.click(R.id.action_button);
        screen.permissionScreen(true);
        // The status line keeps the final progress text after the hand-off.
        assertEquals("Downloading the DeviceSync app 100%", screen.text(R.id.status_text));
        assertEquals("Next", screen.text(R.id.action_button));
        Intent handOff = shadowOf(screen.activity).peekNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", handOff.getType());
        assertEquals("content://com.platform.devicesync.installer.fileprovider/downloads/update.apk",
                handOff.getData().toString());
        // Masking with the flag checks the read grant without depending on any other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, handOff.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("com.platform.devicesync", screen.systemInstall().packageName);
    }

    @Test
    public void nextRefreshesThePackagesAndOpenAppStartsItAndCloses() throws Exception {
        Screen screen = launch(false);
        installAndRefresh(screen);
        // After the install, the manifest's app version 5 is current. Because this activity handed
        // off an APK, the Done button shows as well.
        assertEquals("DeviceSync app: installed, version 5", screen.text(R.id.app_status));
        assertEquals("Everything is up to date", screen.text(R.id.status_text));
        assertEquals("Done", screen.text(R.id.secondary_button));

        // The action button now opens the app and finishes the screen.
        screen.click(R.id.action_button);

        assertEquals("com.platform.devicesync", shadowOf(screen.activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void installerUpdateComesFirstWithItsOwnLabel() throws Exception {
        // Here the manifest's installer is newer than the installed 76, so it is offered before
        // the app.
        Screen screen = launch(true);
        shadowOf(screen.packages).setCanRequestPackageInstalls(true);
        screen.click(R.id.action_button);
        assertEquals("Downloading the installer update 100%", screen.text(R.id.status_text));

        assertEquals("com.platform.devicesync.installer", screen.systemInstall().packageName);
        screen.click(R.id.action_button);

        // Once 77 is installed, the installer branch is passed and the app install is offered.
        assertEquals("Installer: version 77", screen.text(R.id.installer_status));
        assertEquals("Ready to install", screen.text(R.id.status_text));
    }

    @Test
    public void downloadErrorRetryDownloadsAgain() throws Exception {
        File www = Screen.www(false);
        File apk = new File(www, "apk/devicesync.apk");
        File away = new File(www, "away.apk");
        // Moving the app APK away makes its download fail with 404 while the manifest still loads.
        // Moving it back lets Retry succeed.
        Files.move(apk.toPath(), away.toPath());
        server = new EdgeServer(www);
        Screen screen = new Screen();
        shadowOf(screen.packages).setCanRequestPackageInstalls(true);
        screen.click(R.id.action_button);
        assertEquals("Error: HTTP 404 downloading APK", screen.text(R.id.status_text));
        assertEquals("Retry", screen.text(R.id.action_button));

        Files.move(away.toPath(), apk.toPath());
        screen.click(R.id.action_button);

        assertEquals("Next", screen.text(R.id.action_button));
    }

    @Test
    public void openAppWhenCurrent() throws Exception {
        Screen screen = launch(false);
        installAndRefresh(screen);
        // A second activity has no pending APK, so only Open app is offered and the secondary
        // button gets no text.
        Screen again = new Screen();
        assertEquals("Everything is up to date", again.text(R.id.status_text));
        assertNull(again.text(R.id.secondary_button));

        again.click(R.id.action_button);

        assertEquals("com.platform.devicesync", shadowOf(again.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void clearDataAsksThenClears() throws Exception {
        Screen screen = launch(false);
        screen.click(R.id.clear_data_button);
        assertEquals("Clear", screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Cancelling must leave the data alone. Only the positive button clears it and shows the
        // short toast.
        screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.settle();
        ActivityManager activities = screen.activity.getSystemService(ActivityManager.class);
        assertTrue(!shadowOf(activities).isApplicationUserDataCleared());

        screen.click(R.id.clear_data_button);
        screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertTrue(shadowOf(activities).isApplicationUserDataCleared());
        assertEquals("Data cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneCloses() throws Exception {
        Screen screen = launch(false);
        installAndRefresh(screen);

        // Done only finishes the screen.
        screen.click(R.id.secondary_button);

        assertTrue(screen.activity.isFinishing());
    }
}
