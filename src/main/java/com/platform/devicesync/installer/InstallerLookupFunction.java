package com.platform.devicesync.installer;

import kotlin.jvm.functions.Function1;

/** Passes download progress values, with a fixed label, to the installer activity. */
public final class InstallerLookupFunction implements Function1 {
    public final InstallerActivity activity;
    public final String label;

    public InstallerLookupFunction(InstallerActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public final Object invoke(Object percent) {
        // Unboxing throws NullPointerException on null, so the caller must always pass a non-null
        // Integer.
        // The label is fixed per instance, so every progress update from this function carries the
        // same text.
        return InstallerActivity.onDownloadProgress(this.activity, (Integer) percent, this.label);
    }
}
