/*
 * Serializable response body pairing a success flag with a list of App records.
 */
package space.alnevex.store.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse(
    val success: Boolean,
    val data: List<App>
)
