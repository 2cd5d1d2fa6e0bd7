/*
 * Reports the installed versions of the app and the installer by querying PackageManager, then
 * derives installed flags from those versions. detect looks up the app by its fixed package name
 * and the installer by the running package's own name.
 */
package com.platform.devicesync.installer.utils

import android.content.Context
import android.content.pm.PackageManager

object PackageStateDetector {

    const val APP_PACKAGE = "com.platform.devicesync"
    const val INSTALLER_PACKAGE = "com.platform.devicesync.installer"

    data class State(
        val appVersion: Long,
        val installerVersion: Long,
        val appInstalled: Boolean,
        val installerInstalled: Boolean
    )

    private fun getVersion(context: Context, packageName: String): Long {
        val pm = context.packageManager
        return try {
            val pkg = pm.getPackageInfo(packageName, 0)
            pkg.longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that can't be found reports version 0, so detect marks it as not
            // installed.
            0L
        }
    }

    fun detect(context: Context): State {
        val appVersion = getVersion(context, APP_PACKAGE)
        // The installer's own version is read from the running package.
        val installerVersion = getVersion(context, context.packageName)

        return State(
            appVersion = appVersion,
            installerVersion = installerVersion,
            appInstalled = appVersion > 0,
            installerInstalled = installerVersion > 0
        )
    }
}
