/*
 * Runs the app against a copy of a data folder on a 411×891 dp screen. It waits until no
 * indeterminate progress indicator remains, then prints every text on screen. It checks nothing.
 */
package space.alnevex.store

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import space.alnevex.store.stubs.StubStoreServer

/**
 * Starts the app as Android does, against the stub store server serving a copy of the data folder
 * given as -Dstore.data (stubs/sample by default), and prints the home screen's texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StoreStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val data = Files.createTempDirectory("store").toFile()
        // Copying keeps POSTs from changing the source folder.
        File(System.getProperty("store.data", "stubs/sample")).copyRecursively(data)
        val server = StubStoreServer(data).start()
        try {
            launchStore()
            compose.await { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
            // An empty substring matches every node with text. The unmerged tree lists each text
            // separately, and a node may hold several.
            compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it) }
        } finally {
            // Stopping in finally frees the port even when the wait times out.
            server.stop()
        }
    }
}
