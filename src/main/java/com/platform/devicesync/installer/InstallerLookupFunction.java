package com.platform.devicesync.installer;

import kotlin.jvm.functions.Function1;

/** Passes download progress values, with a fixed label, to the installer activity. */
public final class InstallerLookupFunction implements Function1 {
    public final InstallerActivity activity;
    public final String label;

    public InstallerLookupFunction(InstallerActivity installerActivity, String str) {
        this.activity = installerActivity;
        this.label = str;
    }

    @Override
    public final Object invoke(Object obj) {
        // Unboxing throws NullPointerException on null, so the caller must always pass a non-null
        // Integer.
        int i = (Integer) obj;
        // The label is fixed per instance, so every progress update from this function carries the
        // same text.
        return InstallerActivity.onDownloadProgress(this.activity, i, this.label);
    }
}
