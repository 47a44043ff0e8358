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
  internal val lambda_1: @Composable () -> Unit = {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "home") {
      // Route names are plain strings; "home" must stay equal to startDestination above, or
      // NavHost has no start destination to show.
      composable("home") {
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
  internal val lambda_2: @Composable () -> Unit = {
    AppTheme { lambda_1() }
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons; this one labels the
   * update action.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update))
  }

  /**
   * Shows the same string as lambda_12, but the two are separate instances.
   */
  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  /**
   * Title slot of the update dialog; it takes no receiver, unlike the button labels.
   */
  internal val lambda_5: @Composable () -> Unit = {
    Text(stringResource(R.string.update_dialog_title))
  }

  /**
   * The second argument is the icon's accessibility description, not a visible label.
   */
  internal val lambda_6: @Composable () -> Unit = {
    Icon(Icons.Default.Home, "Home")
  }

  internal val lambda_7: @Composable () -> Unit = {
    Text(stringResource(R.string.nav_home))
  }

  internal val lambda_8: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Settings")
  }

  internal val lambda_9: @Composable () -> Unit = {
    Text(stringResource(R.string.nav_settings))
  }

  /**
   * Header of the app list.
   */
  internal val lambda_10: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.available_apps), style = MaterialTheme.typography.headlineSmall)
  }

  internal val lambda_11: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.uninstall_confirm_ok))
  }

  internal val lambda_12: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val lambda_13: @Composable () -> Unit = {
    Text(stringResource(R.string.uninstall_confirm_title))
  }

  /**
   * Identical to lambda_15; editing one leaves the other's text unchanged.
   */
  internal val lambda_14: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.try_again))
  }

  internal val lambda_15: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.try_again))
  }

  internal val lambda_16: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refresh_catalog))
  }
}
