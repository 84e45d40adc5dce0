/*
 * Creates InfoListRepository, pulling both constructor arguments from the Koin scope by type.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.InfoListRepository
import org.koin.core.definition.Definition

internal val InfoListRepositoryDefinition: Definition<InfoListRepository> = {
    InfoListRepository(get(), get())
}
