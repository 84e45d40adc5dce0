/*
 * Builds an AuthRepository for Koin, resolving its three constructor arguments by type.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.AuthRepository
import org.koin.core.definition.Definition

internal val AuthRepositoryDefinition: Definition<AuthRepository> = {
    AuthRepository(get(), get(), get())
}
