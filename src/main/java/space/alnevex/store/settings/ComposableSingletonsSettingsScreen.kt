/*
 * Holds settings-screen UI pieces as composable lambdas in fields of one object, so each lambda is
 * built once and reused on every call. Each lambda only calls one composable, and the scoped ones
 * pass their RowScope or ColumnScope receiver on as an argument.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsScreen {

    /**
     * Row-scoped slots pass their receiver as an argument, so each called label function must take
     * a RowScope parameter.
     */
    internal val checkConnectionLabel: @Composable RowScope.() -> Unit = { CheckConnectionLabel(this) }

    internal val clearCacheLabel: @Composable RowScope.() -> Unit = { ClearCacheLabel(this) }

    internal val topBarTitle: @Composable () -> Unit = { SettingsTitle() }

    internal val connectionHeading: @Composable () -> Unit = { ConnectionHeading() }

    /**
     * Draws the back-arrow icon from BackArrowIcon.
     */
    internal val backIcon: @Composable () -> Unit = { BackArrowIcon() }

    internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = { CheckUpdatesLabel(this) }

    internal val checkingUpdatesLabel: @Composable RowScope.() -> Unit = { CheckingUpdatesLabel(this) }

    internal val vecentekSetLabel: @Composable RowScope.() -> Unit = { VecentekSetLabel(this) }

    internal val serverConfigHeader: @Composable RowScope.() -> Unit = { ServerConfigHeader(this) }

    /**
     * This is the only column-scoped slot, forwarding its ColumnScope receiver to AppInfoContent.
     */
    internal val appInfoContent: @Composable ColumnScope.() -> Unit = { AppInfoContent(this) }

    internal val vecentekHeader: @Composable RowScope.() -> Unit = { VecentekHeader(this) }

    internal val clearCacheText: @Composable () -> Unit = { ClearCacheText() }

    internal val updateHeading: @Composable () -> Unit = { UpdateHeading() }
}
