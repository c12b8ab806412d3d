/*
 * Renders the settings screen for the offer card. It reads the current snapshot from
 * AppSettings.state and shows a live preview built from a fixed sample offer. Below the preview
 * are controls for position, background, colour scheme, opacity, duration, font size, metric order
 * and visibility, and the screenshot and notification switches. Every control only calls a setter
 * on AppSettings and keeps no local state, so a change appears once AppSettings emits a new
 * snapshot. Private helpers draw the chip, slider and switch rows and map metric keys to labels.
 */
package com.elnotro.copilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elnotro.copilot.R
import com.elnotro.copilot.model.CardBackground
import com.elnotro.copilot.model.CardType
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.SemScheme
import com.elnotro.copilot.model.Semaphore
import com.elnotro.copilot.settings.AppSettings

/** Personalização do cartão: layout, cores, métricas (ordem/visibilidade). */
@Composable
fun CardScreen(settings: AppSettings) {
    // collectAsState subscribes to the settings flow, so each emitted snapshot recomposes the
    // whole screen; cfg is only read here, never changed in place.
    val snap by settings.state.collectAsState()
    val cfg = snap.card
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text(stringResource(R.string.card_preview), color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The preview and the controls read the same cfg, so the preview reflects a setting on the
        // next recomposition; sampleOffer is rebuilt on every recomposition.
        OfferCardPreview(sampleOffer(), cfg)
        Spacer(Modifier.height(20.dp))

        Text(stringResource(R.string.card_position), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per CardType entry, highlighted by equality with cfg.cardType; the when is
            // exhaustive, so a new CardType entry will not compile until it gets a label here.
            CardType.entries.forEach { type ->
                FilterChip(
                    selected = cfg.cardType == type,
                    onClick = { settings.setCardType(type) },
                    label = {
                        Text(stringResource(when (type) {
                            CardType.CENTER -> R.string.card_center
                            CardType.LEFT -> R.string.card_left
                            CardType.RIGHT -> R.string.card_right
                        }))
                    },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(stringResource(R.string.card_background), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Same pattern as the position chips: one chip per CardBackground entry, and the
            // exhaustive when needs a label for each entry.
            CardBackground.entries.forEach { bg ->
                FilterChip(
                    selected = cfg.cardBackground == bg,
                    onClick = { settings.setCardBackground(bg) },
                    label = {
                        Text(stringResource(when (bg) {
                            CardBackground.SEMAPHORE -> R.string.bg_semaphore
                            CardBackground.DARK -> R.string.bg_dark
                            CardBackground.LIGHT -> R.string.bg_light
                        }))
                    },
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(stringResource(R.string.card_scheme), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The schemes are split over two rows: take(2) puts the first two here and drop(2)
            // below takes all the rest, so every entry appears exactly once; with two or fewer
            // entries the second row is empty.
            SemScheme.entries.take(2).forEach { s -> SchemeChip(s, cfg.colorScheme == s) { settings.setColorScheme(s) } }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SemScheme.entries.drop(2).forEach { s -> SchemeChip(s, cfg.colorScheme == s) { settings.setColorScheme(s) } }
        }

        Spacer(Modifier.height(16.dp))

        // Opacity is stored as a fraction from 0.4 to 1; the label truncates, so 0.755 shows as
        // 75%.
        LabeledSlider(stringResource(R.string.card_opacity), cfg.opacity, 0.4f..1f,
            "${(cfg.opacity * 100).toInt()}%") { settings.setOpacity(it) }
        // Duration is stored in milliseconds but the slider works in seconds from 2 to 30;
        // dragging to 7.5 calls setDurationMs(7500), and the label's integer division shows that
        // as 7s.
        LabeledSlider(stringResource(R.string.card_duration), cfg.durationMs / 1000f, 2f..30f,
            "${cfg.durationMs / 1000}s") { settings.setDurationMs((it * 1000).toLong()) }
        // The slider is continuous and toInt truncates, so 13.9 is stored as 13, and the thumb
        // then sits at 13 because its value comes from the stored font size.
        LabeledSlider(stringResource(R.string.card_font), cfg.fontSize.toFloat(), 10f..24f,
            "${cfg.fontSize}sp") { settings.setFontSize(it.toInt()) }

        Spacer(Modifier.height(16.dp))

        Text(stringResource(R.string.card_metrics), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // Rows follow metricsOrder, and the index i decides the arrows: the first row cannot move
        // up and the last cannot move down; visibility is a separate flag from position.
        cfg.metricsOrder.forEachIndexed { i, key ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(metricName(key), modifier = Modifier.weight(1f), color = Color.White)
                // moveMetric gets true for up and false for down; the arrow colour is set
                // explicitly, so the grey disabled tint is chosen here alongside enabled.
                IconButton(onClick = { settings.moveMetric(key, true) }, enabled = i > 0) {
                    Text("↑", color = if (i > 0) Color.White else Color(0xFF455A64))
                }
                IconButton(onClick = { settings.moveMetric(key, false) }, enabled = i < cfg.metricsOrder.lastIndex) {
                    Text("↓", color = if (i < cfg.metricsOrder.lastIndex) Color.White else Color(0xFF455A64))
                }
                Switch(checked = cfg.isVisible(key), onCheckedChange = { settings.setMetricVisible(key, it) })
            }
        }

        Spacer(Modifier.height(16.dp))

        // Each switch writes straight through to its own setter with the new checked value.
        ToggleRow(stringResource(R.string.card_screenshot), cfg.screenshotEnabled) { settings.setScreenshotEnabled(it) }
        ToggleRow(stringResource(R.string.card_notify_text), cfg.notifyTextEnabled) { settings.setNotifyText(it) }
        ToggleRow(stringResource(R.string.card_notify_voice), cfg.notifyVoiceEnabled) { settings.setNotifyVoice(it) }

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The label comes from the scheme's own label property rather than from a string resource.
 */
@Composable
private fun SchemeChip(s: SemScheme, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(s.label) })
}

/**
 * Emits the header row and the slider as siblings in the caller's Column, with the value text
 * already formatted by the caller; onValueChange fires repeatedly while dragging, so the setter
 * runs many times per drag.
 */
@Composable
private fun LabeledSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>,
                          text: String, onChange: (Float) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White)
        Text(text, color = Color(0xFF90A4AE), style = MaterialTheme.typography.bodySmall)
    }
    Slider(value = value, onValueChange = onChange, valueRange = range)
}

/**
 * The label takes all spare width through weight, which keeps the switch at the right edge.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Color.White)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Maps metric keys to their labels; any key not listed falls back to the valorKm label.
 */
@Composable
private fun metricName(key: String) = stringResource(when (key) {
    "valorMin" -> R.string.metric_valorMin
    "profitPct" -> R.string.metric_profitPct
    "profit" -> R.string.metric_profit
    "valorHr" -> R.string.metric_valorHr
    "valorKm" -> R.string.metric_valorKm
    "profitPerHr" -> R.string.metric_profitPerHr
    "notaPax" -> R.string.metric_notaPax
    else -> R.string.metric_valorKm
})

/**
 * Fixed demo values for the preview: the semaphores are preset instead of computed, the pickup,
 * drop and stop fields are null, and capturedAt takes the current time on every call.
 */
private fun sampleOffer(): Offer = Offer(
    capturedAt = System.currentTimeMillis(), platform = "ee.mtakso.driver", parserId = "pt_bolt",
    parserVersion = 3, market = "PT", currency = "EUR",
    price = 9.13, profit = 5.0, profitPct = 6.2,
    valuePerMin = 14.0, valuePerKm = 4.87, rating = 1.15,
    pickupAddress = "R. Augusta 240", dropAddress = "Av. da Liberdade 10",
    totalDistanceKm = 8.0, totalTimeMin = 19.0, valuePerHour = 28.83, profitPerHour = 6.73,
    surgeMultiplier = 73.7,
    valorKmSemaphore = Semaphore.YELLOW, valorMinSemaphore = Semaphore.YELLOW, valorHrSemaphore = Semaphore.GREEN,
    profitSemaphore = Semaphore.GREEN,
    pickupDistanceKm = null, pickupTimeMin = null, dropDistanceKm = null, dropTimeMin = null, stops = null,
)
