/*
 * Gives Koin a factory that builds NewPasswordViewModel from the NewPasswordRepository it resolves
 * in the scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.NewPasswordRepository
import com.miretra.client.viewmodel.NewPasswordViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object NewPasswordViewModelDefinition : (Scope, DefinitionParameters) -> NewPasswordViewModel {
    /**
     * Injection parameters are ignored, and creation fails when the scope has no
     * NewPasswordRepository binding.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NewPasswordViewModel =
        NewPasswordViewModel(
            scope.get<NewPasswordRepository>()
        )
}
