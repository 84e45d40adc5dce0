/*
 * Gives Koin a factory that builds FeedbackViewModel around the FeedbackRepository it looks up in
 * the scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.FeedbackRepository
import com.miretra.client.viewmodel.FeedbackViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeedbackViewModelDefinition : (Scope, DefinitionParameters) -> FeedbackViewModel {
    /**
     * The parameters argument goes unused, and a missing FeedbackRepository binding makes creation
     * fail.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FeedbackViewModel =
        FeedbackViewModel(
            scope.get<FeedbackRepository>()
        )
}
