package com.miretra.client.di

import android.content.Context
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.remote.ApiService
import com.miretra.client.data.remote.ApiUtils
import com.miretra.client.data.remote.RetrofitClient
import org.koin.dsl.module

val baseUrl = ApiUtils.BASE_URL

val viewModelModule = module(moduleDeclaration = viewModelModuleDefinition)

val repositoryModule = module(moduleDeclaration = repositoryModuleDefinition)

/**
 * factory, not single: every injection builds a new RetrofitClient and ApiService from the current
 * Context and PreferenceData.
 */
val networkModule = module {
    factory {
        val context = get<Context>()
        val pref = get<PreferenceData>()
        RetrofitClient(context, baseUrl, pref).client.create(ApiService::class.java)
    }
}

val sharedPrefModule = module(moduleDeclaration = sharedPrefModuleDefinition)

val databaseModule = module {
    // Calls getDatabase again on each injection; its argument is resolved by type.
    factory {
        AppDatabase.getDatabase(get())
    }
}

val utilsModule = module(moduleDeclaration = utilsModuleDefinition)
