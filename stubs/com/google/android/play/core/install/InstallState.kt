// Stand-in for Play Core install state (not served here): never reported, since no update is installed.
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus() = status
}

interface InstallStateUpdatedListener {
    fun onStateUpdate(installState: InstallState)
}
