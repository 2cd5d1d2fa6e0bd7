package com.platform.devicesync.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives InstallerActivity in Robolectric as its user, the launcher and the device would. */
final class Screen {
    final InstallerActivity activity;
    final PackageManager packages;

    /** A copy of stubs/www to serve; without the installer's update its version.json names the app alone. */
    static File www(boolean installerUpdate) throws Exception {
        // A fresh folder for each call, so the edit below never touches stubs/www and tests don't
        // share a version.json.
        Path root = Files.createTempDirectory("www");
        // Files.copy does not create parent folders, so apk must exist before the APKs are copied
        // into it.
        Files.createDirectory(root.resolve("apk"));
        for (String name : new String[] {"apk/devicesync.apk", "apk/installer.apk", "version.json"}) {
            Files.copy(Paths.get("stubs/www", name), root.resolve(name));
        }
        if (!installerUpdate) {
            JSONObject versions = new JSONObject(new String(Files.readAllBytes(root.resolve("version.json"))));
            versions.remove("installer");
            Files.write(root.resolve("version.json"), versions.toString().getBytes());
        }
        return root.toFile();
    }

    /** Starts the installer's launcher activity, as the Android launcher does, and lets it settle. */
    Screen() throws ReflectiveOperationException {
        // FileProvider keeps its roots in a static cache, while each test has a data folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        packages = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packages.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() takes the activity through create, start and resume, the way a real launch
        // would.
        activity = Robolectric.buildActivity(InstallerActivity.class, launch).setup().get();
        // Lets the work started on launch finish before the test looks at the screen.
        settle();
    }

    /** Runs the main thread until the background work has ended and nothing is left to run. */
    void settle() {
        // A cap of 30 seconds keeps a stuck worker from hanging the test. After it, settle returns
        // without failing.
        long end = System.currentTimeMillis() + 30_000;
        boolean busy;
        do {
            // Runs the tasks posted to the main thread, including those the background thread
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
            // Background work is recognised only by a thread named "InstallerActivity". Threads
            // with other names are not waited for.
            busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(thread -> thread.getName().equals("InstallerActivity"));
            if (busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        } while (busy && System.currentTimeMillis() < end);
        // Runs whatever the thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        View view = activity.findViewById(id);
        // Null means the view is hidden. The view must be a TextView.
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The permission screen: the user allows installs or not, then returns to the installer. */
    void permissionScreen(boolean allow) {
        // Set before the result is delivered, so the activity sees the user's choice when it
        // handles the result.
        shadowOf(packages).setCanRequestPackageInstalls(allow);
        // Assumes the next activity started is the settings screen.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(settings, allow ? InstallerActivity.RESULT_OK : InstallerActivity.RESULT_CANCELED, null);
        settle();
    }

    /** The system installer: installs the APK handed to it, with its first activity as the launcher one. */
    PackageInfo systemInstall() throws Exception {
        Intent view = shadowOf(activity).getNextStartedActivity();
        File apk = File.createTempFile("handed-off", ".apk");
        // Reads the APK through the content URI, as the system installer would. This needs the
        // FileProvider roots cleared in the constructor.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo info = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        ActivityInfo[] activities = info.activities;
        // The activities are set aside here and added below, the first with a MAIN/LAUNCHER
        // filter, so the launcher can find it.
        info.activities = null;
        shadowOf(packages).installPackage(info);
        if (activities != null) {
            ComponentName main = new ComponentName(info.packageName, activities[0].name);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(packages).addActivityIfNotPresent(main);
            shadowOf(packages).addIntentFilterForActivity(main, filter);
        }
        return info;
    }

    /** The texts of the views on the screen, and of a dialog over it, one line each. */
    String dump() {
        StringBuilder out = new StringBuilder();
        dump(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            dump(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void dump(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Views without an id are printed as "text". A TextView with the id status showing
            // "Done" gives the line "status: Done".
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text";
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
