package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ForgotPasswordViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.ForgotPasswordViewModel {
    /**
     * Parameters are unused; resolution fails unless a ForgotPasswordRepository definition is
     * reachable from the given scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.ForgotPasswordViewModel =
        com.miretra.client.viewmodel.ForgotPasswordViewModel(
            scope.get<com.miretra.client.data.repository.ForgotPasswordRepository>()
        )
}
