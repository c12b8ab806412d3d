package com.elnotro.copilot

import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.elnotro.copilot.data.AppDatabase
import com.elnotro.copilot.model.CardBackground
import com.elnotro.copilot.model.Offer
import com.elnotro.copilot.service.CaptureService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as CopilotoApp

    private fun start(onboardingSeen: Boolean = true): Pair<MainActivity, ComposeTree> {
        app.settings.onboardingSeen = onboardingSeen
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to ComposeTree(activity).also { it.frames() }
    }

    @Test
    fun onboardingShowsUntilDoneThenNeverAgain() {
        val (activity, ui) = start(onboardingSeen = false)
        assertTrue(ui.has("Bem-vindo ao Copiloto"))
        ui.click("Abrir", nth = 1) // the maker's autostart step
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(app.settings.oemAutostartDone)
        ui.click("Concluir")
        assertTrue(app.settings.onboardingSeen)
        assertTrue(ui.has("Serviço desligado"))
        val (_, again) = start(onboardingSeen = app.settings.onboardingSeen)
        assertFalse(again.has("Bem-vindo ao Copiloto"))
        again.click("Rever permissões")
        assertTrue(again.has("Bem-vindo ao Copiloto"))
    }

    @Test
    fun homeShowsTheServiceAndSavesDebugToggleAndServerUrl() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, CaptureService::class.java).flattenToString())
        val (_, ui) = start()
        assertTrue(ui.has("Serviço ligado"))
        assertTrue(ui.has("Teste grátis: 7 dia(s)") || ui.has("Teste grátis: 6 dia(s)"))
        ui.click("Ocultar")
        assertFalse(app.settings.state.value.debugVisible)
        assertTrue(ui.has("Mostrar"))
        ui.type("api.service.example", "http://127.0.0.1:9/")
        assertEquals("http://127.0.0.1:9", app.settings.serverUrl)
    }

    @Test
    fun cardSettingChangesThePreview() {
        val (_, ui) = start()
        ui.click("Cartão")
        assertFalse(ui.has("€/min"))
        // the third metric switch is valorMin's, in the default order
        val switches = ui.nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }
        switches[2].config[SemanticsActions.OnClick].action!!.invoke(); ui.frames()
        assertTrue(app.settings.state.value.card.showValorMin)
        assertTrue(ui.has("€/min"))
        ui.click("Escuro")
        assertEquals(CardBackground.DARK, app.settings.state.value.card.cardBackground)
    }

    @Test
    fun vehicleFieldIsSaved() {
        val (_, ui) = start()
        ui.click("Veículo")
        assertTrue(ui.has("5.8")) // the Float-stored default, as saved
        ui.type("Preço do combustível", "6,5")
        assertEquals(6.5, app.settings.state.value.vehicle.fuelPrice, 1e-9)
        ui.click("BR")
        assertEquals("BR", app.settings.state.value.marketOverride)
    }

    @Test
    fun offersTabListsStoredOffers() {
        runBlocking { AppDatabase.get(app).offerDao().pruneOlderThan(Long.MAX_VALUE) } // the database outlives each test's app
        val (_, ui) = start()
        ui.click("Ofertas")
        assertTrue(ui.has("Nenhuma oferta ainda"))
        app.offerRepository.insert(Offer(System.currentTimeMillis(), "ee.mtakso.driver", "p", 1, "PT", "EUR", 9.5,
            1.0, 3.0, 5.0, 12.0, 4.9, null, pickupAddress = "Rua A", dropAddress = "Rua B"))
        ui.waitFor("the stored offer") { ui.has("Bolt  ·  9.50 €") }
        assertTrue(ui.has("Rua A → Rua B"))
        ui.click("Início")
        assertTrue(ui.has("Hoje: 1"))
    }
}
