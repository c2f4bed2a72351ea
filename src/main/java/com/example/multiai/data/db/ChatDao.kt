/*
 * Room data access for conversations and their answers; every call suspends, so callers run them
 * from coroutines.
 */
package com.example.multiai.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDao {
    @Query("SELECT * FROM conversations ORDER BY createdAt DESC")
    suspend fun allConversations(): List<Conversation>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversation(id: String): Conversation?

    @Query("SELECT * FROM answers WHERE convId = :convId ORDER BY createdAt ASC")
    suspend fun answersForConversation(convId: String): List<Answer>

    /**
     * REPLACE means inserting an existing id overwrites that row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(c: Conversation)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAnswer(a: Answer)

    /**
     * Matches by primary key; the answers foreign key cascades, removing this conversation's
     * answers too.
     */
    @Delete
    suspend fun deleteConversation(c: Conversation)
}
