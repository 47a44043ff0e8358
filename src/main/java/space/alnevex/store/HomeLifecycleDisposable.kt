/*
 * Cleanup result for a disposable effect that detaches the observer from the owner's lifecycle; a
 * null owner makes dispose a no-op.
 */
package space.alnevex.store

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class HomeLifecycleDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
    }
}
