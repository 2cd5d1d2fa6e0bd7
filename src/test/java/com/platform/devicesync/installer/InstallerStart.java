/*
 * Runs the installer as a scripted session. System properties name the directory to serve, the
 * per-host edge settings and a list of steps. Each step clicks a button, answers the dialog or
 * permission page, or performs a system install, and the screen dump is printed after every step.
 * The final window is drawn to target/screen.png.
 */
package com.platform.devicesync.installer;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import edge.EdgeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: serves -Dserve (default stubs/www) from the edge stand-in with the settings
 * of -Dedges, launches InstallerActivity as the launcher would, runs the -Dsteps, printing the
 * screen after each, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstallerStart {
    @Test
    public void start() throws Exception {
        String edges = System.getProperty("edges", "").trim();
        try (EdgeServer server = new EdgeServer(new File(System.getProperty("serve", "stubs/www")),
                edges.isEmpty() ? new String[0] : edges.split("\\s+"))) {
            Screen screen = new Screen();
            System.out.print("== launch\n" + screen.dump());
            Intent shown = null;
            String toast = null;
            // Splitting an empty -Dsteps yields one empty string, which the first case skips.
            for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
                switch (step) {
                    case "": continue;
                    case "action": screen.click(R.id.action_button); break;
                    case "secondary": screen.click(R.id.secondary_button); break;
                    case "clear": screen.click(R.id.clear_data_button); break;
                    case "confirm": case "cancel":
                        screen.dialog().getButton(step.equals("confirm")
                                ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                        screen.settle();
                        break;
                    case "allow": case "deny": screen.permissionScreen(step.equals("allow")); break;
                    case "install": System.out.println("installed " + screen.systemInstall().packageName); break;
                    default: throw new IllegalArgumentException("unknown step " + step);
                }
                System.out.print("== " + step + "\n" + screen.dump());
                // peekNextStartedActivity leaves the intent queued, so the same one is seen after
                // later steps. Comparing by identity with the last one seen reports each started
                // activity once.
                Intent started = shadowOf(screen.activity).peekNextStartedActivity();
                if (started != null && started != shown) {
                    System.out.println("started: " + started);
                }
                shown = started;
                // The latest toast stays the same across steps, so only its changes are printed.
                if (!Objects.equals(ShadowToast.getTextOfLatestToast(), toast)) {
                    toast = ShadowToast.getTextOfLatestToast();
                    System.out.println("toast: " + toast);
                }
                if (screen.activity.isFinishing()) {
                    System.out.println("finished");
                }
            }
            View root = screen.activity.getWindow().getDecorView();
            // The window is measured and laid out at exactly 480 by 800 before drawing. The native
            // graphics mode lets the canvas render real pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap screenshot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            // The path is relative to the working directory. The quality argument has no effect on
            // PNG, which is lossless.
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }
}
