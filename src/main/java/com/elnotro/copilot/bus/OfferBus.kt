package com.elnotro.copilot.bus

import com.elnotro.copilot.model.Offer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bus en memoria para distribuir ofertas parseadas a la UI.
 * Guarda las últimas 200 ofertas, la más reciente primero.
 */
object OfferBus {
    private val _offers = MutableStateFlow<List<Offer>>(emptyList())
    val offers: StateFlow<List<Offer>> = _offers

    fun publish(offer: Offer) {
        // Newest first; take(200) drops the oldest. The same offer published twice appears twice.
        _offers.value = (listOf(offer) + _offers.value).take(200)
    }
}
