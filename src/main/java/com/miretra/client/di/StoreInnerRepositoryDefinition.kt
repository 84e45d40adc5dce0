/*
 * Creates StoreInnerRepository for Koin, passing one dependency resolved from the current scope.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.StoreInnerRepository
import org.koin.core.definition.Definition

internal val StoreInnerRepositoryDefinition: Definition<StoreInnerRepository> = {
    StoreInnerRepository(get())
}
