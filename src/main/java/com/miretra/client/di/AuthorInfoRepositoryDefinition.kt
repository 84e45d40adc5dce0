/*
 * Koin definition lambda that creates AuthorInfoRepository with one dependency fetched from the
 * container.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.AuthorInfoRepository
import org.koin.core.definition.Definition

internal val AuthorInfoRepositoryDefinition: Definition<AuthorInfoRepository> = {
    AuthorInfoRepository(get())
}
