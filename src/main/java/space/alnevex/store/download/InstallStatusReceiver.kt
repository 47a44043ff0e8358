/*
 * Turns each install session's status broadcast into feedback for the user. It starts the system
 * confirmation screen when the user must approve, shows a success toast, or shows a failure toast
 * with the system's message.
 */
package space.alnevex.store.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Receives the status of the PackageInstaller sessions that DownloadManager commits.
 */
class InstallStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A finished session that reports no status has not failed.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system asks the user to confirm the install.
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // the confirmation screen. A broadcast without the intent extra is dropped
                // silently.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, "Установка завершена", Toast.LENGTH_SHORT).show()
            else -> {
                // Without a message the raw code is shown, so STATUS_FAILURE reads "status 1".
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Toast.makeText(context, "Ошибка установки: $message", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
