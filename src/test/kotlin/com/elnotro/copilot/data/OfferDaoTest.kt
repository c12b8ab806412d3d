/*
 * Tests the offer DAO on the app's Room database under Robolectric. It covers inserting rows,
 * listing them newest first, the oldest-first queue of rows waiting for upload (with an optional
 * limit), marking rows as synced, and the time bounds used for counting and pruning. Each test
 * first prunes with Long.MAX_VALUE so that rows left by other tests can't change the counts.
 */
package com.elnotro.copilot.data

import com.elnotro.copilot.CopilotoApp
import com.elnotro.copilot.model.Offer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfferDaoTest {
    private val dao = AppDatabase.get(RuntimeEnvironment.getApplication() as CopilotoApp).offerDao()

    /**
     * Every offer is the same apart from its capture time, so the rows are told apart and ordered
     * only by at.
     */
    private fun offer(at: Long) = Offer(at, "ee.mtakso.driver", "p", 1, "PT", "EUR", 9.5, 1.0, 3.0, 5.0, 12.0, 4.9, 2,
        pickupAddress = "A", dropAddress = null, valuePerKm = 1.58)

    @Test
    fun insertPendingSyncAndMarkSynced() = runBlocking {
        dao.pruneOlderThan(Long.MAX_VALUE)
        // The rows are inserted out of time order. The ids follow insertion order, so ids[1] is
        // the 1 000 row and ids[2] is the 2 000 row.
        val ids = listOf(3_000L, 1_000L, 2_000L).map { dao.insert(OfferEntity.from(offer(it))) }
        // observeRecent puts the newest row first, and the round trip through OfferEntity gives
        // back an equal Offer.
        assertEquals(offer(3_000L), dao.observeRecent().first().first().toOffer())
        assertEquals(listOf(1_000L, 2_000L, 3_000L), dao.pendingSync().map { it.capturedAt })
        assertEquals(listOf(1_000L, 2_000L), dao.pendingSync(2).map { it.capturedAt })
        // This marks the 1 000 and 2 000 rows as synced, so only the 3 000 row stays pending.
        dao.markSynced(listOf(ids[1], ids[2]))
        assertEquals(listOf(3_000L), dao.pendingSync().map { it.capturedAt })
        // Marking rows as synced doesn't delete them.
        assertEquals(3, dao.observeRecent().first().size)
    }

    @Test
    fun pruneAndCountBoundaries() = runBlocking {
        dao.pruneOlderThan(Long.MAX_VALUE)
        listOf(999L, 1_000L, 1_001L).forEach { dao.insert(OfferEntity.from(offer(it))) }
        assertEquals(1, dao.observeCountSince(1_000L).first())   // strictly after
        dao.pruneOlderThan(1_000L)                                 // strictly before
        // 999 was pruned, 1 000 stays, and the list runs newest first.
        assertEquals(listOf(1_001L, 1_000L), dao.observeRecent().first().map { it.capturedAt })
    }
}
