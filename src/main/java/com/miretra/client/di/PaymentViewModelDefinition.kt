/*
 * Builds PaymentViewModel for Koin, passing in the PaymentRepository it resolves from the calling
 * scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.PaymentRepository
import com.miretra.client.viewmodel.PaymentViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PaymentViewModelDefinition : (Scope, DefinitionParameters) -> PaymentViewModel {
    /**
     * The parameters are not used, and a missing PaymentRepository binding makes creation fail.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PaymentViewModel =
        PaymentViewModel(
            scope.get<PaymentRepository>()
        )
}
