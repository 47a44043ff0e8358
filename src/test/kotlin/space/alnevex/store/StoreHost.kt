/*
 * Shared harness for the store tests. StoreTest chains a StoreHost and an empty Compose rule.
 * StoreHost resets the device folder and writes the catalog and store-version JSON that
 * StubStoreServer serves from a temporary data folder, then starts that server. The top-level
 * helpers build App records, server URLs and zip bytes, launch MainActivity, and wait for Compose
 * texts or toasts while idling the main looper.
 */
package space.alnevex.store

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import space.alnevex.store.data.models.ApiResponse
import space.alnevex.store.data.models.App
import space.alnevex.store.data.models.StoreVersion
import space.alnevex.store.data.models.StoreVersionResponse
import space.alnevex.store.stubs.StubStoreServer

/**
 * A test that starts the app from MainActivity against the stub store server.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest {
    protected val host = StoreHost()
    /**
     * Being empty, the rule launches no activity, so each test calls launchStore when its data is
     * ready.
     */
    protected val compose = createEmptyComposeRule()

    /**
     * With the host outermost, its server and files exist before the Compose rule starts and are
     * removed only after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)
}

/**
 * The store server's data (served by the stub server) and the device's state for one test.
 */
class StoreHost : ExternalResource() {
    /**
     * A new temporary folder per host, holding what the server answers and where POST bodies land.
     */
    val data: File = Files.createTempDirectory("store").toFile()
    /**
     * STUB_DEVICE must be set, because File throws on a null path.
     */
    val device = File(System.getenv("STUB_DEVICE"))
    private var server: StubStoreServer? = null

    override fun before() {
        // The factory keeps the first Application it is given; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Wiping the folder keeps props and programs from an earlier test from leaking in, and bin
        // is recreated empty.
        device.deleteRecursively()
        File(device, "bin").mkdirs()
        // The defaults are an empty catalog and 1.1.4/35, the build's own version, so nothing is
        // offered until a test overrides them.
        catalog()
        storeVersion(StoreVersion("1.1.4", 35))
        serverUp()
    }

    override fun after() {
        serverDown()
        data.deleteRecursively()
    }

    fun serverUp() {
        // A second call while the server runs does nothing, so it never binds the port twice.
        if (server == null) server = StubStoreServer(data).start()
    }

    fun serverDown() {
        // A stopped HttpServer cannot be restarted, so clearing the reference lets serverUp build
        // a new one.
        server?.stop()
        server = null
    }

    /**
     * Paths are relative to data, as in request URLs. Parents are created and existing files are
     * overwritten.
     */
    fun file(path: String, bytes: ByteArray) = File(data, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    fun catalog(vararg apps: App, success: Boolean = true) =
        file("api/applications", Json.encodeToString(ApiResponse(success, apps.toList())).toByteArray())

    /**
     * A null version is still written with its success flag. This is how tests provoke a failed
     * check.
     */
    fun storeVersion(version: StoreVersion?, success: Boolean = true) =
        file("api/store/version", Json.encodeToString(StoreVersionResponse(success, version)).toByteArray())

    /** A device with Magisk: the stand-in joins the device's programs. */
    fun installMagisk() = File("stubs/magisk").copyTo(File(device, "bin/magisk")).setExecutable(true)
}

/**
 * Only the given fields vary. The rest are fixed per id: "app$id", "Tools", "About $name", three
 * nulls and an empty list.
 */
fun app(
    id: Int,
    name: String,
    versionName: String = "1.0",
    versionCode: Int = 1,
    apkUrl: String = "",
    sha256: String? = null,
    packageName: String? = null,
    fileType: String? = null
) = App(id, name, "app$id", "Tools", "About $name", null, null, null, emptyList(), versionName, versionCode, apkUrl, sha256, packageName, fileType)

fun url(path: String) = "${BuildConfig.SERVER_URL}/$path"

/**
 * Closing the stream through use writes the archive's end records before the bytes are read.
 */
fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { out ->
        for ((name, text) in entries) {
            out.putNextEntry(ZipEntry(name))
            out.write(text.toByteArray())
        }
    }
}.toByteArray()

fun launchStore(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits, letting the main looper run, until condition holds. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

/**
 * Matches nodes in the merged tree. Set substring to accept partial texts.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Only the latest toast is compared, so a later toast hides an earlier one.
 */
fun ComposeTestRule.waitForToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

/**
 * Registers the package and version with Robolectric's package manager only, as if it were
 * installed.
 */
fun installPackage(packageName: String, versionName: String, versionCode: Long) {
    val info = PackageInfo()
    info.packageName = packageName
    info.versionName = versionName
    info.longVersionCode = versionCode
    info.applicationInfo = ApplicationInfo().also { it.packageName = packageName }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
}
