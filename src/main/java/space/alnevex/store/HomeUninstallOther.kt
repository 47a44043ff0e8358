/*
 * A second (App) -> Unit callback forwarding each App to uninstall.
 */
package space.alnevex.store

import space.alnevex.store.data.models.App

internal class HomeUninstallOther(private val receiver: AppViewModel) : (App) -> Unit {
    override fun invoke(app: App) = receiver.uninstall(app)
}
