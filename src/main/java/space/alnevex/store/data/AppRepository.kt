/*
 * Fetches the app catalog and the store's own version from a server's HTTP API, with the network
 * work on the IO dispatcher. Both methods call NetworkUtils.getHttpRequest and unwrap the decoded
 * response into a Result. A reply with success=false becomes a failure. The base URL is fixed at
 * construction.
 */
package space.alnevex.store.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.alnevex.store.data.models.ApiResponse
import space.alnevex.store.data.models.AppCatalog
import space.alnevex.store.data.models.StoreVersion
import space.alnevex.store.data.models.StoreVersionResponse
import space.alnevex.store.util.NetworkUtils

class AppRepository(private val serverUrl: String) {
    
    private val apiUrl = "$serverUrl/api/applications"
    private val storeVersionUrl = "$serverUrl/api/store/version"
    
    suspend fun fetchCatalog(): Result<AppCatalog> {
        return withContext(Dispatchers.IO) {
            // mapCatching turns an exception thrown in this block into a failed Result instead of
            // propagating it, and passes an earlier request failure through unchanged.
            NetworkUtils.getHttpRequest<ApiResponse>(apiUrl).mapCatching { apiResponse ->
                if (apiResponse.success) {
                    // The catalog version is always 1 here; only the app list comes from the
                    // response.
                    AppCatalog(
                        version = 1,
                        apps = apiResponse.data
                    )
                } else {
                    throw Exception("API returned success=false")
                }
            }
        }
    }
    
    suspend fun fetchStoreVersion(): Result<StoreVersion> {
        return withContext(Dispatchers.IO) {
            NetworkUtils.getHttpRequest<StoreVersionResponse>(storeVersionUrl).mapCatching { response ->
                if (response.success) {
                    // A successful reply without data still yields a failure.
                    response.data ?: throw Exception("API returned no store version")
                } else {
                    throw Exception("API returned success=false")
                }
            }
        }
    }
}
