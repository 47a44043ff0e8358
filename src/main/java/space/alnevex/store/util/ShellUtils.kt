package space.alnevex.store.util

import android.util.Log

object ShellUtils {

    private const val TAG = "ShellUtils"

    data class ShellResult(val exitCode: Int, val output: String)

    /**
     * Run a command as root via the `su` binary. Returns the exit code plus
     * combined stdout+stderr output.
     */
    fun runSu(command: String): ShellResult {
        return try {
            val proc = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
            val out = StringBuilder()
            // Each stream is drained on its own thread so a full stdout or stderr pipe cannot
            // block su before waitFor returns.
            val stdoutReader = Thread { proc.inputStream.bufferedReader().use { r -> r.forEachLine { synchronized(out) { out.append(it).append('\n') } } } }
            val stderrReader = Thread { proc.errorStream.bufferedReader().use { r -> r.forEachLine { synchronized(out) { out.append(it).append('\n') } } } }
            stdoutReader.start(); stderrReader.start()
            val code = proc.waitFor()
            // Joins are capped at five seconds, so output can be cut short if a reader is still
            // running.
            stdoutReader.join(5000); stderrReader.join(5000)
            ShellResult(code, synchronized(out) { out.toString().trim() })
        } catch (e: Exception) {
            Log.e(TAG, "su failed for: $command", e)
            ShellResult(-1, e.message ?: "su error")
        }
    }

    /**
     * Read a system property via `getprop`.
     */
    fun getProp(name: String): String {
        return try {
            val proc = Runtime.getRuntime().exec(arrayOf("getprop", name))
            // Output is read before waitFor so getprop cannot block on a full pipe.
            val value = proc.inputStream.bufferedReader().use { it.readText() }.trim()
            proc.waitFor()
            value
        } catch (e: Exception) {
            // An unset property also yields an empty string.
            Log.e(TAG, "getprop $name failed", e)
            ""
        }
    }

    /**
     * Set a system property as root via `setprop`.
     */
    fun setProp(name: String, value: String): Boolean {
        // Quoting keeps spaces and quotes literal, e.g. it's becomes 'it'\''s'.
        val result = runSu("setprop ${shellQuote(name)} ${shellQuote(value)}")
        if (result.exitCode != 0) {
            Log.e(TAG, "setprop $name $value failed: exit=${result.exitCode} ${result.output}")
        }
        return result.exitCode == 0
    }

    fun isMagiskAvailable(): Boolean {
        val result = runSu("command -v magisk >/dev/null 2>&1 && echo Y")
        return result.exitCode == 0 && result.output.contains('Y')
    }

    // Wraps an argument in single quotes so the shell passes it through literally.
    private fun shellQuote(arg: String): String = "'" + arg.replace("'", "'\\''") + "'"
}
