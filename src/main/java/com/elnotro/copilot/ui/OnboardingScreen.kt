package com.elnotro.copilot.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.elnotro.copilot.R
import com.elnotro.copilot.settings.AppSettings

/** Passos de configuração do primeiro uso; [onDone] fecha o onboarding. */
@Composable
fun OnboardingScreen(settings: AppSettings, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val appUri = Uri.parse("package:" + ctx.packageName)
    val appDetails = { ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)) }
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text(stringResource(R.string.ob_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.ob_subtitle), color = Color(0xFF90A4AE))
        Spacer(Modifier.height(16.dp))
        Step(R.string.ob_step_a11y, R.string.ob_step_a11y_desc, R.string.ob_btn_open) {
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        Step(R.string.ob_step_notif, R.string.ob_step_notif_desc, R.string.ob_btn_allow) {
            // Só a partir do Android 13 a notificação pede permissão em tempo de execução.
            if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        Step(R.string.ob_step_battery, R.string.ob_step_battery_desc, R.string.ob_btn_allow) {
            ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, appUri))
        }
        Step(R.string.ob_step_autostart, R.string.ob_step_autostart_desc, R.string.ob_btn_open) {
            appDetails()
            settings.oemAutostartDone = true
        }
        Text(stringResource(R.string.ob_restricted_short), color = Color(0xFF64B5F6),
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable(onClick = appDetails).padding(4.dp))
        Spacer(Modifier.height(16.dp))
        Button(onClick = { settings.onboardingSeen = true; onDone() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.ob_btn_done))
        }
    }
}

@Composable
private fun Step(title: Int, desc: Int, action: Int, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), color = Color.White, style = MaterialTheme.typography.titleSmall)
            Text(stringResource(desc), color = Color(0xFF90A4AE), style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(onClick = onClick) { Text(stringResource(action)) }
    }
}
