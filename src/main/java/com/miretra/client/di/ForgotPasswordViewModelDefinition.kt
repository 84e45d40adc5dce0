/*
 * Builds ForgotPasswordViewModel for Koin, using the ForgotPasswordRepository it resolves from the
 * scope that asks for it.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.ForgotPasswordRepository
import com.miretra.client.viewmodel.ForgotPasswordViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ForgotPasswordViewModelDefinition : (Scope, DefinitionParameters) -> ForgotPasswordViewModel {
    /**
     * Parameters given at injection are not read, and creation fails if no
     * ForgotPasswordRepository is registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ForgotPasswordViewModel =
        ForgotPasswordViewModel(
            scope.get<ForgotPasswordRepository>()
        )
}
