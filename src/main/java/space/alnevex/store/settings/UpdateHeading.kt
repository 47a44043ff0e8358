/*
 * Draws the update card's heading with the check_updates string in titleMedium style.
 */
package space.alnevex.store.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Heading of the update card.
 */
internal object UpdateHeading {

    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.check_updates), style = MaterialTheme.typography.titleMedium)
    }
}
