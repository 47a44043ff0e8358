/*
 * Drives the Settings screen through MainActivity: bottom-bar navigation and Back, the connection
 * dialog, cache clearing, the vecentek.model property and the version shown. openSettings is the
 * usual way in. The fake device state lives under host.device, which the tests write directly
 * before opening the screen.
 */
package space.alnevex.store

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SettingsTest : StoreTest() {
    /**
     * Waiting for the title ensures later lookups run against Settings and not the home screen.
     */
    private fun openSettings() {
        launchStore()
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("Настройки")
    }

    @Test
    fun bottomBarOpensSettingsAndBackReturns() {
        launchStore()
        compose.onNodeWithText("首页").assertIsSelected()
        // Paused, the home screen and its bar stay on screen while Settings comes in.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("设置").performClick()
        // One frame after the click, selection has already moved to the Settings item, before the
        // transition finishes.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("设置").assertIsSelected()
        compose.onNodeWithText("首页").assertIsNotSelected()
        compose.mainClock.autoAdvance = true
        compose.waitForText("Настройки")
        compose.onNodeWithContentDescription("Назад").performClick()
        // The host's default catalog is empty, so the home screen shows its empty text once Back
        // returns.
        compose.waitForText("Приложений пока нет")
        compose.onNodeWithText("Настройки").assertDoesNotExist()
    }

    @Test
    fun connectionDialogTellsWhetherTheServerAnswers() {
        openSettings()
        // The first "Проверить" opens the connection dialog. The second is the update check.
        compose.onAllNodesWithText("Проверить").onFirst().performClick()
        compose.onNodeWithText("Проверить соединение").performClick()
        compose.waitForText("Подключено")
        compose.onNodeWithText("Закрыть").performClick()
        host.serverDown()
        compose.onAllNodesWithText("Проверить").onFirst().performClick()
        compose.onNodeWithText("Проверить соединение").performClick()
        // With the server down there is no text to wait for, so a fixed 500 ms pause comes before
        // checking that the connected text is absent.
        Thread.sleep(500)
        compose.onNodeWithText("Подключено").assertDoesNotExist()
    }

    @Test
    fun clearCacheRemovesTheDownloads() {
        // Downloads sit under AlnevexSpaceStore in the app's external files folder, which clearing
        // the cache must empty.
        val download = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "AlnevexSpaceStore/1-1.0.apk")
        download.parentFile.mkdirs()
        download.writeText("apk")
        openSettings()
        compose.onNodeWithText("Очистить").performClick()
        compose.waitForToast("Кэш очищен")
        assertFalse(download.exists())
    }

    @Test
    fun vecentekModelIsShownAndSetToOne() {
        // Each property is a file under host.device/props named after it. The trailing newline
        // does not show on screen.
        File(host.device, "props").mkdirs()
        File(host.device, "props/vecentek.model").writeText("0\n")
        openSettings()
        compose.waitForText("vecentek.model = 0")
        compose.onNodeWithText("Установить 1").performScrollTo().performClick()
        compose.waitForToast("vecentek.model обновлён")
        compose.waitForText("vecentek.model = 1")
        // A property store that cannot be written: setprop fails.
        File(host.device, "props").deleteRecursively()
        // With an empty file at the folder's path, no property file can be created beneath it.
        File(host.device, "props").writeText("")
        compose.onNodeWithText("Установить 1").performClick()
        compose.waitForToast("Не удалось изменить vecentek.model")
    }

    @Test
    fun appInfoShowsTheVersion() {
        openSettings()
        // 1.1.4 is the build's own version name, the one the self-update dialog reports as
        // installed.
        compose.onNodeWithText("1.1.4").performScrollTo().assertExists()
    }
}
