// Stand-in for FolioReader's shared Jackson ObjectMapper (not served here).
package com.folioreader.util

import com.fasterxml.jackson.databind.ObjectMapper

object ObjectMapperSingleton {
    private val mapper by lazy { ObjectMapper() }

    fun getObjectMapper() = mapper
}
