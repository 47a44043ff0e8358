/*
 * Immutable snapshot of catalog loading: progress, catalog, error, and cached-data use.
 */
package space.alnevex.store

import space.alnevex.store.data.models.AppCatalog

data class CatalogState(
    val isLoading: Boolean = false,
    val catalog: AppCatalog? = null,
    val error: Throwable? = null,
    val isUsingCachedData: Boolean = false,
)
