/*
 * Holds one store app entry decoded with kotlinx.serialization; defaults let entries without
 * version, APK or checksum fields still decode, and getters turn nullable fields into non-null
 * values.
 */
package space.alnevex.store.data.models

import kotlinx.serialization.Serializable

@Serializable
data class App(
    val id: Int,
    val name: String,
    val slug: String,
    val category: String?,
    val description: String?,
    val image_url: String?,
    val store_url: String?,
    val website_url: String?,
    val features: List<String>,
    val versionName: String = "1.0",
    val versionCode: Int = 1,
    val apkUrl: String = "",
    val sha256: String? = null,
    val package_name: String? = null,
    val fileType: String? = null // "zip" 等
) {
    val idString: String get() = id.toString()
    val iconUrl: String get() = image_url ?: ""
    /**
     * Falls back to slug when package_name is null, so callers always get a non-null identifier.
     */
    val packageNameOrSlug: String get() = package_name ?: slug
    /**
     * Only the exact string "zip" matches; null or "ZIP" gives false.
     */
    val isMagiskModule: Boolean get() = fileType == "zip"
}
