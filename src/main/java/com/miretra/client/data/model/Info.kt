/*
 * Holds a title and url; as a plain class, equality is by reference.
 */
package com.miretra.client.data.model

class Info(
    val title: String,
    val url: String
)
