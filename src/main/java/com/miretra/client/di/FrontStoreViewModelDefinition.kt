/*
 * FrontStoreViewModel definition: each invocation resolves a FrontStoreRepository from Koin and
 * passes it to the constructor.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.FrontStoreRepository
import com.miretra.client.viewmodel.FrontStoreViewModel

import org.koin.core.definition.Definition

internal val FrontStoreViewModelDefinition: Definition<FrontStoreViewModel> = {
    FrontStoreViewModel(
        get<FrontStoreRepository>()
    )
}
