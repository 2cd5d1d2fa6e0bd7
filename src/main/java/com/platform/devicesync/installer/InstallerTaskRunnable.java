/*
 * Kind 0 treats target as the activity and passes value and argument to showDownloadProgress as a
 * progress number and a text. Any other kind treats target as a ListenerHolder and delivers value
 * and argument to its listener.
 */
package com.platform.devicesync.installer;

import listeners.ListenerHolder;

/** Runnable carrying a target, an int and an argument; the kind selects what is run. */
public final class InstallerTaskRunnable implements Runnable {
    public final Object target;
    public final int value;
    public final Object argument;
    public final int kind;

    public InstallerTaskRunnable(Object target, int value, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The casts here depend on kind, so a target of the wrong type fails with
        // ClassCastException only when run executes.
        switch (this.kind) {
            case 0:
                InstallerActivity.showDownloadProgress(
                        (InstallerActivity) this.target, this.value, (String) this.argument);
                return;
            default:
                ((ListenerHolder) this.target).listener.deliver(this.value, this.argument);
        }
    }
}
