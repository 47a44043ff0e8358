/*
 * Wraps the view model's uninstall as an (App) -> Unit callback.
 */
package space.alnevex.store

import space.alnevex.store.data.models.App

internal class HomeUninstall(private val receiver: AppViewModel) : (App) -> Unit {
    override fun invoke(app: App) = receiver.uninstall(app)
}
