/*
 * Registers both preference definitions, and resolving PreferenceData pulls SharedPreferences from
 * DefaultPrefsDefinition.
 */
package com.miretra.client.di

import org.koin.core.module.Module
import org.koin.dsl.module

val sharedPrefModule: Module = module {
    // As a factory, every get<SharedPreferences>() reruns this definition instead of caching one
    // instance.
    factory(definition = DefaultPrefsDefinition)
    factory(definition = PreferenceDataDefinition)
}
