/*
 * Draws the settings top bar's title from string resources in the default text style.
 */
package space.alnevex.store.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Title of the settings top bar.
 */
internal object SettingsTitle {

    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.settings))
    }
}
