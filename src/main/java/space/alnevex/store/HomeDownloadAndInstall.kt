/*
 * Adapts the view model's downloadAndInstall into a plain (App) -> Unit callback.
 */
package space.alnevex.store

import space.alnevex.store.data.models.App

internal class HomeDownloadAndInstall(private val receiver: AppViewModel) : (App) -> Unit {
    override fun invoke(app: App) = receiver.downloadAndInstall(app)
}
