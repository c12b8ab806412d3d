/*
 * Renders a scrollable form for the vehicle profile and per-market thresholds, reading one
 * snapshot from AppSettings' state and writing each edit straight back through its setters. The
 * market is resolved on every recomposition, and the thresholds section reads and writes only that
 * market's profile. Numeric inputs go through NumberField, which keeps its own text and commits
 * only values that parse. When a committed value comes back changed in the snapshot, that field's
 * text is rebuilt from it.
 */
package com.elnotro.copilot.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.elnotro.copilot.R
import com.elnotro.copilot.model.FuelType
import com.elnotro.copilot.settings.AppSettings

@Composable
fun VehicleScreen(settings: AppSettings) {
    // collectAsState recomposes the screen on each new snapshot, so every chip, switch and field
    // below reflects the stored settings rather than local UI state.
    val snap by settings.state.collectAsState()
    val veh = snap.vehicle
    // "AUTO" is not resolved here: it falls back to "PT", so with AUTO selected the currency and
    // threshold fields show and edit the PT profile.
    val market = if (snap.marketOverride != "AUTO") snap.marketOverride else "PT"
    val profile = snap.profileFor(market)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text(stringResource(R.string.vehicle_profile), color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))

        // Fuel type chooser
        Text(stringResource(R.string.fuel_type), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One chip per FuelType entry; since selection compares with the stored fuelType, at
            // most one chip is marked selected.
            FuelType.entries.forEach { ft ->
                FilterChip(
                    selected = veh.fuelType == ft,
                    onClick = { settings.setFuelType(ft) },
                    label = { Text(ft.label) }
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Each lambda receives the parsed Double from NumberField, so every keystroke that forms a
        // valid number is saved at once.
        NumberField(stringResource(R.string.km_per_unit), veh.kmPerUnit) { settings.setKmPerUnit(it) }
        NumberField(stringResource(R.string.fuel_price), veh.fuelPrice) { settings.setFuelPrice(it) }
        NumberField(stringResource(R.string.monthly_km), veh.monthlyKm) { settings.setMonthlyKm(it) }
        NumberField(stringResource(R.string.monthly_fixed), veh.monthlyFixed) { settings.setMonthlyFixed(it) }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.computed_cost), color = Color.White)
                // The cost is labelled with the resolved market's currency, so with AUTO it shows
                // PT's currency.
                Text("${fmtNum(veh.computedCostPerKm())} ${profile.currency}/km",
                    color = Color(0xFF2ECC71), style = MaterialTheme.typography.titleMedium)
            }
            Text(stringResource(R.string.use_computed), color = Color(0xFF90A4AE), style = MaterialTheme.typography.bodySmall)
            Switch(checked = veh.useComputedCost, onCheckedChange = { settings.setUseComputedCost(it) })
        }
        // The manual cost field is only shown while the switch is off, i.e. when the computed cost
        // is not in use.
        if (!veh.useComputedCost) {
            NumberField(stringResource(R.string.manual_cost), veh.manualCostPerKm) { settings.setManualCostPerKm(it) }
        }

        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.market_label), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Chip selection compares with the raw override, so AUTO stays highlighted even though
            // the thresholds use PT.
            listOf("AUTO", "BR", "PT", "AO").forEach { m ->
                FilterChip(
                    selected = snap.marketOverride == m,
                    onClick = { settings.setMarketOverride(m) },
                    label = { Text(if (m == "AUTO") stringResource(R.string.market_auto) else m) }
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.thresholds_title), color = Color(0xFFB0BEC5), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text("$market \u2014 ${profile.currency}", color = Color(0xFF78909C), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // Writes go to the resolved market key, never to "AUTO" itself.
        NumberField(stringResource(R.string.cost_km_market), profile.costPerKm) { settings.setCostPerKm(market, it) }
        // The setter takes both bounds, so the one not being edited is passed through from the
        // snapshot: typing 3 here with bad at 1 saves (3, 1).
        NumberField(stringResource(R.string.good_km), profile.goodValueKm) {
            settings.setSemaphoreKm(market, it, profile.badValueKm)
        }
        NumberField(stringResource(R.string.bad_km), profile.badValueKm) {
            settings.setSemaphoreKm(market, profile.goodValueKm, it)
        }
        NumberField(stringResource(R.string.good_hr), profile.goodValueHour) {
            settings.setSemaphoreHour(market, it, profile.badValueHour)
        }
        NumberField(stringResource(R.string.bad_hr), profile.badValueHour) {
            settings.setSemaphoreHour(market, profile.goodValueHour, it)
        }
        Spacer(Modifier.height(32.dp))
    }
}

@Composable
private fun NumberField(label: String, value: Double, onCommit: (Double) -> Unit) {
    // The text is rebuilt from value whenever value changes, whole numbers without a decimal part:
    // 12.0 shows as "12", while 0.15 stays "0.15". Values come back from Float prefs, so the
    // others print at Float precision: a saved 5.8 shows as "5.8".
    var text by remember(value) { mutableStateOf(if (value == value.toLong().toDouble()) value.toLong().toString() else value.toFloat().toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            it.replace(",", ".").toDoubleOrNull()?.let(onCommit)
        },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}
