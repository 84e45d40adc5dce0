package com.miretra.client.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object FeedbackViewModelDefinition : (Scope, DefinitionParameters) -> com.miretra.client.viewmodel.FeedbackViewModel {
    /**
     * Creates a new FeedbackViewModel on every call; Koin's viewModel registration decides how
     * long it lives.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): com.miretra.client.viewmodel.FeedbackViewModel =
        com.miretra.client.viewmodel.FeedbackViewModel(
            scope.get<com.miretra.client.data.repository.FeedbackRepository>()
        )
}
