package space.alnevex.store.data.models

import kotlinx.serialization.Serializable

/**
 * 应用商店自身的版本信息模型
 */
@Serializable
data class StoreVersion(
    val versionName: String,
    val versionCode: Int? = null,
    val releaseNotes: String? = null,
    val apkUrl: String? = null
)
