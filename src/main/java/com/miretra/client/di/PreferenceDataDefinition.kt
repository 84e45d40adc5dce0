/*
 * Wraps the container's SharedPreferences in PreferenceData, and sharedPrefModule supplies that
 * SharedPreferences through DefaultPrefsDefinition.
 */
package com.miretra.client.di

import android.content.SharedPreferences

import com.miretra.client.data.local.preference.PreferenceData

import org.koin.core.definition.Definition

internal val PreferenceDataDefinition: Definition<PreferenceData> = {
    PreferenceData(get<SharedPreferences>())
}
