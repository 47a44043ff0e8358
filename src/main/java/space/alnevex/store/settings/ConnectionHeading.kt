/*
 * Draws the connection heading from string resources in the titleMedium style that the other card
 * headings share.
 */
package space.alnevex.store.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Heading of the connection part of the server card.
 */
internal object ConnectionHeading {

    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.connection), style = MaterialTheme.typography.titleMedium)
    }
}
