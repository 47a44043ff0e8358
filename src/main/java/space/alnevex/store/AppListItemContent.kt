/*
 * Renders one row of a lazy app list as an AppCard, looking up download and install state by app
 * id and binding the install and uninstall callbacks to that row's app.
 */
package space.alnevex.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import space.alnevex.store.data.models.App

internal class AppListItemContent(
    private val items: List<App>,
    private val downloadStates: Map<Int, Boolean>,
    private val installedStates: Map<Int, InstalledApp?>,
    private val viewModel: AppViewModel,
    private val magiskAvailable: Boolean?,
    private val onInstall: (App) -> Unit,
    private val onUninstall: (App) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // A missing id and a false value both mean not downloading.
        val isDownloading = downloadStates[app.id] == true
        val installed = installedStates[app.id]
        // The version check runs only when an installed entry exists; an absent id and a null
        // value both skip it.
        val hasUpdate = installed != null && viewModel.isRemoteNewerThanInstalled(app, installed)
        AppCard(
            app = app,
            isDownloading = isDownloading,
            installed = installed,
            hasUpdate = hasUpdate,
            magiskAvailable = magiskAvailable,
            onInstall = { onInstall(app) },
            onUninstall = { onUninstall(app) }
        )
    }
}
