package com.example.multiai.ui

// Default content type for list items: every item has no content type.
object HistoryItemDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
