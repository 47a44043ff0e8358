/*
 * Stacks the clear-cache title over its smaller bodySmall description.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Title and description of the clear-cache row.
 */
internal object ClearCacheText {

    @Composable
    operator fun invoke() {
        // The pair has its own Column, so it acts as a single child wherever it is placed.
        Column {
            Text(stringResource(R.string.clear_cache))
            Text(stringResource(R.string.clear_cache_description), style = MaterialTheme.typography.bodySmall)
        }
    }
}
