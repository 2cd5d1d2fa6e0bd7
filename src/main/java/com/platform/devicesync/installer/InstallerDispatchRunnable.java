/*
 * Runs one of three unrelated jobs from two untyped slots, casting each slot to the type that the
 * chosen kind expects.
 */
package com.platform.devicesync.installer;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.platform.devicesync.installer.network.NetworkClient;

import guard.CloseableGuard;

/** Runnable over two objects; the kind selects how they are used. */
public final class InstallerDispatchRunnable implements Runnable {
    /**
     * The types of first and second depend on kind. A slot of the wrong type shows up only as a
     * ClassCastException when run executes.
     */
    public final Object first;
    public final int kind;
    public final Object second;

    public InstallerDispatchRunnable(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InstallerActivity.logProbe((String) this.first, (NetworkClient.Rating) this.second);
                return;
            case 1:
                CloseableGuard closeableGuard = (CloseableGuard) this.first;
                Runnable runnable = (Runnable) this.second;
                // The finally block releases the guard even if the wrapped runnable throws, and
                // the exception still propagates out of run.
                try {
                    runnable.run();
                } finally {
                    closeableGuard.release();
                }
                return;
            default:
                ((ResourcesCompat.FontCallback) this.first).onFontRetrieved((Typeface) this.second);
        }
    }
}
