/*
 * Builds RegisterViewModel for Koin from the RegisterRepository it resolves in the requesting
 * scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.RegisterRepository
import com.miretra.client.viewmodel.RegisterViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RegisterViewModelDefinition : (Scope, DefinitionParameters) -> RegisterViewModel {
    /**
     * The parameters argument is unused, and creation fails when the scope holds no
     * RegisterRepository.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegisterViewModel =
        RegisterViewModel(
            scope.get<RegisterRepository>()
        )
}
