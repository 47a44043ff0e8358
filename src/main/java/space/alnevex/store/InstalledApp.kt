/*
 * Installed app's version name and code, either of which may be null.
 */
package space.alnevex.store

data class InstalledApp(val versionName: String?, val versionCode: Long?)
