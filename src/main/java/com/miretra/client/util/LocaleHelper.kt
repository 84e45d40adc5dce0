package com.miretra.client.util

import android.content.Context
import android.content.res.Configuration
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.local.preference.PreferenceHelper
import java.util.Locale

/**
 * The language ("uz", "ru" or "en") is kept in PreferenceData's "pref_language", "uz" by default.
 */
object LocaleHelper {

    fun setLocale(context: Context): Context {
        val locale = Locale(getLanguage(context))
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // Texts read through the application context (Miretra.INSTANCE, ResponseMessage) follow too.
        @Suppress("DEPRECATION")
        context.applicationContext?.resources?.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }

    fun getLanguage(context: Context): String = preferences(context).language

    fun persistLanguage(context: Context, lang: String) {
        preferences(context).language = lang
    }

    private fun preferences(context: Context) = PreferenceData(PreferenceHelper.defaultPrefs(context))
}
