/*
 * Shows the account and licence screen, driven by the snapshot stream in settings.state, and sends
 * every account action through RemoteSync. When snap.auth.loggedIn is false, the user sends a code
 * with register(identifier) and then signs in with login(identifier, code). When it is true, the
 * screen shows the account details and offers licence activation, entitlement refresh and logout.
 * Each remote action runs in a coroutine that sets busy for its duration and writes errors into
 * one shared message line at the bottom. The screen never switches branches by itself; it only
 * re-reads loggedIn when settings.state emits.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.elnotro.copilot.R
import com.elnotro.copilot.net.RemoteSync
import com.elnotro.copilot.settings.AppSettings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Compte & licence : connexion par code à usage unique, état premium, activation de licence,
 * déconnexion.
 */
@Composable
fun AccountScreen(settings: AppSettings, sync: RemoteSync) {
    // Each emission of settings.state recomposes the screen, so every account field below follows
    // the latest snapshot.
    val snap by settings.state.collectAsState()
    // Coroutines started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept for ctx.getString inside the activation coroutine, because stringResource can only be
    // called during composition.
    val ctx = LocalContext.current

    // Form state lives in remember, not rememberSaveable, so typed values are lost when the
    // activity is recreated.
    var identifier by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set from the success value of register; when it is non-null, a hint below the send button
    // shows it.
    var devCode by remember { mutableStateOf<String?>(null) }
    var licenseCode by remember { mutableStateOf("") }
    // Disables every field and button while a call is in flight, which blocks double submissions.
    var busy by remember { mutableStateOf(false) }
    // One slot shared by all actions; each action clears it before starting, so only the latest
    // result shows.
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(stringResource(R.string.account_title), style = MaterialTheme.typography.titleMedium, color = Color.White)
        Spacer(Modifier.height(12.dp))

        if (!snap.auth.loggedIn) {
            // ── Connexion : identifiant puis code à usage unique.
            OutlinedTextField(
                value = identifier, onValueChange = { identifier = it },
                label = { Text(stringResource(R.string.account_identifier)) },
                singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    scope.launch {
                        busy = true; message = null
                        val r = sync.register(identifier)
                        // A null success value also clears the message, and a non-null one appears
                        // both here and in the blue hint.
                        r.onSuccess { dev -> devCode = dev; message = if (dev != null) "dev: $dev" else null }
                        r.onFailure { message = it.message }
                        // Reset only after both handlers have run, so the controls stay disabled
                        // for the whole call.
                        busy = false
                    }
                },
                enabled = !busy && identifier.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.btn_send_code)) }

            // Stays visible until a later register call replaces or clears it.
            devCode?.let {
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.dev_code_hint, it),
                    style = MaterialTheme.typography.bodySmall, color = Color(0xFF64B5F6))
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                label = { Text(stringResource(R.string.account_code)) },
                singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    scope.launch {
                        busy = true; message = null
                        // Sends whatever identifier is in the field now, even if it was edited
                        // after the code was sent; this button checks only that the code is not
                        // blank.
                        val r = sync.login(identifier, code)
                        // Success writes nothing here; the signed-in view appears only once
                        // settings.state reports loggedIn.
                        r.onFailure { message = it.message }
                        busy = false
                    }
                },
                enabled = !busy && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.btn_login)) }
        } else {
            // ── Connecté : état du compte + premium.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFF131A20)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A null identifier shows as an empty line rather than hiding the row.
                    Text(snap.auth.identifier ?: "", color = Color.White)
                    snap.auth.plan?.let {
                        Text(stringResource(R.string.account_plan, it),
                            style = MaterialTheme.typography.bodySmall, color = Color(0xFF90A4AE))
                    }
                    // Epoch milliseconds are formatted with a fixed day/month/year pattern in the
                    // device time zone, so for example 86400000 becomes 02/01/1970 in UTC.
                    snap.auth.expiresAtMs?.let { ms ->
                        val d = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ms))
                        Text(stringResource(R.string.account_expires, d),
                            style = MaterialTheme.typography.bodySmall, color = Color(0xFF90A4AE))
                    }
                }
                // The same premium flag picks both the label and its colour (green or grey).
                Text(
                    text = stringResource(if (snap.auth.premium) R.string.account_premium else R.string.account_free),
                    style = MaterialTheme.typography.titleSmall,
                    color = if (snap.auth.premium) Color(0xFF2ECC71) else Color(0xFF90A4AE),
                )
            }

            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = licenseCode, onValueChange = { licenseCode = it },
                label = { Text(stringResource(R.string.license_code)) },
                placeholder = { Text(stringResource(R.string.license_code)) },
                singleLine = true, enabled = !busy, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = {
                    scope.launch {
                        busy = true; message = null
                        // onSuccess returns the same Result, which lets onFailure be chained; the
                        // success text uses the same red style as errors.
                        sync.activateLicense(licenseCode)
                            .onSuccess { message = ctx.getString(R.string.license_activated) }
                            .onFailure { message = it.message }
                        busy = false
                    }
                },
                enabled = !busy && licenseCode.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.btn_activate_license)) }

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Refresh sets busy but neither clears message nor reads the call's result.
                OutlinedButton(
                    onClick = { scope.launch { busy = true; sync.refreshEntitlements(); busy = false } },
                    enabled = !busy,
                ) { Text(stringResource(R.string.btn_refresh)) }
                // Logout is called directly, outside any coroutine and without setting busy; the
                // identifier and code fields keep their values.
                OutlinedButton(onClick = { sync.logout() }, enabled = !busy) {
                    Text(stringResource(R.string.btn_logout))
                }
            }
        }

        // Errors, the dev code and the activation notice all appear here in the same red style.
        message?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFFE57373))
        }
    }
}
