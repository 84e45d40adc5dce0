package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition whose only dependency is the repository; injection parameters are never read.
 */
internal object NewPasswordViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.NewPasswordViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.NewPasswordViewModel =
        com.miretra.client.viewmodel.NewPasswordViewModel(
            scope.get<com.miretra.client.data.repository.NewPasswordRepository>()
        )
}
