/*
 * Exposes app settings and the signed-in user's session as Kotlin properties backed by a
 * SharedPreferences instance, each mapped to one fixed key and given a default for when that key
 * is absent. Every read and write goes through PreferenceHelper, and the class keeps no state
 * beyond the preferences it wraps. setUser and clearUser update several keys together, and user
 * builds a Profile from them only while the active flag is set.
 */
package com.miretra.client.data.local.preference

import android.content.SharedPreferences
import com.miretra.client.data.model.Profile

class PreferenceData(private val preferences: SharedPreferences) {

    var isActiveUser:Boolean
      set(value) = PreferenceHelper.set(preferences,"pref_is_active",value)
      get() = PreferenceHelper.get(preferences, "pref_is_active", false)

    /**
     * The default of -1 is also the value clearUser writes, so it marks a missing user id.
     */
    var userId: Int
        set(id) = PreferenceHelper.set(preferences, "pref_user_id", id)
        get() = PreferenceHelper.get(preferences, "pref_user_id", -1)

    var theme: Int
        set(id) = PreferenceHelper.set(preferences, "pref_theme", id)
        get() = PreferenceHelper.get(preferences, "pref_theme", 0)

    var username: String
        set(id) = PreferenceHelper.set(preferences, "pref_username", id)
        get() = PreferenceHelper.get(preferences, "pref_username", "")

    var login: String
        set(id) = PreferenceHelper.set(preferences, "pref_login", id)
        get() = PreferenceHelper.get(preferences, "pref_login", "")

    var token: String
        set(id) = PreferenceHelper.set(preferences, "pref_token", id)
        get() = PreferenceHelper.get(preferences, "pref_token", "")

    var balance: Int
        set(value) = PreferenceHelper.set(preferences, "pref_balance", value)
        get() = PreferenceHelper.get(preferences, "pref_balance", 0)

    var isFirstLaunch: Boolean
        set(value) = PreferenceHelper.set(preferences, "pref_first_launch", value)
        get() = PreferenceHelper.get(preferences, "pref_first_launch", true)

    var language: String
        set(value) = PreferenceHelper.set(preferences, "pref_language", value)
        get() = PreferenceHelper.get(preferences, "pref_language", "uz")

    var isNewsNotificationEnabled: Boolean
        set(value) = PreferenceHelper.set(preferences, "pref_notification_topic_news", value)
        get() = PreferenceHelper.get(preferences, "pref_notification_topic_news", false)

    /**
     * Unlike the other keys, these two library keys have no "pref_" prefix. Renaming any key
     * string leaves values already stored under the old name unread.
     */
    var librarySortingType: Int
        set(value) = PreferenceHelper.set(preferences, "sorting_type", value)
        get() = PreferenceHelper.get(preferences, "sorting_type", 0)

    var libraryShowAllBooks: Boolean
        set(value) = PreferenceHelper.set(preferences, "show_all_books", value)
        get() = PreferenceHelper.get(preferences, "show_all_books", false)

    /**
     * userId and balance are not written here, so user takes them from whatever was stored before.
     */
    fun setUser(username: String, login: String, token: String) {
        this.username = username
        this.login = login
        this.token = token
        this.isActiveUser = true
    }

    /**
     * Only the identity fields and the active flag are reset. Balance and app settings stay as
     * they are.
     */
    fun clearUser() {
        this.username = ""
        this.login = ""
        this.userId = -1
        this.token = ""
        this.isActiveUser = false
    }

    /**
     * Returns null whenever isActiveUser is false, even if the other user keys still hold values.
     */
    val user: Profile?
        get() = if (isActiveUser) Profile(userId, username, login, balance) else null
}
