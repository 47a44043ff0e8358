/*
 * Store update details, where only versionName is required and the rest default to null.
 */
package space.alnevex.store

data class StoreUpdateInfo(
    val versionName: String,
    val versionCode: Int? = null,
    val releaseNotes: String? = null,
    val apkUrl: String? = null,
)
