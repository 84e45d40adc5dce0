/*
 * Koin definition that builds a BookInfoViewModel around the BookInfoRepository resolved from the
 * container at call time.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.BookInfoRepository
import com.miretra.client.viewmodel.BookInfoViewModel

import org.koin.core.definition.Definition

internal val BookInfoViewModelDefinition: Definition<BookInfoViewModel> = {
    BookInfoViewModel(
        get<BookInfoRepository>()
    )
}
