/*
 * Builds the app's home dashboard as a single vertically scrolling column. Offers and the debug
 * log come straight from OfferBus and DebugBus, so the screen redraws whenever either emits.
 * Everything else arrives as parameters, and user actions go back to the caller through callbacks.
 * The sections run top to bottom: service status, trial banner, an accessibility setup block shown
 * only while the service is off, the offer list, the server URL editor and the collapsible debug
 * log.
 */
package com.elnotro.copilot.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elnotro.copilot.R
import com.elnotro.copilot.bus.DebugBus
import com.elnotro.copilot.bus.OfferBus
import com.elnotro.copilot.settings.AuthInfo

/**
 * Stateless apart from the local URL text, so the caller owns every value shown here and must feed
 * back changes, such as the new debugVisible value passed to onToggleDebug.
 */
@Composable
fun HomeScreen(
    a11yEnabled: Boolean,
    auth: AuthInfo,
    todayCount: Int,
    debugVisible: Boolean,
    onToggleDebug: (Boolean) -> Unit,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    onSyncNow: () -> Unit,
    onOpenOnboarding: () -> Unit,
) {
    // Captured for launching system settings intents below; it also serves as the remember key so
    // those click lambdas are rebuilt if the context changes.
    val ctx = LocalContext.current
    // collectAsState without an initial value reads the flow's current value, which requires a
    // StateFlow, and triggers recomposition on each new emission.
    val offers by OfferBus.offers.collectAsState()
    val debugLog by DebugBus.log.collectAsState()

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Service status row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 10dp spacer clipped to a circle acts as a status dot, colored by a11yEnabled.
            Spacer(
                modifier = Modifier
                    .width(10.dp)
                    .height(10.dp)
                    .clip(CircleShape)
                    .background(if (a11yEnabled) Color(0xFF2ECC71) else Color(0xFFE74C3C)),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(
                    if (a11yEnabled) R.string.status_service_on else R.string.status_service_off,
                ),
                color = Color.White,
            )
            // The weighted spacer takes all leftover width, pushing the permissions button and
            // today's count to the right edge of the row.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onOpenOnboarding,
                content = {
                    Text(
                        text = stringResource(R.string.review_permissions),
                        color = Color(0xFFFCA5A5),
                    )
                },
            )
            Text(
                text = stringResource(R.string.home_today) + ": " + todayCount,
                color = Color(0xFF90A4AE),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Trial banner: expired notice, or days left while in trial.
        when {
            // The branch order matters: an inactive account always shows the expired banner, even
            // if it also has a trial end. Premium users, or active users with no trial end time,
            // fall through and see no banner.
            !auth.active -> {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.trial_expired_banner),
                    color = Color(0xFFFFCDD2),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF7F1D1D))
                        .padding(12.dp),
                )
            }
            !auth.premium && auth.trialEndsAtMs != null -> {
                // Whole days left, using truncating division by the milliseconds in a day. For
                // example, 2.5 days remaining (216,000,000 ms) shows 2. A trial end in the past
                // gives a negative value that is clamped to 0.
                val daysLeft = (
                    (auth.trialEndsAtMs!! - System.currentTimeMillis()) / 86_400_000L
                ).coerceAtLeast(0L)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.trial_days_left, daysLeft),
                    color = Color(0xFF90A4AE),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        if (!a11yEnabled) {
            // remember keeps one lambda instance across recompositions, so the Button is not
            // handed a new onClick on every redraw.
            val onOpenAccessibility = remember(ctx) {
                {
                    ctx.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    )
                }
            }
            Button(
                onClick = onOpenAccessibility,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                content = {
                    Text(
                        text = stringResource(R.string.btn_enable_a11y),
                        color = Color.White,
                    )
                },
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.a11y_hint),
                color = Color(0xFF90A4AE),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Opens this app's info screen in system settings.
            val onOpenAppDetails = remember(ctx) {
                {
                    // The package URI points the details screen at this app rather than at a
                    // generic app list.
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + ctx.packageName),
                        ),
                    )
                }
            }
            // Rendered as a clickable, padded text link rather than a button, so it sits under the
            // accessibility hint as secondary help.
            Text(
                text = stringResource(R.string.restricted_hint),
                color = Color(0xFF64B5F6),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = onOpenAppDetails)
                    .padding(4.dp),
            )
        }

        Spacer(Modifier.height(20.dp))
        Text(
            text = stringResource(R.string.offers_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))

        // With an empty list only a placeholder message is drawn, and no LazyColumn is created.
        if (offers.isEmpty()) {
            Text(
                text = stringResource(R.string.offers_empty),
                color = Color(0xFF78909C),
            )
        } else {
            // Compact list of the first ten offers.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.height(180.dp),
            ) {
                // Only the first ten offers are listed, in the order OfferBus supplies them.
                items(offers.take(10)) { offer ->
                    OfferRow(offer)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Server URL.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.server_title),
                color = Color(0xFFB0BEC5),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            // Sync runs entirely in the caller; this screen only forwards the tap.
            TextButton(
                onClick = onSyncNow,
                content = {
                    Text(stringResource(R.string.sync_now))
                },
            )
        }
        // Keyed on serverUrl, so local edits are kept across recompositions. When the caller
        // supplies a different serverUrl, the field is reset to that value.
        var url by remember(serverUrl) { mutableStateOf(serverUrl) }
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                onServerUrlChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text(stringResource(R.string.server_url_hint)) },
            singleLine = true,
        )

        Spacer(Modifier.height(16.dp))
        // Debug log — toggleable card showing the DebugBus entries.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.debug_log_title),
                color = Color(0xFFB0BEC5),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            // Keyed on debugVisible so the lambda captures the current value. Without that key it
            // would keep sending the same negation after the first toggle.
            val onToggle = remember(onToggleDebug, debugVisible) {
                { onToggleDebug(!debugVisible) }
            }
            TextButton(
                onClick = onToggle,
                content = {
                    Text(
                        text = stringResource(
                            if (debugVisible) R.string.debug_log_hide else R.string.debug_log_show,
                        ),
                    )
                },
            )
        }
        if (debugVisible) {
            Spacer(Modifier.height(6.dp))
            // The fixed 280dp height is needed for the same reason as the offer list: it is a lazy
            // list nested inside the scrolling column.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF131A20))
                    .padding(8.dp),
            ) {
                // Every DebugBus entry is shown as one line of text, in list order, and the list
                // scrolls within the card once it outgrows 280dp.
                items(debugLog) { entry ->
                    Text(
                        text = entry,
                        color = Color(0xFF7FE0A0),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
