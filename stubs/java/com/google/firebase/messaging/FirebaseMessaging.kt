// Stand-in for Firebase Cloud Messaging (a push server and a host app; see README). The token is one
// this stand-in issues and keeps for the process; rotateToken issues a new one, as FCM does when it
// rotates, and the host then delivers it to FirebaseMessagingService.onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID
import java.util.concurrent.CompletableFuture

class FirebaseMessaging private constructor() {
    @Volatile private var current = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Task(CompletableFuture.completedFuture(current))

    fun rotateToken(): String = UUID.randomUUID().toString().also { current = it }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remote: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
