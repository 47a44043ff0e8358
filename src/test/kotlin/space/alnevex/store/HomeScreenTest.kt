/*
 * Exercises the catalog screen end to end under Robolectric. The host serves the catalog,
 * launchStore starts the store, and compose waits for and checks the UI's Russian texts. Most
 * tests go through the real fetch; two build an AppViewModel directly so they can drive it or
 * query it.
 */
package space.alnevex.store

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class HomeScreenTest : StoreTest() {
    @Test
    fun listsEveryAppOfTheCatalog() {
        host.catalog(app(1, "Notes"), app(2, "Radio"))
        launchStore()
        compose.waitForText("Radio")
        compose.onNodeWithText("Доступные приложения").assertExists()
        compose.onNodeWithText("Notes").assertExists()
        // The description that app() gives Radio is expected to read "About Radio".
        compose.onNodeWithText("About Radio").assertExists()
    }

    @Test
    fun emptyCatalogSaysSoAndRefreshes() {
        // Nothing is seeded before launch, so the store shows the empty-catalog message and not
        // the error.
        launchStore()
        compose.waitForText("Приложений пока нет")
        host.catalog(app(1, "Notes"))
        // The refresh button fetches again and picks up the catalog seeded after launch.
        compose.onNodeWithText("Обновить каталог").performClick()
        compose.waitForText("Notes")
    }

    @Test
    fun serverDownShowsTheErrorUntilTryAgainLoads() {
        host.catalog(app(1, "Notes"))
        host.serverDown()
        launchStore()
        compose.waitForText("Не удалось загрузить каталог")
        host.serverUp()
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForText("Notes")
    }

    @Test
    fun unsuccessfulAnswerIsAnError() {
        // An answer with success false is treated like having no catalog at all.
        host.catalog(app(1, "Notes"), success = false)
        launchStore()
        compose.waitForText("Не удалось загрузить каталог")
        compose.onNodeWithText("Notes").assertDoesNotExist()
    }

    @Test
    fun failedRefreshKeepsTheLastList() {
        host.catalog(app(1, "Notes"))
        val model = AppViewModel(RuntimeEnvironment.getApplication())
        // The test's own model is set as content, so the test can call fetchCatalog and read
        // catalogState directly.
        launchStore().onActivity { it.setContent { HomeScreen(rememberNavController(), model) } }
        compose.waitForText("Notes")
        host.serverDown()
        model.fetchCatalog()
        // A failed refresh after a list has loaded shows the cached-data banner, matched by
        // substring, while the list stays visible.
        compose.waitForText("Нет связи с сервером", substring = true)
        compose.onNodeWithText("Notes").assertExists()
        host.serverUp()
        compose.onNodeWithText("Повторить").performClick()
        // Waits for the retried fetch to finish before checking that the banner is gone.
        compose.await { !model.catalogState.value.isUsingCachedData && !model.catalogState.value.isLoading }
        compose.onNodeWithText("Нет связи с сервером", substring = true).assertDoesNotExist()
    }

    @Test
    fun installedAppsShowUninstallAndUpdateOnResume() {
        host.catalog(app(1, "Notes", versionCode = 2, apkUrl = url("notes.apk"), packageName = "pkg.notes"), app(2, "Radio", apkUrl = url("radio.apk")))
        val store = launchStore()
        compose.waitForText("Notes")
        // Before anything is installed, both cards offer Install.
        assertEquals(2, compose.onAllNodesWithText("Установить").fetchSemanticsNodes().size)
        installPackage("pkg.notes", "1.0", 1)
        // app2 is the package the Radio card must match, because both cards are expected to show
        // Uninstall below.
        installPackage("app2", "1.0", 1)
        // Dropping to CREATED and back to RESUMED fires ON_RESUME, which makes HomeScreen re-read
        // the installed apps.
        store.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Удалить")
        assertEquals(2, compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().size)
        // Only Notes has an update, because its catalog versionCode is 2 against an installed
        // versionCode of 1.
        assertEquals(1, compose.onAllNodesWithText("Обновить").fetchSemanticsNodes().size)
        compose.onNodeWithText("Установить").assertDoesNotExist()
    }

    @Test
    fun remoteVersionRules() {
        val model = AppViewModel(RuntimeEnvironment.getApplication())
        // With nothing installed, any remote version counts as newer.
        assertTrue(model.isRemoteNewerThanInstalled(app(1, "A"), null))
        // Version codes decide when the remote one is positive and the installed one is known.
        assertTrue(model.isRemoteNewerThanInstalled(app(1, "A", "1.0", 5), InstalledApp("2.0", 4)))
        // Equal codes, 4 and 4, are not newer even though the name 2.0 beats 1.0.
        assertFalse(model.isRemoteNewerThanInstalled(app(1, "A", "2.0", 4), InstalledApp("1.0", 4)))
        // Otherwise the names, part by part.
        assertTrue(model.isRemoteNewerThanInstalled(app(1, "A", "1.0.32", 0), InstalledApp("1.0.4", 9)))
        // A null installed code falls back to comparing names. Here 1.1 beats 1.0.9 at the second
        // part, because 1 > 0. Parts compare as numbers, so 32 beat 4 in the line above.
        assertTrue(model.isRemoteNewerThanInstalled(app(1, "A", "1.1", 5), InstalledApp("1.0.9", null)))
        // 1.1 against 1.1.0 is not newer, so the extra zero part does not make the installed side
        // older.
        assertFalse(model.isRemoteNewerThanInstalled(app(1, "A", "1.1", 0), InstalledApp("1.1.0", 1)))
    }
}
