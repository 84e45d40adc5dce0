// Stand-in for Play Core in-app update constants (not served here).
package com.google.android.play.core.install.model

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
    const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3
}

object InstallStatus {
    const val DOWNLOADED = 11
}

object AppUpdateType {
    const val IMMEDIATE = 1
}

object ActivityResult {
    const val RESULT_IN_APP_UPDATE_FAILED = 1
}
