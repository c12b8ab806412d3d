package com.elnotro.copilot.data

import com.elnotro.copilot.model.Offer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Capa de datos sobre Room local. */
class OfferRepository(private val db: AppDatabase) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val history: Flow<List<Offer>> =
        db.offerDao().observeRecent(500).map { rows -> rows.map { it.toOffer() } }

    fun countSince(sinceMs: Long): Flow<Int> = db.offerDao().observeCountSince(sinceMs)

    fun insert(offer: Offer): Job {
        // Fire-and-forget on IO. Because of the SupervisorJob, a failed insert ends only its own
        // job and not the scope.
        // The returned Job lets a caller act once the row is written.
        return scope.launch { db.offerDao().insert(OfferEntity.from(offer)) }
    }

    /** Retención: borra ofertas con más de 30 días. */
    fun prune() {
        // 30 × 86,400,000 ms = 2,592,000,000 ms. The Long literals avoid the Int overflow this
        // product would cause.
        scope.launch { db.offerDao().pruneOlderThan(System.currentTimeMillis() - 30L * 86_400_000L) }
    }
}
