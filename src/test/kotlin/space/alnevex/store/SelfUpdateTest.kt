/*
 * Tests the store's own update path and its push registration against StubStoreServer. Each test
 * writes the JSON the server will answer with through host, launches MainActivity and waits on
 * Compose texts or the latest toast. Robolectric's package manager shadow allows installs, and its
 * installer sessions show whether an APK was handed over. storeVersionRules skips the UI and
 * drives AppViewModel directly to pin down how a served StoreVersion is judged.
 */
package space.alnevex.store

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.alnevex.store.data.models.StoreVersion

class SelfUpdateTest : StoreTest() {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun startRegistersThePushToken() {
        // The stub server stores a POST body as the file of its request path, so the registration
        // appears here under host.data.
        val stored = File(host.data, "api/fcm/register")
        // No activity is launched, so the test only polls, idling the main looper, for up to 10
        // seconds until the file exists.
        compose.await { stored.isFile }
        // The FirebaseMessaging stub hands out one random token per process, so the expected body
        // is built from that same instance.
        assertEquals("""{"token":"${FirebaseMessaging.getInstance().token.result}"}""", stored.readText())
    }

    @Test
    fun newerStoreIsOfferedAndInstalled() {
        // A zip holding an AndroidManifest.xml entry is enough to reach an installer session,
        // while the plain bytes in the next test are refused.
        host.file("files/store.apk", zip("AndroidManifest.xml" to "manifest"))
        // The versionCode 36 is above this build's 35, so an update is offered.
        host.storeVersion(StoreVersion("1.1.5", 36, "Faster downloads", url("files/store.apk")))
        // Makes canRequestPackageInstalls report true under Robolectric.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launchStore()
        compose.waitForText("Обновление магазина")
        // The dialog joins the offered version name, the installed one and the release notes, with
        // a blank line before the notes.
        compose.onNodeWithText("Доступна версия 1.1.5, установлена 1.1.4.\n\nFaster downloads").assertExists()
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForToast("Установка завершена")
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun brokenStoreDownloadIsNotInstalled() {
        host.file("files/store.apk", "not an apk".toByteArray())
        // With no versionCode the names decide, and 1.1.5 is newer than the installed 1.1.4.
        host.storeVersion(StoreVersion("1.1.5", null, null, url("files/store.apk")))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launchStore()
        compose.waitForText("Обновление магазина")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForToast("Файл обновления повреждён, попробуйте снова")
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun settingsChecksForUpdates() {
        launchStore()
        // Opening Settings runs a check on its own, and with the default served 1.1.4/35 it finds
        // nothing newer.
        compose.onNodeWithText("设置").performClick()
        compose.waitForToast("Установлена последняя версия")
        host.serverDown()
        // Index 1 is the update check, because the first "Проверить" belongs to the connection
        // check.
        compose.onAllNodesWithText("Проверить")[1].performScrollTo().performClick()
        compose.waitForToast("Не удалось проверить обновления")
        host.serverUp()
        host.storeVersion(StoreVersion("1.1.5", 36))
        compose.onAllNodesWithText("Проверить")[1].performScrollTo().performClick()
        compose.waitForText("Доступно обновление")
    }

    @Test
    fun storeVersionRules() {
        // The model starts a check when built, and that first result is awaited before the rules
        // are tried.
        val model = AppViewModel(context)
        compose.await { model.lastCheckResult.value != null }
        // Each call rewrites the served version file, starts a new check and returns the model's
        // last result.
        fun check(version: StoreVersion?, success: Boolean = true): CheckResult? {
            host.storeVersion(version, success)
            model.checkForUpdate()
            compose.await { model.lastCheckResult.value != null }
            return model.lastCheckResult.value
        }
        // A positive versionCode decides against this build's 35; without one the names are compared.
        assertTrue(check(StoreVersion("1.0.0", 36)) is CheckResult.UpdateAvailable)
        // 34 is below 35, so the much higher name 9.9.9 is ignored.
        assertTrue(check(StoreVersion("9.9.9", 34)) is CheckResult.NoUpdate)
        assertTrue(check(StoreVersion("1.1.5", null)) is CheckResult.UpdateAvailable)
        // 0 is not positive, so the names are compared, and an equal 1.1.4 gives no update.
        assertTrue(check(StoreVersion("1.1.4", 0)) is CheckResult.NoUpdate)
        // Both a missing version and success=false count as a failed check.
        assertEquals(CheckResult.Failed, check(null))
        assertEquals(CheckResult.Failed, check(StoreVersion("9.9.9", 99), success = false))
        // The offer is empty at the end, although earlier checks in this test found updates.
        assertEquals(null, model.updateAvailable.value)
    }
}
