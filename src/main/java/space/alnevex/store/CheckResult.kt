/*
 * Three outcomes of an update check: update found, none with remote version, or failure.
 */
package space.alnevex.store

sealed class CheckResult {
    data class UpdateAvailable(val info: StoreUpdateInfo) : CheckResult()
    data class NoUpdate(val currentRemote: String) : CheckResult()
    object Failed : CheckResult()
}
