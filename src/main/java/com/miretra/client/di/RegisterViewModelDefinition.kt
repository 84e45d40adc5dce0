package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds a fresh RegisterViewModel per call; the parameters are ignored and the repository comes
 * from the scope.
 */
internal object RegisterViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.RegisterViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.RegisterViewModel =
        com.miretra.client.viewmodel.RegisterViewModel(
            scope.get<com.miretra.client.data.repository.RegisterRepository>()
        )
}
