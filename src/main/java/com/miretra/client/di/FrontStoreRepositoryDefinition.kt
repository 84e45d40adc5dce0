/*
 * Supplies Koin with a FrontStoreRepository built from a single resolved dependency.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.FrontStoreRepository
import org.koin.core.definition.Definition

internal val FrontStoreRepositoryDefinition: Definition<FrontStoreRepository> = {
    FrontStoreRepository(get())
}
