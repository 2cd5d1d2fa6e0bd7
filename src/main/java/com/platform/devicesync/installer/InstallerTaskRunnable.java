package com.platform.devicesync.installer;

import listeners.ListenerHolder;

/** Runnable carrying a target, an int and an argument; the kind selects what is run. */
public final class InstallerTaskRunnable implements Runnable {
    public final Object target;
    public final int value;
    public final Object argument;
    public final int kind;

    public InstallerTaskRunnable(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.target = obj;
        this.value = i;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        // Kind 0 needs an InstallerActivity target and a String argument. Any other kind needs a
        // ListenerHolder target, so a mismatched kind fails on the cast.
        switch (this.kind) {
            case 0:
                InstallerActivity installerActivity = (InstallerActivity) this.target;
                int i = this.value;
                String str = (String) this.argument;
                InstallerActivity.showDownloadProgress(installerActivity, i, str);
                return;
            default:
                ListenerHolder listenerHolder = (ListenerHolder) this.target;
                int i2 = this.value;
                Object obj = this.argument;
                // The int and the argument are handed to the holder's current listener exactly as
                // they were stored.
                listenerHolder.listener.deliver(i2, obj);
                return;
        }
    }
}
