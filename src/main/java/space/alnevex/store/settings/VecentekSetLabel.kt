/*
 * Draws the vecentek_set_1 string as the text of its button.
 */
package space.alnevex.store.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Label of the button that sets the vecentek model to 1.
 */
internal object VecentekSetLabel {

    /**
     * Takes the RowScope of the button content it is drawn in.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text(stringResource(R.string.vecentek_set_1))
        }
    }
}
