/*
 * Definition lambda Koin runs to produce NotificationsRepository, injecting its single required
 * dependency.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.NotificationsRepository
import org.koin.core.definition.Definition

internal val NotificationsRepositoryDefinition: Definition<NotificationsRepository> = {
    NotificationsRepository(get())
}
