/*
 * Another (App) -> Unit callback forwarding each App to the receiver's downloadAndInstall.
 */
package space.alnevex.store

import space.alnevex.store.data.models.App

internal class HomeDownloadAndInstallOther(private val receiver: AppViewModel) : (App) -> Unit {
    override fun invoke(app: App) = receiver.downloadAndInstall(app)
}
