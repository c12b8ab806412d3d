package com.elnotro.copilot.bus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bus de eventos para la consola de depuración.
 * Guarda las últimas 120 líneas, la más reciente primero, con marca de hora.
 */
object DebugBus {

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log

    fun log(msg: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The newest entry is prepended, then take(120) drops the oldest, so the list never
        // exceeds 120 lines.
        _log.value = (listOf("$ts $msg") + _log.value).take(120)
    }
}
