/*
 * Renders one captured offer as a dark rounded card. A narrow bar on the left is colored by
 * semColor from the offer's semaphore. Beside it, a column stacks the platform name with the
 * price, then a detail line with the summary, confidence and capture time, and finally an optional
 * pickup-to-drop route.
 */
package com.elnotro.copilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.model.PlatformNames
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun OfferRow(offer: Offer) {
    val semColor = Color(semColor(offer.semaphore))
    // Date(Long) reads capturedAt as epoch milliseconds, shown as 24-hour time in the device's
    // default zone; the formatter is rebuilt on each recomposition.
    val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(offer.capturedAt))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A2026))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Semaphore indicator bar
        Spacer(
            modifier = Modifier
                .width(8.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(semColor)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A null price shows "--" instead of an amount.
            Text(text = "${PlatformNames.of(offer.platform)}  ·  ${offer.price?.let { fmtMoney(it, offer.currency) } ?: "--"}", color = Color.White)
            val bits = StringBuilder()
            bits.append(offerSummary(offer))
            // The two-space gap is added only after a non-empty summary, so the line never starts
            // with spaces.
            if (bits.isNotEmpty()) bits.append("  ")
            // toInt truncates, so a confidence of 0.876 gives 87.6 and shows as "87%".
            bits.append("${(offer.confidence * 100).toInt()}%  $time")
            Text(text = bits.toString(), color = Color(0xFF90A4AE), style = MaterialTheme.typography.bodySmall)
            // Null or blank addresses are dropped, and the arrow appears only when both remain, as
            // in "A → B".
            val route = listOfNotNull(offer.pickupAddress, offer.dropAddress).filter { it.isNotBlank() }.joinToString(" → ")
            // With neither address usable, the route line is left out entirely.
            if (route.isNotEmpty()) Text(text = route, color = Color(0xFF78909C), style = MaterialTheme.typography.bodySmall)
        }
    }
}
