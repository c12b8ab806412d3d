/*
 * Draws an offer as a rounded card: an outer frame and an inner panel, with colors chosen by the
 * card background setting, hold the offer's visible metrics and a single line of trip details.
 * OfferCardPreview picks the colors, lays out one MetricChip per metric that has a value, and
 * passes each chip the label and value colors. MetricChip draws that metric's semaphore dot and
 * calls metricLabel and metricValueText for its two texts. Font sizes of all texts are offsets
 * from cfg.fontSize.
 */
package com.elnotro.copilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elnotro.copilot.model.CardBackground
import com.elnotro.copilot.model.CardConfig
import com.elnotro.copilot.model.CardType
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.PlatformNames

/**
 * Compact renderer of an [Offer] as its overlay card. Each metric shows a
 * dot in the semaphore color of that metric. The CARD BACKGROUND follows
 * [cfg.cardBackground]:
 *   - DARK: dark card with white values.
 *   - LIGHT: light card with dark text.
 *   - SEMAPHORE: card frame painted in the offer's semaphore color,
 *     with a dark inner panel.
 */
@Composable
fun OfferCardPreview(offer: Offer, cfg: CardConfig) {
    // SEMAPHORE counts as dark too, because its metrics sit on a dark inner panel and need the
    // light text colors.
    val dark = cfg.cardBackground != CardBackground.LIGHT
    val labelColor = if (dark) Color(0xFFB0BEC5) else Color(0xFF546E7A)
    val valueColor = if (dark) Color.White else Color(0xFF102027)
    val semColor = Color(cfg.colorScheme.colorFor(offer.semaphore))

    val outerBg = when (cfg.cardBackground) {
        CardBackground.DARK -> Color(0xFF101418)
        CardBackground.LIGHT -> Color(0xFFFAFAFA)
        CardBackground.SEMAPHORE -> semColor
    }
    val innerBg = when (cfg.cardBackground) {
        CardBackground.DARK -> Color(0xFF1A2129)
        CardBackground.LIGHT -> Color.White
        // Semaphore card: slightly translucent dark panel inside the
        // semaphore-colored frame, with indicators readable on it.
        CardBackground.SEMAPHORE -> Color(0xFF101418).copy(alpha = 0.95f)
    }

    // Alpha comes first in the chain, so the frame, panel and texts all fade together; clip comes
    // before background so the fill keeps the rounded corners. The 5 dp by 3 dp padding leaves a
    // strip of outerBg around the inner panel, which is the colored frame in SEMAPHORE mode.
    Box(
        modifier = Modifier
            .alpha(cfg.opacity)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(outerBg)
            .padding(horizontal = 5.dp, vertical = 3.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(innerBg)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Order comes from visibleMetrics; a key whose metricValue is null is skipped by
            // return@forEach, which moves on to the next key rather than leaving the composable.
            val metrics = cfg.visibleMetrics()
            if (cfg.cardType == CardType.CENTER) {
                // CENTER lays the chips side by side, and weight(1f) gives each the same width;
                // e.g. three metrics each take a third of the row.
                Row(modifier = Modifier.fillMaxWidth()) {
                    metrics.forEach { key ->
                        val v = offer.metricValue(key) ?: return@forEach
                        MetricChip(key, v, offer, cfg, labelColor, valueColor, Modifier.weight(1f))
                    }
                }
            } else {
                // Other card types stack the chips, each followed by a 4 dp gap.
                Column {
                    metrics.forEach { key ->
                        val v = offer.metricValue(key) ?: return@forEach
                        MetricChip(key, v, offer, cfg, labelColor, valueColor)
                        Spacer(Modifier.height(4.dp))
                    }
                }
            }

            // Entries appear in this fixed order. Time is truncated, so 12.9 becomes "12 min", and
            // stops are listed only above 1.
            val info = buildList {
                offer.totalDistanceKm?.let { add("${fmtNum(it, 1)} km") }
                offer.totalTimeMin?.let { add("${it.toInt()} min") }
                offer.surgeMultiplier?.let { add("${fmtNum(it, 1)}x") }
                offer.stops?.let { if (it > 1) add("$it paradas") }
                add(PlatformNames.of(offer.platform))
                offer.labelInfo?.let { add(it) }
            }
            if (info.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // With fontSize 14, this line is 11 sp, chip labels are 10 sp and chip values are
                // 16 sp.
                Text(
                    text = info.joinToString("  ·  "),
                    color = labelColor,
                    fontSize = (cfg.fontSize - 3).sp,
                )
            }
        }
    }
}

/**
 * The dot uses this metric's own semaphore, not the offer-wide one that colors the SEMAPHORE
 * frame.
 */
@Composable
private fun MetricChip(
    key: String,
    value: Double,
    offer: Offer,
    cfg: CardConfig,
    labelColor: Color,
    valueColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(Color(cfg.colorScheme.colorFor(offer.metricSemaphore(key)))),
        )
        Spacer(Modifier.width(6.dp))
        Column {
            Text(
                text = metricLabel(key, offer.currency),
                color = labelColor,
                fontSize = (cfg.fontSize - 4).sp,
            )
            Text(
                text = metricValueText(key, value),
                color = valueColor,
                fontSize = (cfg.fontSize + 2).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Short label for the metric; unknown keys are shown as-is. */
fun metricLabel(key: String, currency: String): String {
    // Rate labels put the currency symbol before the unit, so "valorHr" yields the symbol followed
    // by "/h".
    val sym = currencySymbol(currency)
    return when (key) {
        "valorKm" -> "$sym/km"
        "valorHr" -> "$sym/h"
        "valorMin" -> "$sym/min"
        "profit" -> "Lucro"
        "profitPct" -> "Lucro %"
        "profitPerHr" -> "Lucro/h"
        "notaPax" -> "Nota"
        else -> key
    }
}

/**
 * Only "profitPct" gets zero decimals and a percent sign; every other key uses fmtNum's default
 * digits.
 */
fun metricValueText(key: String, value: Double): String = when (key) {
    "profitPct" -> "${fmtNum(value, 0)}%"
    else -> fmtNum(value)
}
