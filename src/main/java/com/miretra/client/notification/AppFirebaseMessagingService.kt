package com.miretra.client.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

/**
 * Receives FCM messages and token refreshes. Messages carrying a notification payload reach
 * onMessageReceived only while the app is in the foreground.
 */
class AppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: %s", remoteMessage.from)

        // Check if message contains a data payload.
        if (!remoteMessage.data.isEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            // Only a non-empty data payload leads to scheduleJob. Messages with only a
            // notification payload are just logged.
            scheduleJob()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Timber.d("Message Notification Body: %s", remoteMessage.notification?.body)
        }
    }

    /**
     * Called when a new registration token is generated.
     */
    override fun onNewToken(token: String) {
        // The token itself is passed on but never written to the log.
        Timber.d("Refreshed token")

        sendRegistrationToServer(token)
    }

    /**
     * Placeholder for scheduling work on received data; currently does nothing.
     */
    private fun scheduleJob() {
    }

    private fun handleNow() {
        Timber.d("Short lived task is done.")
    }

    /**
     * Placeholder for sending the token to the app server; currently does nothing.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
    }
}
