// Stand-in for Firebase Instance ID (not served here): a token generated locally, once per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Task(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()
        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
