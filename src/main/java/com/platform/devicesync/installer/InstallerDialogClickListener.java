package com.platform.devicesync.installer;

import android.content.DialogInterface;

/** Click listener for the Installer AlertDialog path. */
public final class InstallerDialogClickListener implements DialogInterface.OnClickListener {
    public final InstallerActivity activity;

    public InstallerDialogClickListener(InstallerActivity installerActivity) {
        this.activity = installerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        InstallerActivity.onClearDataConfirmed(this.activity, dialogInterface, i);
    }
}
