/*
 * Holds an integer connection type and whether that connection is up.
 */
package com.miretra.client.data.model

class Connection(
    val type: Int,
    val isConnected: Boolean
)
