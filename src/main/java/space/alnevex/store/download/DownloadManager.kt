/*
 * Downloads APKs and module zips over HTTP into an app folder, then either hands APKs to the
 * system package installer or passes zips to a shell command run through ShellUtils.runSu. Each
 * public entry point runs on Dispatchers.IO and follows the same path: write to a .part file,
 * compare its length with the header, rename it to the final name, check the archive, optionally
 * compare SHA-256, then install. Feedback to the user goes only through toasts posted to the main
 * looper, so callers get at most a Boolean. downloadsDir is the one shared state: downloads reuse
 * or overwrite files in it, and clearCache wipes it.
 */
package space.alnevex.store.download

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.alnevex.store.data.models.App
import space.alnevex.store.util.ShellUtils

/**
 * DownloadManager - Handles downloading and installing APKs
 */
class DownloadManager(private val context: Context) {

    /**
     * App-specific external storage folder that holds every final file and every .part file
     * written by this class.
     */
    private val downloadsDir = File(context.getExternalFilesDir(null), "AlnevexSpaceStore")

    fun clearCache(): Boolean {
        return try {
            // A missing folder counts as already cleared. deleteRecursively returns false if any
            // entry could not be removed, and that is reported as failure. Wiping the folder also
            // drops the cached files that downloadApk would otherwise reuse.
            if (downloadsDir.exists()) downloadsDir.deleteRecursively() else true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache", e)
            false
        }
    }

    /**
     * Downloads the store's own APK from the given URL and hands it to the
     * system installer. versionName is used to label the downloaded file.
     */
    suspend fun downloadSelfUpdate(apkUrl: String, versionName: String) =
        withContext(Dispatchers.IO) {
            try {
                showToast("Скачивание версии $versionName...")
                // The name is built straight from versionName, so 2.1 gives store-2.1.apk.
                // downloadApkToFile deletes any earlier file with that name, so this path never
                // reuses an earlier download.
                val file = downloadApkToFile(apkUrl, "store-$versionName.apk")
                if (file == null) {
                    showToast("Ошибка скачивания обновления")
                    return@withContext
                }
                // A file that opens as a zip but lacks AndroidManifest.xml is deleted here and
                // never reaches the installer.
                if (!isValidApkZip(file)) {
                    Log.e(TAG, "Downloaded update is not a valid APK: ${file.absolutePath}")
                    file.delete()
                    showToast("Файл обновления повреждён, попробуйте снова")
                    return@withContext
                }
                // installApk shows its own toasts on failure. On success it only commits the
                // session, and the user confirms in the system dialog.
                installApk(file)
                return@withContext
            } catch (e: Exception) {
                Log.e(TAG, "Self-update download failed", e)
                showToast("Ошибка: ${e.message ?: "неизвестная ошибка"}")
            }
        }

    /**
     * Minimal zip-entry validity check for an APK: a well-formed APK is a zip
     * archive and always has AndroidManifest.xml at the root. This catches
     * truncated/corrupt downloads (which fail to open as a zip at all).
     */
    private fun isValidApkZip(file: File): Boolean {
        return try {
            // ZipFile reads the central directory at the end of the archive, so a cut-off download
            // throws here and yields false. use closes the archive in both cases.
            ZipFile(file).use { zip ->
                zip.getEntry("AndroidManifest.xml") != null
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Downloads an arbitrary APK URL to a fixed-name file (overwrites if present)
     * (30s connect/read timeout, redirect following, Accept header, HTTP 200
     * check, write-to-.part-then-rename, empty-file guard).
     *
     * Does NOT verify SHA-256.
     */
    private fun downloadApkToFile(apkUrl: String, fileName: String): File? {
        return try {
            downloadsDir.mkdirs()
            val outputFile = File(downloadsDir, fileName)
            val partFile = File(downloadsDir, "$fileName.part")
            // The stale .part file and the final file are both removed first, so the final name
            // only ever holds a download finished by this call.
            if (partFile.exists()) {
                partFile.delete()
            }
            if (outputFile.exists()) {
                outputFile.delete()
            }

            val url = URL(apkUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            // Both timeouts are 30000 ms each: one for connecting and one for each blocking read.
            // Neither limits the whole transfer.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty(
                "Accept",
                "application/vnd.android.package-archive,*/*"
            )

            try {
                connection.connect()

                // Only 200 counts as success. Other codes, such as 206 or a redirect that was not
                // followed, go to the error branch.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // contentLength is -1 when the server sends no length or the length exceeds
                    // Int range. In that case the length check below is skipped.
                    val expectedLength = connection.contentLength.toLong()
                    connection.inputStream.use { input ->
                        FileOutputStream(partFile).use { output ->
                            val buffer = ByteArray(16384)
                            var totalBytes = 0L
                            var bytesRead: Int
                            // also stores the count before the comparison. read returns -1 only at
                            // end of stream.
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                totalBytes += bytesRead
                            }
                            output.flush()
                            // Example: the header says 1000000 bytes but the stream ends at
                            // 600000, so the partial file is deleted here and the existence check
                            // below returns null.
                            if (expectedLength > 0 && totalBytes != expectedLength) {
                                Log.e(
                                    TAG,
                                    "Truncated download: got $totalBytes of $expectedLength"
                                )
                                partFile.delete()
                            }
                        }
                    }

                    // Catches both the deletion above and a body of zero bytes.
                    if (!partFile.exists() || partFile.length() == 0L) {
                        partFile.delete()
                        return null
                    }

                    // The final name appears only after the whole body has been written, so a
                    // half-written file never carries it.
                    if (!partFile.renameTo(outputFile)) {
                        Log.e(TAG, "Failed to rename ${partFile.name} to ${outputFile.name}")
                        partFile.delete()
                        return null
                    }

                    outputFile
                } else {
                    Log.e(TAG, "Self-update HTTP ${connection.responseCode}")
                    null
                }
            } finally {
                // Runs on every path, including the early return null inside the success branch.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Covers a malformed URL, connection and read failures, and a URL whose connection is
            // not HTTP.
            Log.e(TAG, "Self-update download error", e)
            null
        }
    }

    /**
     * Downloads a module zip from app.apkUrl and installs it via `magisk --install-module`.
     * Reuses the existing downloadApk() mechanism unchanged for consistency.
     *
     * Validates the zip before installing to catch truncated/corrupt downloads,
     * and verifies the SHA-256 checksum if provided.
     *
     * @return true if Magisk confirms the install ran (exit 0); false otherwise.
     */
    suspend fun downloadAndInstallModule(app: App): Boolean = withContext(Dispatchers.IO) {
        try {
            showToast("Скачивание ${app.name}...")

            // downloadApk may return a cached file from an earlier call instead of fetching again.
            val file = downloadApk(app) ?: run {
                showToast("Ошибка скачивания ${app.name}")
                return@withContext false
            }

            // For a .zip name, isValidDownload only requires at least one entry.
            if (!isValidDownload(file)) {
                file.delete()
                showToast("Файл модуля повреждён")
                return@withContext false
            }

            // A null or empty sha256 skips hashing entirely.
            if (!app.sha256.isNullOrEmpty()) {
                if (!verifySha256(file, app.sha256)) {
                    Log.e(TAG, "SHA-256 mismatch")
                    file.delete()
                    showToast("Ошибка проверки SHA-256")
                    return@withContext false
                }
            }

            // Single quotes keep the path as one shell word. The file name comes from the
            // sanitized id and version, so it holds only letters, digits, dot, underscore and
            // hyphen.
            val result = ShellUtils.runSu("magisk --install-module '${file.absolutePath}'")
            Log.d(TAG, "magisk install exit=${result.exitCode}\n${result.output}")

            // Only exit code 0 counts as success.
            if (result.exitCode == 0) {
                showToast("Модуль установлен. Требуется перезагрузка.")
                true
            } else {
                // The last non-blank output line becomes the reason. For example, output ending in
                // Installation failed followed by an empty line gives Installation failed. With no
                // output, the toast shows text such as exit 1.
                val reason = result.output.lineSequence().lastOrNull { it.isNotBlank() }
                    ?: "exit ${result.exitCode}"
                showToast("Ошибка установки модуля: $reason")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Module install error", e)
            showToast("Ошибка: ${e.message ?: "неизвестная ошибка"}")
            false
        }
    }

    /**
     * Downloads APK file from URL and installs it.
     * Verifies SHA-256 checksum before installation if provided.
     * Returns true if download + checksum succeed (install is async via system dialog).
     */
    suspend fun downloadApp(app: App): Boolean = withContext(Dispatchers.IO) {
        try {
            // Show downloading toast
            showToast("Скачивание ${app.name}...")

            val apkFile = downloadApk(app) ?: run {
                showToast("Ошибка скачивания ${app.name}")
                return@withContext false
            }

            Log.d(TAG, "APK downloaded: ${apkFile.absolutePath}")

            // Verify SHA-256 if provided
            if (!app.sha256.isNullOrEmpty()) {
                // This also hashes a cached file returned by downloadApk. On a mismatch the file
                // is deleted, so the next attempt fetches it again.
                if (!verifySha256(apkFile, app.sha256)) {
                    Log.e(TAG, "SHA-256 mismatch")
                    apkFile.delete()
                    showToast("Ошибка проверки SHA-256")
                    return@withContext false
                }
            }

            // The returned true covers download and checksum only. The install result arrives
            // later through the broadcast of the committed session.
            installApk(apkFile)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading app", e)
            showToast("Ошибка: ${e.message ?: "неизвестная ошибка"}")
            false
        }
    }

    /**
     * Builds a per-app path and returns an intact cached file if one exists. Otherwise it streams
     * app.apkUrl into a .part file that is renamed on success. Returns null on any failure.
     */
    private fun downloadApk(app: App): File? {
        return try {
            downloadsDir.mkdirs()

            // Every character other than letters, digits, dot, underscore and hyphen becomes an
            // underscore. For example, idString com.foo/bar with versionName 1.2 beta gives
            // com.foo_bar-1.2_beta.apk.
            val safeId = app.idString.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            val safeVersion = app.versionName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            // Any fileType other than exactly zip is saved as .apk, and the extension decides
            // which check isValidDownload applies.
            val ext = if (app.fileType == "zip") "zip" else "apk"
            val outputFile = File(downloadsDir, "$safeId-$safeVersion.$ext")
            Log.d(TAG, "Downloading: ${app.apkUrl}")
            Log.d(TAG, "Output: ${outputFile.absolutePath}")

            // Reuse a previous download if it's intact, so a re-tap doesn't
            // re-download (and lets fully-cached installs proceed offline).
            if (outputFile.exists() && outputFile.length() > 0 &&
                isValidDownload(outputFile)
            ) {
                Log.d(TAG, "File already exists: ${outputFile.length()} bytes")
                // No network request is made here and no length is compared. Callers hash the file
                // afterwards if sha256 is set.
                return outputFile
            }
            val partFile = File(downloadsDir, "$safeId-$safeVersion.$ext.part")
            if (partFile.exists()) {
                partFile.delete()
            }
            // Reached when the cached file is empty or fails the archive check, so it is discarded
            // before the new download.
            if (outputFile.exists()) {
                outputFile.delete()
            }

            val url = URL(app.apkUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty(
                "User-Agent",
                "AlnevexSpaceStore/1.0"
            )
            connection.setRequestProperty(
                "Accept",
                "application/vnd.android.package-archive,application/zip,*/*"
            )

            try {
                // ВЫПОЛНЯЕМ запрос
                connection.connect()

                val responseCode = connection.responseCode
                Log.d(TAG, "HTTP response: $responseCode")

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val expectedLength = connection.contentLength.toLong()
                    var totalBytesRead = 0L

                    connection.inputStream.use { input ->
                        FileOutputStream(partFile).use { output ->
                            val buffer = ByteArray(16384)
                            var bytesRead: Int

                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                totalBytesRead += bytesRead
                            }
                            output.flush()
                        }
                    }

                    Log.d(TAG, "Downloaded $totalBytesRead bytes")
                    // This check runs after both streams are closed and returns at once.
                    // downloadApkToFile instead deletes inside the write block and relies on the
                    // later existence check.
                    if (expectedLength > 0 && totalBytesRead != expectedLength) {
                        Log.e(TAG, "Truncated download: got $totalBytesRead of $expectedLength")
                        partFile.delete()
                        return null
                    }

                    // Проверяем результат
                    if (partFile.exists() && partFile.length() > 0) {
                        if (!partFile.renameTo(outputFile)) {
                            Log.e(TAG, "Failed to rename ${partFile.name}")
                            partFile.delete()
                            return null
                        }
                        outputFile
                    } else {
                        Log.e(TAG, "Downloaded file is empty")
                        partFile.delete()
                        null
                    }
                } else {
                    Log.e(TAG, "HTTP error: $responseCode")
                    null
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Download error", e)
            null
        }
    }

    /**
     * Names ending in .apk, in any letter case, must contain AndroidManifest.xml at the root. Any
     * other name only needs one entry. A file that is unreadable or not a zip gives false.
     */
    private fun isValidDownload(file: File): Boolean {
        return try {
            ZipFile(file).use { archive ->
                if (file.extension.equals("apk", ignoreCase = true)) {
                    archive.getEntry("AndroidManifest.xml") != null
                } else {
                    archive.entries().hasMoreElements()
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Verify SHA-256 checksum of downloaded file.
     * @return true if checksum matches or no checksum provided
     */
    private fun verifySha256(file: File, expectedSha256: String?): Boolean {
        // Both callers already skip this method when sha256 is null or empty, so this branch is
        // reached only by a call without a hash.
        if (expectedSha256.isNullOrEmpty()) {
            Log.w(TAG, "No SHA-256 provided, skipping verification")
            return true
        }
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(16384)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in
            // total. A byte of -1 prints as ff and a byte of 10 as 0a.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            // ignoreCase lets an expected hash written in uppercase still match.
            val matches = actualHash.equals(expectedSha256, ignoreCase = true)
            Log.d(TAG, "SHA-256 actual=$actualHash expected=$expectedSha256")
            if (!matches) {
                Log.e(TAG, "SHA-256 mismatch")
            }
            matches
        } catch (e: Exception) {
            Log.e(TAG, "SHA-256 verification error", e)
            false
        }
    }

    /**
     * Install via PackageInstaller session.
     * Returns true if install was committed, false if failed.
     */
    private fun installApk(apkFile: File): Boolean {
        return try {
            if (!apkFile.exists() || apkFile.length() == 0L) {
                Log.e(TAG, "APK file not found or empty: ${apkFile.absolutePath}")
                showToast("APK не найден")
                return false
            }

            // From Android 8.0 the user must allow installs from this app. If they have not, the
            // settings screen for this package opens and false is returned before any session is
            // created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !context.packageManager.canRequestPackageInstalls()
            ) {
                Log.w(TAG, "Install permission is not granted")
                showToast("Разрешите установку приложений из этого источника")
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // NEW_TASK is required because context need not be an Activity. The launch is
                // posted to the main looper, like the toasts.
                postToMain { context.startActivity(intent) }
                return false
            }

            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )

            // The session id is also used as the PendingIntent request code below.
            val sessionId = packageInstaller.createSession(params)
            // Writes under the name package at offset 0 with length -1, meaning the size is not
            // known in advance. fsync flushes the bytes into the session before the stream closes,
            // and commit runs only after writing has finished.
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("package", 0, -1).use { output ->
                    apkFile.inputStream().use { input ->
                        val buffer = ByteArray(16384)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                    session.fsync(output)
                }

                // The explicit component and package limit the status broadcast to
                // InstallStatusReceiver in this app.
                val callbackIntent = Intent(context, InstallStatusReceiver::class.java)
                    .setPackage(context.packageName)
                // The installer adds status extras when it fires this intent, so the PendingIntent
                // must be mutable, and from Android 12 the mutability flag must be stated.
                // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request
                // code.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        callbackIntent,
                        flags
                    ).intentSender
                )
            }

            // Committing only starts the install. The outcome is delivered to
            // InstallStatusReceiver.
            Log.d(TAG, "Install session $sessionId committed")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to install APK", e)
            showToast("Не удалось начать установку: ${e.message}")
            false
        }
    }

    /**
     * Callers run on Dispatchers.IO threads, which have no Looper, so the toast is built and shown
     * on the main thread.
     */
    private fun showToast(message: String) {
        postToMain {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun postToMain(block: () -> Unit) {
        // Posting is asynchronous, so the calling IO thread continues without waiting for the
        // block to run.
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        const val TAG = "DownloadManager"
    }
}
