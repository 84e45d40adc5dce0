/*
 * Gives Koin a factory that builds ConfirmPhoneViewModel from the ConfirmPhoneRepository it
 * resolves in the requesting scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.ConfirmPhoneRepository
import com.miretra.client.viewmodel.ConfirmPhoneViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfirmPhoneViewModelDefinition : (Scope, DefinitionParameters) -> ConfirmPhoneViewModel {
    /**
     * Injection parameters are ignored, and creation fails if the scope has no
     * ConfirmPhoneRepository binding.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConfirmPhoneViewModel =
        ConfirmPhoneViewModel(
            scope.get<ConfirmPhoneRepository>()
        )
}
