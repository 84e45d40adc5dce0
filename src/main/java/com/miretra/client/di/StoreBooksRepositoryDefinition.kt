/*
 * Produces StoreBooksRepository from two dependencies that Koin looks up by each parameter's type.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.StoreBooksRepository
import org.koin.core.definition.Definition

internal val StoreBooksRepositoryDefinition: Definition<StoreBooksRepository> = {
    StoreBooksRepository(get(), get())
}
