// Stand-in for the Firebase Cloud Messaging message (not served here): sender, data payload and optional notification.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
