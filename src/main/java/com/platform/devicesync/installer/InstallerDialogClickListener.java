/*
 * Forwards a dialog button press, with the dialog and its which code unchanged, to
 * InstallerActivity's clear-data confirmation handler. The listener makes no choice based on which
 * button was pressed.
 */
package com.platform.devicesync.installer;

import android.content.DialogInterface;

/** Click listener for the Installer AlertDialog path. */
public final class InstallerDialogClickListener implements DialogInterface.OnClickListener {
    public final InstallerActivity activity;

    public InstallerDialogClickListener(InstallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InstallerActivity.onClearDataConfirmed(this.activity, dialog, which);
    }
}
