package com.example.multiai.ui

import android.content.Context

import com.example.multiai.data.db.ChatDatabase
import com.example.multiai.data.db.Conversation

/**
 * Suspends, so call it from a coroutine; list order comes from the DAO query.
 */
suspend fun loadConversations(context: Context): List<Conversation> {
    val dao = ChatDatabase.getDatabase(context).chatDao()
    return dao.allConversations()
}
