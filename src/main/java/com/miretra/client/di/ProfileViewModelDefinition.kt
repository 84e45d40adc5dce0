/*
 * Gives Koin a factory that builds ProfileViewModel around the ProfileRepository it gets from the
 * scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.ProfileRepository
import com.miretra.client.viewmodel.ProfileViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProfileViewModelDefinition : (Scope, DefinitionParameters) -> ProfileViewModel {
    /**
     * Injection parameters are ignored, and creation fails if no ProfileRepository binding exists.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProfileViewModel =
        ProfileViewModel(
            scope.get<ProfileRepository>()
        )
}
