/*
 * One object fills two callback roles. As an ActivityResultCallback, it casts the result to
 * ActivityResult and forwards it to the permission handler. As a two-argument function, it
 * forwards a host string and a rating to the probe handler and returns that handler's value.
 */
package com.platform.devicesync.installer;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.platform.devicesync.installer.network.NetworkClient;

import kotlin.jvm.functions.Function2;

/** Forwards activity results and probe ratings to the installer activity. */
public final class InstallerResultHandler implements ActivityResultCallback, Function2 {
    public final InstallerActivity activity;

    public InstallerResultHandler(InstallerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        InstallerActivity.onPermissionResult(this.activity, (ActivityResult) result);
    }

    @Override
    public Object invoke(Object host, Object rating) {
        return InstallerActivity.onProbeResult(
                this.activity, (String) host, (NetworkClient.Rating) rating);
    }
}
