/*
 * Keeps reusable composable lambdas as values on one object, so each is created once and callers
 * pass the same instance into content slots. navGraph builds a NavHost with two string routes, and
 * themedNavGraph wraps that graph in AppTheme. The remaining values each draw a single Text from a
 * string resource or a single Icon. The lambda's receiver type decides where it fits: RowScope for
 * Row-scoped slots, LazyItemScope for a lazy list item, and none for plain slots.
 */
package space.alnevex.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import space.alnevex.store.settings.SettingsScreen
import space.alnevex.store.ui.AppTheme

/**
 * Shared composable lambdas used by the main activity's screens and dialogs.
 */
object ComposableSingletonsMainActivityKt {
  /**
   * Navigation graph with the "home" and "settings" destinations.
   */
  internal val navGraph: @Composable () -> Unit = {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "home") {
      // Route names here must match the strings used when navigating; a route that is not in this
      // graph fails at runtime.
      composable("home") {
        // The one controller from rememberNavController is handed to both screens, so they share a
        // single back stack.
        HomeScreen(navController)
      }
      composable("settings") {
        SettingsScreen(navController)
      }
    }
  }

  /**
   * Navigation graph wrapped in the app theme.
   */
  internal val themedNavGraph: @Composable () -> Unit = {
    AppTheme { navGraph() }
  }

  /**
   * The RowScope receiver lets this lambda be passed where a Row-scoped content block is expected,
   * such as button content.
   */
  internal val updateLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update))
  }

  /**
   * Shows the same string as cancelUninstallLabel, but the two are separate instances.
   */
  internal val cancelUpdateLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  /**
   * Dialog titles take no receiver, so they fit a plain composable slot.
   */
  internal val updateDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.update_dialog_title))
  }

  /**
   * The content description is a fixed literal, so it does not follow the string resources the
   * labels use.
   */
  internal val homeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Home, "Home")
  }

  internal val homeLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.nav_home))
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Settings")
  }

  internal val settingsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.nav_settings))
  }

  /**
   * Header of the app list.
   */
  internal val availableAppsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.available_apps), style = MaterialTheme.typography.headlineSmall)
  }

  internal val uninstallConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.uninstall_confirm_ok))
  }

  internal val cancelUninstallLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val uninstallDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.uninstall_confirm_title))
  }

  /**
   * Identical to retryCachedLabel; editing one leaves the other's text unchanged.
   */
  internal val retryLoadLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.try_again))
  }

  internal val retryCachedLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.try_again))
  }

  /**
   * stringResource resolves the text at composition time using the current configuration.
   */
  internal val refreshCatalogLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refresh_catalog))
  }
}
