/*
 * Holds the store screen's state as StateFlows: the app catalog, which catalog apps are installed
 * and at what version, per-app download flags, Magisk availability and the store's own update
 * check. On creation it starts a catalog fetch and, on the IO dispatcher, probes for Magisk. A
 * successful fetch keeps the catalog as a fallback, reads installed versions from PackageManager
 * and then runs the store update check. Download flags keyed by app id block duplicate downloads
 * and are cleared in finally blocks. Version checks prefer numeric version codes and fall back to
 * comparing dotted version names.
 */
package space.alnevex.store

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.alnevex.store.data.AppRepository
import space.alnevex.store.data.models.App
import space.alnevex.store.data.models.AppCatalog
import space.alnevex.store.download.DownloadManager
import space.alnevex.store.util.ShellUtils

class AppViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Version of this store build, compared against the server's published version
        private const val STORE_VERSION_CODE = BuildConfig.VERSION_CODE
        private const val STORE_VERSION_NAME = BuildConfig.VERSION_NAME
    }

    private val repository = AppRepository(BuildConfig.SERVER_URL)
    private val downloadManager = DownloadManager(application)
    /**
     * Kept so that a failed refetch can still show the last catalog, marked with
     * isUsingCachedData.
     */
    private var lastSuccessfulCatalog: AppCatalog? = null

    private val _catalogState = MutableStateFlow(CatalogState(isLoading = true))
    val catalogState: StateFlow<CatalogState> = _catalogState.asStateFlow()

    private val _updateAvailable = MutableStateFlow<StoreUpdateInfo?>(null)
    val updateAvailable: StateFlow<StoreUpdateInfo?> = _updateAvailable.asStateFlow()

    private val _isCheckingUpdate = MutableStateFlow(false)
    val isCheckingUpdate: StateFlow<Boolean> = _isCheckingUpdate.asStateFlow()

    private val _lastCheckResult = MutableStateFlow<CheckResult?>(null)
    val lastCheckResult: StateFlow<CheckResult?> = _lastCheckResult.asStateFlow()

    /**
     * Maps app id to whether a download is running. Each change builds a new map with +, so the
     * StateFlow sees an unequal value and emits it.
     */
    private val _downloadStates = MutableStateFlow<Map<Int, Boolean>>(emptyMap())
    val downloadStates: StateFlow<Map<Int, Boolean>> = _downloadStates.asStateFlow()

    /**
     * App id to installed version. The value is null when the package is missing or the lookup
     * threw.
     */
    private val _installedStates = MutableStateFlow<Map<Int, InstalledApp?>>(emptyMap())
    val installedStates: StateFlow<Map<Int, InstalledApp?>> = _installedStates.asStateFlow()

    /**
     * Null means the Magisk probe has not finished yet. After that it is true or false.
     */
    private val _magiskAvailable = MutableStateFlow<Boolean?>(null)
    val magiskAvailable: StateFlow<Boolean?> = _magiskAvailable.asStateFlow()

    init {
        fetchCatalog()
        viewModelScope.launch(Dispatchers.IO) {
            _magiskAvailable.value = ShellUtils.isMagiskAvailable()
        }
    }

    fun fetchCatalog() {
        viewModelScope.launch {
            // Loading is shown before the request starts, and any earlier error is cleared.
            _catalogState.value = CatalogState(isLoading = true, error = null)
            repository.fetchCatalog()
                .onSuccess { catalog ->
                    lastSuccessfulCatalog = catalog
                    _catalogState.value = CatalogState(isLoading = false, catalog = catalog, error = null)
                    // The installed-state refresh and the store update check run only after a
                    // successful fetch. A failed fetch triggers neither.
                    refreshInstalledStates(catalog.apps)
                    checkForUpdate()
                }
                .onFailure { error ->
                    _catalogState.value = CatalogState(
                        isLoading = false,
                        catalog = lastSuccessfulCatalog,
                        error = error,
                        isUsingCachedData = lastSuccessfulCatalog != null
                    )
                }
        }
    }

    /**
     * The default argument is evaluated at call time, so it reads the current catalog, or an empty
     * list when there is none.
     */
    fun refreshInstalledStates(apps: List<App> = _catalogState.value.catalog?.apps ?: emptyList()) {
        viewModelScope.launch(Dispatchers.IO) {
            val states = mutableMapOf<Int, InstalledApp?>()
            for (app in apps) {
                // Every exception maps to null, so an app whose lookup fails is shown as not
                // installed.
                states[app.id] = try {
                    val info = getApplication<Application>().packageManager
                        .getPackageInfo(app.packageNameOrSlug, 0)
                    InstalledApp(
                        versionName = info.versionName,
                        versionCode = info.longVersionCode
                    )
                } catch (_: PackageManager.NameNotFoundException) {
                    null
                } catch (_: Exception) {
                    null
                }
            }
            // The whole map is published once after the loop, so observers never see a partial
            // result.
            _installedStates.value = states
        }
    }

    fun downloadAndInstall(app: App) {
        // A second request for an id that is already downloading is ignored.
        if (_downloadStates.value[app.id] == true) return

        if (app.isMagiskModule) {
            // Module installs are silently skipped unless the probe returned true, including while
            // it is still null.
            if (_magiskAvailable.value != true) return
            _downloadStates.value = _downloadStates.value + (app.id to true)
            viewModelScope.launch {
                try {
                    downloadManager.downloadAndInstallModule(app)
                } finally {
                    // The finally block clears the flag even if the install throws or the
                    // coroutine is cancelled. Installed states are not refreshed on this module
                    // path.
                    _downloadStates.value = _downloadStates.value + (app.id to false)
                }
            }
            return
        }

        _downloadStates.value = _downloadStates.value + (app.id to true)
        viewModelScope.launch {
            try {
                downloadManager.downloadApp(app)
            } finally {
                _downloadStates.value = _downloadStates.value + (app.id to false)
                // Installed versions are re-read after an APK download so the UI can switch
                // between install and update.
                refreshInstalledStates()
            }
        }
    }

    fun uninstall(app: App) {
        val pkg = app.packageNameOrSlug
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
        // NEW_TASK is needed because the uninstall screen is started from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        getApplication<Application>().startActivity(intent)
    }

    /**
     * A missing install counts as newer. Codes are compared only when the remote code is positive
     * and the installed code is known, e.g. 12 against 10 gives true. Otherwise the version names
     * are compared, with an unknown installed name treated as empty.
     */
    fun isRemoteNewerThanInstalled(app: App, installed: InstalledApp?): Boolean {
        if (installed == null) return true
        val remoteCode = app.versionCode
        val installedCode = installed.versionCode
        if (remoteCode > 0 && installedCode != null) {
            return remoteCode > installedCode
        }
        return isRemoteNewer(app.versionName, installed.versionName ?: "")
    }

    fun checkForUpdate() {
        viewModelScope.launch {
            _isCheckingUpdate.value = true
            // The previous result is cleared so the UI does not show a stale outcome while the
            // check runs.
            _lastCheckResult.value = null
            repository.fetchStoreVersion()
                .onSuccess { version ->
                    val hasUpdate = if (version.versionCode != null && version.versionCode > 0) {
                        version.versionCode > STORE_VERSION_CODE
                    } else {
                        isRemoteNewer(version.versionName, STORE_VERSION_NAME)
                    }
                    if (hasUpdate) {
                        val info = StoreUpdateInfo(
                            versionName = version.versionName,
                            versionCode = version.versionCode,
                            releaseNotes = version.releaseNotes,
                            apkUrl = version.apkUrl
                        )
                        _updateAvailable.value = info
                        _lastCheckResult.value = CheckResult.UpdateAvailable(info)
                    } else {
                        _updateAvailable.value = null
                        _lastCheckResult.value = CheckResult.NoUpdate(version.versionName)
                    }
                }
                .onFailure {
                    _updateAvailable.value = null
                    _lastCheckResult.value = CheckResult.Failed
                }
            // The flag is reset only after one of the branches has recorded a result.
            _isCheckingUpdate.value = false
        }
    }

    /**
     * The names are split on dots and compared segment by segment. Missing or non-numeric segments
     * count as 0. For example, "1.10" against "1.9" compares 10 with 9 and gives true. "2.0"
     * against "2" is equal and gives false. "1.2-beta" reads as 1.0.
     */
    private fun isRemoteNewer(remote: String, local: String): Boolean {
        val remoteParts = remote.split(".").map { it.toIntOrNull() ?: 0 }
        val localParts = local.split(".").map { it.toIntOrNull() ?: 0 }
        val max = maxOf(remoteParts.size, localParts.size)
        for (i in 0 until max) {
            val r = remoteParts.getOrElse(i) { 0 }
            val l = localParts.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    fun dismissUpdate() {
        // Only the update banner is hidden. lastCheckResult keeps its value.
        _updateAvailable.value = null
    }
}
