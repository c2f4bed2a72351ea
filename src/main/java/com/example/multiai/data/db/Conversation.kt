/*
 * Room entity for a conversation; deleting one cascades to its answers.
 */
package com.example.multiai.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class Conversation(
    @PrimaryKey val id: String,
    val title: String,
    val createdAt: Long,
)
