/*
 * Draws the back arrow icon and reads its content description from the string resources, so it
 * follows the device language. It draws only the icon and leaves clicks to its wrapper.
 */
package space.alnevex.store.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.alnevex.store.R

/**
 * Shows the back arrow with a localized content description, so screen readers announce it.
 */
internal object BackArrowIcon {
    
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}
