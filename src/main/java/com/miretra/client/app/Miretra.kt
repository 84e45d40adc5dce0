/*
 * Application subclass that publishes itself through a static field, plants Timber's debug tree
 * and starts Koin with the app context and six modules before any activity or service runs.
 */
package com.miretra.client.app

import android.app.Application
import com.miretra.client.di.databaseModule
import com.miretra.client.di.networkModule
import com.miretra.client.di.repositoryModule
import com.miretra.client.di.sharedPrefModule
import com.miretra.client.di.utilsModule
import com.miretra.client.di.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class Miretra : Application() {

    companion object {
        lateinit var INSTANCE: Miretra
    }

    override fun onCreate() {
        super.onCreate()
        // INSTANCE is lateinit, so reading it before this line throws.
        INSTANCE = this
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@Miretra)
            modules(listOf(viewModelModule, repositoryModule, networkModule, sharedPrefModule, databaseModule, utilsModule))
        }
    }
}
