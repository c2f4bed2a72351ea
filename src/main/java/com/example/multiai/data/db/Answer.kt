/*
 * Room entity holding one provider's result for a prompt in a conversation; deleting the parent
 * conversation cascades to these rows, and the convId index serves that and per-conversation
 * queries.
 */
package com.example.multiai.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "answers",
    foreignKeys = [ForeignKey(
        entity = Conversation::class, parentColumns = ["id"], childColumns = ["convId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("convId")]
)
data class Answer(
    @PrimaryKey val id: String,
    val convId: String,
    val providerId: String,
    val prompt: String,
    val text: String?,
    val error: String?,
    val elapsedMs: Long,
    val createdAt: Long,
)
