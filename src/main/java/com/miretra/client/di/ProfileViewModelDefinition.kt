package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.ProfileViewModel {
    /**
     * ProfileRepository is resolved from the scope, so a loaded module must declare it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.ProfileViewModel =
        com.miretra.client.viewmodel.ProfileViewModel(
            scope.get<com.miretra.client.data.repository.ProfileRepository>()
        )
}
