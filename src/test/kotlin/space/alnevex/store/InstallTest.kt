/*
 * Drives downloads and installs both through the UI and directly through DownloadManager under
 * Robolectric. The host serves files and the catalog, and shadows record toasts, delivered
 * broadcasts and started activities. APK tests count PackageInstaller sessions to show whether
 * anything reached the installer. Module tests call host.installMagisk and check the files written
 * under host.device. Each refusal is identified by its toast text, which is why tests wait or idle
 * the main looper before reading the latest toast.
 */
package space.alnevex.store

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import space.alnevex.store.download.DownloadManager
import space.alnevex.store.download.InstallStatusReceiver

class InstallTest : StoreTest() {
    /**
     * Declared as getters, so each use reads the current test application and its installer.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val installer get() = context.packageManager.packageInstaller

    @Test
    fun installsAnApkThroughAnInstallSession() {
        // The APK is a zip with one manifest entry, and the catalog carries its SHA-256 so the
        // checksum check passes.
        val apk = zip("AndroidManifest.xml" to "manifest")
        host.file("files/notes.apk", apk)
        host.catalog(app(1, "Notes", apkUrl = url("files/notes.apk"), sha256 = sha256(apk)))
        // Granting the unknown-sources permission lets the download reach an install session
        // instead of opening the settings screen.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launchStore()
        compose.waitForText("Notes")
        compose.onNodeWithText("Установить").performClick()
        compose.waitForToast("Установка завершена")
        // Exactly one session shows that the file reached PackageInstaller once.
        assertEquals(1, installer.allSessions.size)
        // Nothing marks the package as installed, so once the download ends the card offers
        // Install again.
        compose.waitForText("Установить")
    }

    @Test
    fun cardShowsDownloadingUntilTheDownloadEnds() {
        val loopback = InetAddress.getLoopbackAddress()
        // A loopback socket on a free port that is bound but never accepts or answers keeps the
        // download waiting. The downloading text therefore stays visible while the socket is open.
        ServerSocket(0, 1, loopback).use { silent ->
            host.catalog(app(1, "Notes", apkUrl = "http://${loopback.hostAddress}:${silent.localPort}/notes.apk"))
            launchStore()
            compose.waitForText("Notes")
            compose.onNodeWithText("Установить").performClick()
            compose.waitForText("Скачивание…")
        }
        // Closing the socket when the use block ends makes the download fail. That must show the
        // download error and restore Install, with no session created.
        compose.waitForToast("Ошибка скачивания Notes")
        compose.waitForText("Установить")
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun wrongChecksumInstallsNothingUntilARetryGetsTheRightFile() {
        val apk = zip("AndroidManifest.xml" to "manifest")
        // The served file differs from the one whose hash the catalog carries, so the SHA-256
        // check refuses it.
        host.file("files/notes.apk", zip("AndroidManifest.xml" to "stale"))
        host.catalog(app(1, "Notes", apkUrl = url("files/notes.apk"), sha256 = sha256(apk)))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launchStore()
        compose.waitForText("Notes")
        compose.onNodeWithText("Установить").performClick()
        compose.waitForToast("Ошибка проверки SHA-256")
        compose.waitForText("Установить")
        assertTrue(installer.allSessions.isEmpty())
        // Serving the right bytes and tapping again succeeds, which shows that a failed check
        // leaves nothing behind that blocks a retry.
        host.file("files/notes.apk", apk)
        compose.onNodeWithText("Установить").performClick()
        compose.waitForToast("Установка завершена")
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun withoutInstallPermissionOpensItsSettings() {
        host.file("files/notes.apk", zip("AndroidManifest.xml" to "manifest"))
        host.catalog(app(1, "Notes", apkUrl = url("files/notes.apk")))
        // Without the permission, the store opens the unknown-sources settings instead of creating
        // a session.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        launchStore()
        compose.waitForText("Notes")
        compose.onNodeWithText("Установить").performClick()
        // The download runs asynchronously, so the test waits for the started activity before
        // reading it.
        compose.await { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun receiverReportsFailureAndAsksForConfirmation() {
        // Sends explicit broadcasts to the receiver with a chosen status. Idling the main looper
        // delivers each one before the toast or started activity is checked.
        fun status(status: Int) = Intent(context, InstallStatusReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status)
        context.sendBroadcast(status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"))
        ShadowLooper.idleMainLooper()
        assertEquals("Ошибка установки: INSTALL_FAILED_INVALID_APK", ShadowToast.getTextOfLatestToast())
        context.sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        ShadowLooper.idleMainLooper()
        val confirm = shadowOf(context).nextStartedActivity
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.action)
        // The confirmation intent must carry FLAG_ACTIVITY_NEW_TASK because it is started from a
        // receiver's context.
        assertTrue(confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun installsAMagiskModule() {
        host.installMagisk()
        // The id in module.prop, demo, names the directory under modules_update where the module's
        // files land.
        val module = zip("module.prop" to "id=demo\nname=Demo\n", "service.sh" to "true")
        host.file("files/demo.zip", module)
        host.catalog(app(1, "Demo", apkUrl = url("files/demo.zip"), sha256 = sha256(module), fileType = "zip"))
        launchStore()
        compose.waitForText("Demo")
        // Install appears only once Magisk has been detected, so the test waits for it after the
        // app name appears.
        compose.waitForText("Установить")
        compose.onNodeWithText("Установить").performClick()
        compose.waitForToast("Модуль установлен. Требуется перезагрузка.")
        assertTrue(File(host.device, "modules_update/demo/service.sh").isFile)
    }

    @Test
    fun withoutMagiskAModuleCannotBeInstalled() {
        host.catalog(app(1, "Demo", apkUrl = url("files/demo.zip"), fileType = "zip"))
        launchStore()
        // With no Magisk on the host, the card shows the needs-Magisk text and no Install button.
        compose.waitForText("Нужен Magisk")
        compose.onNodeWithText("Установить").assertDoesNotExist()
    }

    @Test
    fun uninstallAsksFirst() {
        host.catalog(app(1, "Notes"))
        // app1 is the package the Notes card must match for the Uninstall button to appear.
        installPackage("app1", "1.0", 1)
        launchStore()
        compose.waitForText("Удалить")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Удалить Notes?").assertExists()
        // Cancel closes the dialog without starting any activity.
        compose.onNodeWithText("Отмена").performClick()
        assertNull(shadowOf(context).nextStartedActivity)
        compose.onNodeWithText("Удалить").performClick()
        // The dialog's confirm button has the same text as the card's button, so it is found by
        // its dialog ancestor.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        val delete = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        // Confirming starts ACTION_DELETE with a package: URI for the app.
        assertEquals("package:app1", delete.dataString)
    }

    @Test
    fun moduleDownloadRefusals() {
        // Calls downloadAndInstallModule directly; each case must return false and leave its own
        // toast.
        val manager = DownloadManager(context)
        val module = zip("module.prop" to "id=demo\n")
        val notModule = zip("readme.txt" to "hello")
        host.installMagisk()
        host.file("files/empty.zip", ByteArray(0))
        host.file("files/broken.zip", "not a zip".toByteArray())
        host.file("files/module.zip", module)
        host.file("files/other.zip", notModule)
        // Missing and empty files fail as downloads, and a non-zip fails as a damaged module. A
        // module whose bytes do not match the carried hash fails as a checksum error. A zip
        // without module.prop, even with a correct hash, fails as an install error carrying the
        // installer's message.
        val refusals = listOf(
            app(1, "Missing", apkUrl = url("files/missing.zip")) to "Ошибка скачивания Missing",
            app(2, "Empty", apkUrl = url("files/empty.zip")) to "Ошибка скачивания Empty",
            app(3, "Broken", apkUrl = url("files/broken.zip")) to "Файл модуля повреждён",
            app(4, "Tampered", apkUrl = url("files/module.zip"), sha256 = sha256(notModule)) to "Ошибка проверки SHA-256",
            app(5, "Other", apkUrl = url("files/other.zip"), sha256 = sha256(notModule)) to "Ошибка установки модуля: ! This zip is not a Magisk module!"
        )
        for ((app, toast) in refusals) {
            // copy(fileType = "zip") makes every case a module, and runBlocking waits for the
            // boolean result.
            assertFalse(app.name, runBlocking { manager.downloadAndInstallModule(app.copy(fileType = "zip")) })
            // Idling runs the toast posted to the main looper, so it is the latest toast when it
            // is read.
            ShadowLooper.idleMainLooper()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }
}

/**
 * Lowercase hex of the 32-byte digest, two digits per byte, 64 characters in all; the tests pass
 * it as an app's sha256.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
