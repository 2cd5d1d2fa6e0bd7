package com.platform.devicesync.installer;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.platform.devicesync.installer.network.NetworkClient;

import kotlin.jvm.functions.Function2;

/** Forwards activity results and probe ratings to the installer activity. */
public final class InstallerResultHandler implements ActivityResultCallback, Function2 {
    public final InstallerActivity activity;

    public InstallerResultHandler(InstallerActivity installerActivity) {
        this.activity = installerActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        // The cast assumes this callback is registered only for launchers that return an
        // ActivityResult.
        InstallerActivity.onPermissionResult(this.activity, (ActivityResult) obj);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        String str = (String) obj;
        NetworkClient.Rating rating = (NetworkClient.Rating) obj2;
        // Whatever the activity returns is passed back to the caller unchanged.
        return InstallerActivity.onProbeResult(this.activity, str, rating);
    }
}
