package space.alnevex.store.data.models

import kotlinx.serialization.Serializable

/**
 * Answer of /api/store/version; data is absent when the server has no version to offer.
 */
@Serializable
data class StoreVersionResponse(
    val success: Boolean,
    val data: StoreVersion? = null
)
