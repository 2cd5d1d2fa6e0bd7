/*
 * Hands an exception to InstallerActivity on whatever thread runs it. Kind 0 shows it as a network
 * error, and any other kind shows it as a download error.
 */
package com.platform.devicesync.installer;

/** Runnable that reports an exception to the installer activity; the kind selects how. */
public final class InstallerErrorRunnable implements Runnable {
    public final InstallerActivity activity;
    public final int kind;
    public final Exception error;

    public InstallerErrorRunnable(InstallerActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InstallerActivity.showNetworkError(this.activity, this.error);
                return;
            default:
                InstallerActivity.showDownloadError(this.activity, this.error);
        }
    }
}
