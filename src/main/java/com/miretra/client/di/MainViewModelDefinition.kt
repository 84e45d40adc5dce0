/*
 * MainViewModel definition that injects LibraryRepository, the same dependency type that
 * LibraryViewModelDefinition resolves.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.LibraryRepository
import com.miretra.client.viewmodel.MainViewModel

import org.koin.core.definition.Definition

internal val MainViewModelDefinition: Definition<MainViewModel> = {
    MainViewModel(
        get<LibraryRepository>()
    )
}
