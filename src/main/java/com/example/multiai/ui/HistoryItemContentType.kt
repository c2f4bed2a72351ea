package com.example.multiai.ui

// Maps a list index to the content type of the item at that index.
class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be valid for items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
