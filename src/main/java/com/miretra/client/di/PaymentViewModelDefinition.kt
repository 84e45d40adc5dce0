package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PaymentViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.PaymentViewModel {
    /**
     * PaymentRepository must be resolvable from this scope; any definition parameters passed in
     * are ignored.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.PaymentViewModel =
        com.miretra.client.viewmodel.PaymentViewModel(
            scope.get<com.miretra.client.data.repository.PaymentRepository>()
        )
}
