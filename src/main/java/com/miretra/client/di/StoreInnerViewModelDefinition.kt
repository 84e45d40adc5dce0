/*
 * StoreInnerViewModel definition that obtains StoreInnerRepository from the container when invoked
 * and injects it.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.StoreInnerRepository
import com.miretra.client.viewmodel.StoreInnerViewModel

import org.koin.core.definition.Definition

internal val StoreInnerViewModelDefinition: Definition<StoreInnerViewModel> = {
    StoreInnerViewModel(
        get<StoreInnerRepository>()
    )
}
