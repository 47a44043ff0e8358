/*
 * Draws one catalog entry as a card with its name, a version line, an optional category and
 * description, and then a row of actions chosen from the download, module, URL and install state.
 * The caller owns all of that state and passes it in. The card only reports taps through onInstall
 * and onUninstall, and the same onInstall serves both install and update.
 */
package space.alnevex.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import space.alnevex.store.data.models.App

/**
 * One catalog entry with its install, update and uninstall actions.
 */
@Composable
fun AppCard(
    app: App,
    isDownloading: Boolean,
    installed: InstalledApp?,
    hasUpdate: Boolean,
    magiskAvailable: Boolean?,
    onInstall: () -> Unit,
    onUninstall: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(app.name, style = MaterialTheme.typography.titleMedium)
            val installedVersion = installed?.versionName
            // The arrow appears only when an installed version is known and differs from the
            // catalog's. For example, installed 1.0 against catalog 1.2 reads "v1.0 → v1.2", while
            // not installed or equal versions read just "v1.2".
            Text(
                if (installedVersion == null || installedVersion == app.versionName) "v${app.versionName}"
                else "v$installedVersion → v${app.versionName}",
                style = MaterialTheme.typography.bodySmall
            )
            app.category?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
            app.description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first matching case wins, so a running download hides every other action. An
                // installed app without an update gets no primary button at all. The check
                // magiskAvailable != true also blocks a module while availability is still unknown
                // (null).
                when {
                    isDownloading -> {
                        CircularProgressIndicator(Modifier.size(24.dp))
                        Text(stringResource(R.string.downloading))
                    }
                    app.isMagiskModule && magiskAvailable != true -> Text(stringResource(R.string.no_magisk))
                    app.apkUrl.isEmpty() -> Text(stringResource(R.string.install_unavailable))
                    installed == null -> Button(onClick = onInstall) { Text(stringResource(R.string.install)) }
                    hasUpdate -> Button(onClick = onInstall) { Text(stringResource(R.string.update)) }
                }
                // Uninstall is added outside the when, so it appears next to any of those states,
                // even during a download or when installing is unavailable.
                if (installed != null) {
                    OutlinedButton(onClick = onUninstall) { Text(stringResource(R.string.uninstall)) }
                }
            }
        }
    }
}
