/*
 * Draws the check-connection button's text from the same check string that CheckUpdatesLabel uses.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Label of the check-connection button.
 */
internal object CheckConnectionLabel {

    /**
     * Takes the RowScope of the button content it is drawn in.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text(stringResource(R.string.check))
        }
    }
}
