/*
 * Koin definition that creates an AuthorInfoViewModel, injecting the AuthorInfoRepository the
 * container resolves when the lambda runs.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.AuthorInfoRepository
import com.miretra.client.viewmodel.AuthorInfoViewModel

import org.koin.core.definition.Definition

internal val AuthorInfoViewModelDefinition: Definition<AuthorInfoViewModel> = {
    AuthorInfoViewModel(
        get<AuthorInfoRepository>()
    )
}
