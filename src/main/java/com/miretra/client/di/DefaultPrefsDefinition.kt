/*
 * Koin definition that yields the SharedPreferences returned by PreferenceHelper.defaultPrefs, so
 * a Context must be registered in the container.
 */
package com.miretra.client.di

import android.content.Context
import android.content.SharedPreferences

import com.miretra.client.data.local.preference.PreferenceHelper

import org.koin.core.definition.Definition

internal val DefaultPrefsDefinition: Definition<SharedPreferences> = {
    PreferenceHelper.defaultPrefs(get<Context>())
}
