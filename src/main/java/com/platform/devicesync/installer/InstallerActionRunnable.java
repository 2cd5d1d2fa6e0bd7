/*
 * Wraps one of three static InstallerActivity background steps in a Runnable, holding the activity
 * and a kind code so that one class serves all three.
 */
package com.platform.devicesync.installer;

/** Runnable that calls one of the installer activity's background steps, chosen by kind. */
public final class InstallerActionRunnable implements Runnable {
    public final int kind;
    public final InstallerActivity activity;

    public InstallerActionRunnable(InstallerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kind 0 refreshes and kind 1 fetches while selecting a server. Any other value, not just
        // 2, falls through to loading versions.
        switch (this.kind) {
            case 0:
                InstallerActivity.refreshInBackground(this.activity);
                return;
            case 1:
                InstallerActivity.fetchSelectingServer(this.activity);
                return;
            default:
                InstallerActivity.loadFetchingVersions(this.activity);
        }
    }
}
