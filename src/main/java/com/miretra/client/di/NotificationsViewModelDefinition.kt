/*
 * NotificationsViewModel definition that pulls a NotificationsRepository from the Koin scope each
 * time it runs.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.NotificationsRepository
import com.miretra.client.viewmodel.NotificationsViewModel

import org.koin.core.definition.Definition

internal val NotificationsViewModelDefinition: Definition<NotificationsViewModel> = {
    NotificationsViewModel(
        get<NotificationsRepository>()
    )
}
