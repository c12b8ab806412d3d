package com.elnotro.copilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elnotro.copilot.R
import com.elnotro.copilot.data.OfferRepository

/** Histórico das ofertas gravadas, a mais recente primeiro. */
@Composable
fun OffersScreen(repository: OfferRepository) {
    val offers by repository.history.collectAsState(emptyList())
    Column(Modifier.padding(20.dp)) {
        Text(stringResource(R.string.offers_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        if (offers.isEmpty()) {
            Text(stringResource(R.string.offers_empty), color = Color(0xFF78909C))
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(offers) { OfferRow(it) }
            }
        }
    }
}
