/*
 * Declares Koin modules that tell the dependency graph how to build repositories, the Retrofit API
 * service and the local database. Each definition is a factory, so every injection runs its block
 * again and gets a new instance. Each get() call resolves a constructor argument by type from the
 * modules loaded together, which is how repositories receive the ApiService, database and
 * preferences built here.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.ConfirmPhoneRepository
import com.miretra.client.data.repository.FeedbackRepository
import com.miretra.client.data.repository.ForgotPasswordRepository
import com.miretra.client.data.repository.LoginRepository
import com.miretra.client.data.repository.NewPasswordRepository
import com.miretra.client.data.repository.PaymentRepository
import com.miretra.client.data.repository.ProfileRepository
import com.miretra.client.data.repository.RegisterRepository
import android.content.Context
import com.miretra.client.data.local.database.AppDatabase
import com.miretra.client.data.local.preference.PreferenceData
import com.miretra.client.data.remote.ApiService
import com.miretra.client.data.remote.ApiUtils
import com.miretra.client.data.remote.RetrofitClient
import org.koin.dsl.module

/**
 * Read once when this file's class loads and captured by the network factory below.
 */
val baseUrl = ApiUtils.BASE_URL

/**
 * Internal visibility keeps this module usable only inside this Kotlin module. If any get() type
 * has no definition in the loaded modules, Koin fails when that repository is requested.
 */
internal val repositoryModule = module {
    // Passes a predefined definition lambda instead of an inline block, with the same factory
    // scoping.
    factory(definition = AuthRepositoryDefinition)

    factory {
        LoginRepository(
            get(),
            get(),
            get()
        )
    }

    factory {
        RegisterRepository(
            get(),
            get()
        )
    }

    factory {
        ForgotPasswordRepository(
            get(),
            get()
        )
    }

    factory {
        ConfirmPhoneRepository(
            get(),
            get(),
            get()
        )
    }

    factory {
        NewPasswordRepository(
            get(),
            get()
        )
    }

    factory {
        ProfileRepository(
            get(),
            get()
        )
    }

    factory {
        FeedbackRepository(
            get()
        )
    }

    factory {
        PaymentRepository(
            get(),
            get()
        )
    }

    factory(definition = InfoListRepositoryDefinition)

    factory(definition = LibraryRepositoryDefinition)

    factory(definition = BookInfoRepositoryDefinition)

    factory(definition = AuthorInfoRepositoryDefinition)

    factory(definition = FrontStoreRepositoryDefinition)

    factory(definition = StoreInnerRepositoryDefinition)

    factory(definition = StoreBooksRepositoryDefinition)

    factory(definition = NotificationsRepositoryDefinition)
}

val networkModule = module {
    factory {
        // Context and PreferenceData must be registered in the graph, or building ApiService
        // fails.
        val context = get<Context>()
        val pref = get<PreferenceData>()
        // Because this is a factory, every ApiService injection builds a fresh RetrofitClient.
        RetrofitClient(context, baseUrl, pref).client.create(ApiService::class.java)
    }
}

val databaseModule = module {
    factory {
        // The argument is resolved by type from the graph, and getDatabase runs on every
        // injection.
        AppDatabase.getDatabase(get())
    }
}
