/*
 * Routes a view click to one of eight static InstallerActivity handlers and passes along the
 * activity and the clicked view. This lets a single listener class be attached to many buttons,
 * each with its own action index.
 */
package com.platform.devicesync.installer;

import android.view.View;

/** Click listener for Installer button clicks; the action index picks the handler. */
public final class InstallerButtonClickListener implements View.OnClickListener {
    public final int action;
    public final InstallerActivity activity;

    public InstallerButtonClickListener(InstallerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Indices 0 to 6 map to fixed handlers. Any other index, including a negative one, reaches
        // onActionButtonClick. A new case added here therefore takes that index away from the
        // default handler.
        switch (this.action) {
            case 0:
                InstallerActivity.onOpenAppClick(this.activity, view);
                return;
            case 1:
                InstallerActivity.onClearDataClick(this.activity, view);
                return;
            case 2:
                InstallerActivity.onRetryRefreshClick(this.activity, view);
                return;
            case 3:
                InstallerActivity.onRefreshClick(this.activity, view);
                return;
            case 4:
                InstallerActivity.onCloseClick(this.activity, view);
                return;
            case 5:
                InstallerActivity.onReadyOpenClick(this.activity, view);
                return;
            case 6:
                InstallerActivity.onRetryDownloadClick(this.activity, view);
                return;
            default:
                InstallerActivity.onActionButtonClick(this.activity, view);
        }
    }
}
