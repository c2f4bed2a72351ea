package com.example.multiai.ui

// Maps a list index to the key of the item at that index.
class HistoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must be valid for items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
