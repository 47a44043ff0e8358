package space.alnevex.store.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when this object initializes, and every read returns that same
 * instance instead of a fresh one.
 */
object ComposableSingletonsSettingsScreen {

    /**
     * Scoped lambdas pass their receiver on, so the called content runs inside the caller's
     * RowScope or ColumnScope.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen1(this) }

    internal val lambda_2: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen6(this) }

    internal val lambda_3: @Composable () -> Unit = { ComposableSingletonsSettingsScreen7() }

    internal val lambda_4: @Composable () -> Unit = { ComposableSingletonsSettingsScreen8() }

    /**
     * Draws the back-arrow icon from ComposableSingletonsSettingsScreen9.
     */
    internal val lambda_5: @Composable () -> Unit = { ComposableSingletonsSettingsScreen9() }

    internal val lambda_6: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen10(this) }

    internal val lambda_7: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen11(this) }

    internal val lambda_8: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen12(this) }

    internal val lambda_9: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen13(this) }

    internal val lambda_10: @Composable ColumnScope.() -> Unit = { ComposableSingletonsSettingsScreen2(this) }

    internal val lambda_11: @Composable RowScope.() -> Unit = { ComposableSingletonsSettingsScreen3(this) }

    internal val lambda_12: @Composable () -> Unit = { ComposableSingletonsSettingsScreen4() }

    internal val lambda_13: @Composable () -> Unit = { ComposableSingletonsSettingsScreen5() }
}
