/*
 * LibraryViewModel definition that resolves LibraryRepository from Koin and hands it to the
 * constructor.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.LibraryRepository
import com.miretra.client.viewmodel.LibraryViewModel

import org.koin.core.definition.Definition

internal val LibraryViewModelDefinition: Definition<LibraryViewModel> = {
    LibraryViewModel(
        get<LibraryRepository>()
    )
}
