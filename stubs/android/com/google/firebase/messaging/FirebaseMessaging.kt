// Stand-in for Firebase Cloud Messaging's client, whose real one needs Google Play services and
// Google's servers. It holds only the members that the app calls and issues a random token.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * Random per process, whereas the real token comes from Firebase's servers.
     */
    private val installToken = UUID.randomUUID().toString()

    /** The push token of this install. */
    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = INSTANCE
    }
}
