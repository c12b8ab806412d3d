/*
 * Declares the queries over offers: inserting captured offers, streaming recent history and
 * counts, and the sync and retention steps. pendingSync returns unsynced rows oldest first, and
 * markSynced sets the synced flag on the ids it is given.
 */
package com.elnotro.copilot.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfferDao {
    @Insert
    suspend fun insert(offer: OfferEntity): Long

    @Query("SELECT * FROM offers ORDER BY capturedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 500): Flow<List<OfferEntity>>

    @Query("SELECT * FROM offers WHERE synced = 0 ORDER BY capturedAt ASC LIMIT :limit")
    suspend fun pendingSync(limit: Int = 200): List<OfferEntity>

    @Query("UPDATE offers SET synced = 1 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<Long>)

    /**
     * The comparison is strict, so a row captured exactly at beforeMs is kept.
     */
    @Query("DELETE FROM offers WHERE capturedAt < :beforeMs")
    suspend fun pruneOlderThan(beforeMs: Long)

    @Query("SELECT COUNT(*) FROM offers WHERE capturedAt > :sinceMs")
    fun observeCountSince(sinceMs: Long): Flow<Int>
}
