package space.alnevex.store.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.alnevex.store.data.models.ApiResponse
import space.alnevex.store.data.models.AppCatalog
import space.alnevex.store.data.models.StoreVersion
import space.alnevex.store.data.models.StoreVersionResponse
import space.alnevex.store.util.NetworkUtils

/**
 * The paths are appended to serverUrl as is, so a serverUrl ending in a slash yields a double
 * slash.
 */
class AppRepository(private val serverUrl: String) {
    
    private val apiUrl = "$serverUrl/api/applications"
    private val storeVersionUrl = "$serverUrl/api/store/version"
    
    suspend fun fetchCatalog(): Result<AppCatalog> {
        return withContext(Dispatchers.IO) {
            NetworkUtils.getHttpRequest<ApiResponse>(apiUrl).map { apiResponse ->
                if (apiResponse.success) {
                    AppCatalog(
                        total = 1,
                        applications = apiResponse.data
                    )
                } else {
                    // Result.map does not catch, unlike mapCatching, so this exception leaves
                    // fetchCatalog instead of becoming a failure Result.
                    throw Exception("API returned success=false")
                }
            }
        }
    }
    
    suspend fun fetchStoreVersion(): Result<StoreVersion?> {
        return withContext(Dispatchers.IO) {
            NetworkUtils.getHttpRequest<StoreVersionResponse>(storeVersionUrl).map { response ->
                if (response.success) {
                    // A successful response whose data is null still returns success, holding
                    // null.
                    response.data
                } else {
                    throw Exception("API returned success=false")
                }
            }
        }
    }
}
