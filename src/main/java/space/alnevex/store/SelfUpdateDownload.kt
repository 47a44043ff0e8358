/*
 * Hands the self-update APK URL and the remote version name to the download manager.
 */
package space.alnevex.store

import space.alnevex.store.download.DownloadManager

/**
 * 启动自更新下载。
 */
internal suspend fun startSelfUpdateDownload(
    downloadManager: DownloadManager,
    apkUrl: String,
    remote: StoreUpdateInfo
) {
    downloadManager.downloadSelfUpdate(apkUrl, remote.versionName)
}
