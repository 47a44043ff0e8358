/*
 * Draws the app info card's title and the running build's version name from BuildConfig.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.BuildConfig
import space.alnevex.store.R

/**
 * Content of the app info card: the app's version.
 */
internal object AppInfoContent {

    /**
     * The ColumnScope comes from the caller, so the two texts stack in the caller's column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            Text(stringResource(R.string.app_info), style = MaterialTheme.typography.titleMedium)
            Text(BuildConfig.VERSION_NAME)
        }
    }
}
