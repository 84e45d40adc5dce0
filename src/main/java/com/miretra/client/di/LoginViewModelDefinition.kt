/*
 * Koin definition that constructs a LoginViewModel from the LoginRepository registered in the
 * container.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.LoginRepository
import com.miretra.client.viewmodel.LoginViewModel

import org.koin.core.definition.Definition

internal val LoginViewModelDefinition: Definition<LoginViewModel> = {
    LoginViewModel(
        get<LoginRepository>()
    )
}
