/*
 * StoreBooksViewModel definition that resolves StoreBooksRepository from the Koin scope and passes
 * it to the constructor.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.StoreBooksRepository
import com.miretra.client.viewmodel.StoreBooksViewModel

import org.koin.core.definition.Definition

internal val StoreBooksViewModelDefinition: Definition<StoreBooksViewModel> = {
    StoreBooksViewModel(
        get<StoreBooksRepository>()
    )
}
