/*
 * Constructs BookInfoRepository; each of the three get() calls infers its type from its
 * constructor parameter.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.BookInfoRepository
import org.koin.core.definition.Definition

internal val BookInfoRepositoryDefinition: Definition<BookInfoRepository> = {
    BookInfoRepository(get(), get(), get())
}
