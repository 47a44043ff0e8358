/*
 * Composes the catalog screen from the view model's state flows: a spinner, an error or empty
 * message with a retry, or the app list, plus two dialogs drawn over it. All data comes from
 * AppViewModel. The screen itself keeps only the pending uninstall target and a DownloadManager
 * used for the store's own update. Installed states are re-read on every resume. Taps go back to
 * the view model through fetchCatalog, dismissUpdate and the per-item callbacks.
 */
package space.alnevex.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import space.alnevex.store.data.models.App
import space.alnevex.store.download.DownloadManager

/**
 * The catalog: its list, its loading and error states, the store's update dialog and the uninstall
 * confirmation.
 */
@Composable
fun HomeScreen(navController: NavHostController, viewModel: AppViewModel = viewModel()) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one manager; it is used only by the self-update
    // download in the update dialog.
    val manager = remember { DownloadManager(context) }
    // This scope is tied to the composition, so a self-update coroutine launched from it is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val catalogState by viewModel.catalogState.collectAsState()
    val downloadStates by viewModel.downloadStates.collectAsState()
    val installedStates by viewModel.installedStates.collectAsState()
    val magiskAvailable by viewModel.magiskAvailable.collectAsState()
    val updateAvailable by viewModel.updateAvailable.collectAsState()
    // The app whose uninstall waits for the user's answer.
    var appToUninstall by remember { mutableStateOf<App?>(null) }

    // Apps may have been installed or removed while the screen was away.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner registers the observer again. The value returned at the
    // end is what Compose runs on dispose, or before re-running for a new owner.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshInstalledStates()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeLifecycleDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        bottomBar = { NavigationBar { HomeNavigationBarContent(navController)(this) } }
    ) { padding ->
        val catalog = catalogState.catalog
        val center = Modifier.fillMaxSize().padding(padding)
        when {
            // A loaded catalog stays visible during a refresh, because the spinner needs both no
            // catalog and loading.
            catalog == null && catalogState.isLoading -> Box(center, contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // No catalog is an error; an empty one says so. Either way the user can ask again.
            catalog == null || catalog.apps.isEmpty() -> Column(
                center,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The text and the button label switch on the same null check. Null gives the load
                // error with a retry label; an empty list gives the no-apps text with a refresh
                // label. Both buttons call fetchCatalog.
                Text(stringResource(if (catalog == null) R.string.error_loading_catalog else R.string.no_apps))
                Button(
                    onClick = { viewModel.fetchCatalog() },
                    content = if (catalog == null) ComposableSingletonsMainActivityKt.retryLoadLabel else ComposableSingletonsMainActivityKt.refreshCatalogLabel
                )
            }
            else -> {
                // The last lambda receives the app the user wants removed and only opens the
                // confirmation dialog by setting appToUninstall; it does not uninstall anything
                // itself.
                val itemContent = AppListItemContent(
                    catalog.apps,
                    downloadStates,
                    installedStates,
                    viewModel,
                    magiskAvailable,
                    HomeDownloadAndInstall(viewModel)
                ) { appToUninstall = it }
                LazyColumn(
                    Modifier.padding(padding).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item(content = ComposableSingletonsMainActivityKt.availableAppsHeader)
                    // When the shown list is cached data, a banner with its own retry button sits
                    // above the apps.
                    if (catalogState.isUsingCachedData) {
                        item {
                            Text(stringResource(R.string.using_cached_data))
                            Button(onClick = { viewModel.fetchCatalog() }, content = ComposableSingletonsMainActivityKt.retryCachedLabel)
                        }
                    }
                    // The index runs over catalog.apps.size and is resolved by itemContent against
                    // the same catalog.apps it was built with.
                    items(catalog.apps.size) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // The dialog shows as long as appToUninstall is set, and every button and an outside dismiss
    // clear it. Confirming clears it before starting the uninstall, so the dialog closes as soon
    // as the user confirms.
    appToUninstall?.let { app ->
        AlertDialog(
            onDismissRequest = { appToUninstall = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        appToUninstall = null
                        HomeUninstallOther(viewModel)(app)
                    },
                    content = ComposableSingletonsMainActivityKt.uninstallConfirmLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { appToUninstall = null }, content = ComposableSingletonsMainActivityKt.cancelUninstallLabel)
            },
            title = ComposableSingletonsMainActivityKt.uninstallDialogTitle,
            text = { Text(stringResource(R.string.uninstall_confirm_message, app.name)) }
        )
    }

    // The offer is dismissed before the download starts, so the dialog closes even when apkUrl is
    // null and nothing is downloaded. Release notes, when not blank, follow the message after an
    // empty line.
    updateAvailable?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.dismissUpdate()
                        info.apkUrl?.let { url -> scope.launch { startSelfUpdateDownload(manager, url, info) } }
                    },
                    content = ComposableSingletonsMainActivityKt.updateLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissUpdate() }, content = ComposableSingletonsMainActivityKt.cancelUpdateLabel)
            },
            title = ComposableSingletonsMainActivityKt.updateDialogTitle,
            text = {
                val message = stringResource(R.string.update_dialog_message, info.versionName, BuildConfig.VERSION_NAME)
                val notes = info.releaseNotes
                Text(if (notes.isNullOrBlank()) message else "$message\n\n$notes")
            }
        )
    }
}
