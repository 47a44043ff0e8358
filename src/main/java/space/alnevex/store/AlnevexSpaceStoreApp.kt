/*
 * Once the process starts, this keeps a global reference to the Application and asks Firebase
 * Messaging for the device's push token. A successful token is passed to FcmRegistrar on a
 * background coroutine, and a failure is only logged.
 */
package space.alnevex.store

import android.app.Application
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import space.alnevex.store.notifications.FcmRegistrar

/**
 * Application class for AlnevexSpace Store.
 *
 * Handles FCM token registration on startup.
 */
class AlnevexSpaceStoreApp : Application() {

    companion object {
        private const val TAG = "AlnevexSpaceStoreApp"

        /**
         * Assigned only in onCreate, so reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AlnevexSpaceStoreApp
            private set
    }

    /**
     * SupervisorJob stops one failed registration from cancelling the scope, and the IO dispatcher
     * moves work off the main thread, where Task listeners run by default.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Register FCM token for push notifications
        registerFcmToken()
    }

    private fun registerFcmToken() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                appScope.launch {
                    FcmRegistrar.register(token)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Failed to fetch FCM token", e)
            }
    }
}
