/*
 * Builds a ResponseMessage from the container's Context, and utilsModule registers it as a
 * factory.
 */
package com.miretra.client.di

import android.content.Context

import com.miretra.client.util.ResponseMessage

import org.koin.core.definition.Definition

internal val ResponseMessageDefinition: Definition<ResponseMessage> = {
    ResponseMessage(get<Context>())
}
