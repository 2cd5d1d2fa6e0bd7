/*
 * Binds a manifest to a click so the handler knows which entry was chosen. Kind 0 sends it to the
 * installer download handler and any other kind to the app download handler, each along with the
 * activity and the clicked view.
 */
package com.platform.devicesync.installer;

import android.view.View;

import com.platform.devicesync.installer.model.Manifest;

/** Click listener that starts a download for the given manifest; the kind selects which one. */
public final class ManifestClickListener implements View.OnClickListener {
    public final Manifest manifest;
    public final int kind;
    public final InstallerActivity activity;

    public ManifestClickListener(InstallerActivity activity, Manifest manifest, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.manifest = manifest;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                InstallerActivity.onInstallerDownloadClick(this.activity, this.manifest, view);
                return;
            default:
                InstallerActivity.onAppDownloadClick(this.activity, this.manifest, view);
        }
    }
}
