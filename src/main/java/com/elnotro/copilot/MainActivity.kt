package com.elnotro.copilot

import android.content.ComponentName
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.elnotro.copilot.service.CaptureService
import com.elnotro.copilot.ui.AccountScreen
import com.elnotro.copilot.ui.CardScreen
import com.elnotro.copilot.ui.HomeScreen
import com.elnotro.copilot.ui.OffersScreen
import com.elnotro.copilot.ui.OnboardingScreen
import com.elnotro.copilot.ui.VehicleScreen
import java.time.LocalDate
import java.time.ZoneId

/** Janela principal: o onboarding até ser concluído, depois as cinco abas. */
class MainActivity : ComponentActivity() {

    private var a11yEnabled by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CopilotoApp
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF1E88E5), onPrimary = Color.White)) {
                var onboarding by remember { mutableStateOf(!app.settings.onboardingSeen) }
                if (onboarding) OnboardingScreen(app.settings) { onboarding = false }
                else MainTabs(app, a11yEnabled) { onboarding = true }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // O estado do serviço muda nas configurações do sistema; relido ao voltar para o app.
        val me = ComponentName(this, CaptureService::class.java).flattenToString()
        a11yEnabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?.split(':')?.any { it.equals(me, ignoreCase = true) } == true
    }
}

@Composable
private fun MainTabs(app: CopilotoApp, a11yEnabled: Boolean, onOpenOnboarding: () -> Unit) {
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf(
        R.string.nav_home to Icons.Filled.Home, R.string.nav_offers to Icons.Filled.List,
        R.string.nav_card to Icons.Filled.Star, R.string.nav_vehicle to Icons.Filled.Build,
        R.string.nav_conta to Icons.Filled.Person,
    )
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEachIndexed { i, (label, icon) ->
                NavigationBarItem(selected = tab == i, onClick = { tab = i },
                    icon = { Icon(icon, contentDescription = null) }, label = { Text(stringResource(label)) })
            }
        }
    }) { padding ->
        val snap by app.settings.state.collectAsState()
        val midnight = remember { LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        val today by remember { app.offerRepository.countSince(midnight) }.collectAsState(0)
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> HomeScreen(
                    a11yEnabled = a11yEnabled, auth = snap.auth, todayCount = today,
                    debugVisible = snap.debugVisible, onToggleDebug = app.settings::setDebugVisible,
                    serverUrl = app.settings.serverUrl, onServerUrlChange = { app.settings.serverUrl = it },
                    onSyncNow = app.remoteSync::syncAll, onOpenOnboarding = onOpenOnboarding,
                )
                1 -> OffersScreen(app.offerRepository)
                2 -> CardScreen(app.settings)
                3 -> VehicleScreen(app.settings)
                else -> AccountScreen(app.settings, app.remoteSync)
            }
        }
    }
}
