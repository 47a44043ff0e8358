/*
 * Draws the home and settings items of a bottom navigation bar, highlighting the one whose route
 * matches the current back stack entry; tapping an item navigates to its route.
 */
package space.alnevex.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

internal class HomeNavigationBarContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Read as Compose state, so each navigation recomposes the bar and moves the selection.
        val currentEntry by navController.currentBackStackEntryAsState()
        // Null before any destination is shown, and then neither item is selected.
        val route = currentEntry?.destination?.route
        with (rowScope) {
            // The item of the current route is drawn as selected. launchSingleTop keeps repeated
            // taps from stacking another copy of the destination.
            NavigationBarItem(
                selected = route == "home",
                onClick = { navController.navigate("home") { launchSingleTop = true } },
                icon = { Icon(Icons.Filled.Home, contentDescription = "HomeTab") },
                label = { Text("首页") }
            )
            // The selection check and the navigate call use the same route string, so a rename
            // must change both.
            NavigationBarItem(
                selected = route == "settings",
                onClick = { navController.navigate("settings") { launchSingleTop = true } },
                icon = { Icon(Icons.Filled.Settings, contentDescription = "SettingsTab") },
                label = { Text("设置") }
            )
        }
    }
}
