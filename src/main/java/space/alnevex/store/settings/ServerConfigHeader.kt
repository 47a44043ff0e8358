/*
 * Draws the server card's header text in titleMedium style.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Header row of the server card.
 */
internal object ServerConfigHeader {

    /**
     * Takes the RowScope of the header row, so the text sits in the caller's row.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text(stringResource(R.string.server_config), style = MaterialTheme.typography.titleMedium)
        }
    }
}
