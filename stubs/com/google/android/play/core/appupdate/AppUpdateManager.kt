// Stand-in for Play Core in-app update (not served here): the app store never offers an update, so nothing is ever installed.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.UpdateAvailability

object AppUpdateManagerFactory {
    fun create(context: Context) = AppUpdateManager()
}

class AppUpdateManager internal constructor() {
    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task(AppUpdateInfo())

    fun registerListener(listener: InstallStateUpdatedListener) {}

    fun unregisterListener(listener: InstallStateUpdatedListener) {}

    fun completeUpdate() {}

    /** No update is ever available, so no flow starts. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int) = false
}

class AppUpdateInfo internal constructor() {
    fun updateAvailability() = UpdateAvailability.UPDATE_NOT_AVAILABLE
}
