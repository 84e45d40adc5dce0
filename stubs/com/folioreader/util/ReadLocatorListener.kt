// Stand-in for FolioReader's listeners (not served here).
package com.folioreader.util

import com.folioreader.model.HighLight
import com.folioreader.model.locators.ReadLocator

interface ReadLocatorListener {
    fun saveReadLocator(readLocator: ReadLocator?)
}

interface OnHighlightListener {
    fun onHighlight(highlight: HighLight?, type: HighLight.HighLightAction?)
}
