package space.alnevex.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class HomeNavigationBarContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        with (rowScope) {
            // Home is always drawn as selected, whatever the current route. launchSingleTop keeps
            // repeated taps from stacking another copy of the destination.
            NavigationBarItem(
                selected = true,
                onClick = { navController.navigate("home") { launchSingleTop = true } },
                icon = { Icon(Icons.Filled.Home, contentDescription = "HomeTab") },
                label = { Text("首页") }
            )
            // Settings is never marked selected by this bar, even while it is shown.
            NavigationBarItem(
                selected = false,
                onClick = { navController.navigate("settings") { launchSingleTop = true } },
                icon = { Icon(Icons.Filled.Settings, contentDescription = "SettingsTab") },
                label = { Text("设置") }
            )
        }
    }
}
