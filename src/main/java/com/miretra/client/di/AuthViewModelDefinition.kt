/*
 * Koin definition that builds an AuthViewModel from the AuthRepository resolved out of the
 * container.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.AuthRepository
import com.miretra.client.viewmodel.AuthViewModel

import org.koin.core.definition.Definition

internal val AuthViewModelDefinition: Definition<AuthViewModel> = {
    AuthViewModel(
        get<AuthRepository>()
    )
}
