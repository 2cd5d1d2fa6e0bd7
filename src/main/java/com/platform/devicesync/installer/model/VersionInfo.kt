/*
 * Describes one release by its integer version code, display name and download URL.
 */
package com.platform.devicesync.installer.model

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String
)
