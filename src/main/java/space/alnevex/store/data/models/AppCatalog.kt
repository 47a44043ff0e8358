/*
 * Serializable catalog holding a version number and its app list.
 */
package space.alnevex.store.data.models

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails if either is missing.
 */
@Serializable
data class AppCatalog(
    val version: Int,
    val apps: List<App>
)
