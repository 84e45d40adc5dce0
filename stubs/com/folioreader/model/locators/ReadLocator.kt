// Stand-in for the FolioReader reading position (not served here): book id, page and time, as JSON through ObjectMapperSingleton.
package com.folioreader.model.locators

import com.folioreader.util.ObjectMapperSingleton

class ReadLocator(var bookId: String = "", var page: Int = 1, var created: Long = 0) {
    fun toJson(): String? = ObjectMapperSingleton.getObjectMapper().writeValueAsString(this)
}
