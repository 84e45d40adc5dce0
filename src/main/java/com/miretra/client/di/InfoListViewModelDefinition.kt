/*
 * InfoListViewModel definition: the lambda resolves InfoListRepository from the Koin scope and
 * hands it to the constructor.
 */
package com.miretra.client.di

import com.miretra.client.data.repository.InfoListRepository
import com.miretra.client.viewmodel.InfoListViewModel

import org.koin.core.definition.Definition

internal val InfoListViewModelDefinition: Definition<InfoListViewModel> = {
    InfoListViewModel(
        get<InfoListRepository>()
    )
}
