package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfirmPhoneViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.ConfirmPhoneViewModel {
    /**
     * Each invoke constructs a new ConfirmPhoneViewModel; any parameters passed at injection time
     * are discarded.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.ConfirmPhoneViewModel =
        com.miretra.client.viewmodel.ConfirmPhoneViewModel(
            scope.get<com.miretra.client.data.repository.ConfirmPhoneRepository>()
        )
}
