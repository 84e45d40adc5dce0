/*
 * Koin module that exposes ResponseMessage as a factory, so every injection gets a new instance.
 */
package com.miretra.client.di

import org.koin.core.module.Module
import org.koin.dsl.module

val utilsModule: Module = module {
    factory(definition = ResponseMessageDefinition)
}
