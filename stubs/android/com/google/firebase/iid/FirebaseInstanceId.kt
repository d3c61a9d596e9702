// Stand-in for Firebase Instance ID: a token made on this device, kept for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

object FirebaseInstanceId {
    private val token = UUID.randomUUID().toString()

    fun getInstance() = this

    val instanceId get() = Task(InstanceIdResult(token))
}
