/*
 * Groups the app's and the installer's version records with a download page string.
 */
package com.platform.devicesync.installer.model

data class Manifest(
    val app: VersionInfo,
    val installer: VersionInfo,
    val downloadPage: String
)
