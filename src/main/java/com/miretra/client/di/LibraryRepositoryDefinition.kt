/*
 * Builds LibraryRepository with three Koin-resolved arguments; resolution fails if any of their
 * types is unregistered.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.LibraryRepository
import org.koin.core.definition.Definition

internal val LibraryRepositoryDefinition: Definition<LibraryRepository> = {
    LibraryRepository(get(), get(), get())
}
