// Stand-in for the FolioReader highlight (not served here): the reader stand-in makes none.
package com.folioreader.model

interface HighLight {
    enum class HighLightAction { NEW, DELETE, MODIFY }
}
