/*
 * AppSettings keeps all app preferences in one private SharedPreferences file and publishes card,
 * vehicle, market, debug and auth values as one immutable SettingsSnapshot through a StateFlow.
 * Every card, vehicle, market and debug setter goes through the private edit helper, which writes
 * the key and then rebuilds the whole snapshot with loadSnapshot, so observers get one consistent
 * value per change. setAuth, setEntitlements and logout write directly and then reload the same
 * way. Onboarding, server URL, parser cutoff and token properties read and write prefs directly
 * and are not part of the snapshot, so changing them emits nothing. firstRunAt and deviceId are
 * generated on first access and persisted.
 */
package com.elnotro.copilot.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.elnotro.copilot.model.CardBackground
import com.elnotro.copilot.model.CardConfig
import com.elnotro.copilot.model.CardType
import com.elnotro.copilot.model.FuelType
import com.elnotro.copilot.model.MarketProfile
import com.elnotro.copilot.model.MetricKey
import com.elnotro.copilot.model.SemScheme
import com.elnotro.copilot.model.VehicleProfile
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Store de preferências. Um StateFlow emite um [SettingsSnapshot] imutável e
 * consistente a cada mudança.
 */
class AppSettings(context: Context) {

    /**
     * Each setter and loadSnapshot must use exactly the same key string, or a written value is
     * never read back and its default keeps appearing.
     */
    private val prefs = context.getSharedPreferences("elnotro_settings", Context.MODE_PRIVATE)

    /** Primeiro uso — gravado na primeira chamada (fixo dali em diante). Ancora o trial de 7 dias. */
    val firstRunAt: Long by lazy {
        // A stored 0 counts as "never set", so the first access records the current time and later
        // accesses return that saved value.
        val stored = prefs.getLong("first_run_at", 0L)
        if (stored > 0L) stored else System.currentTimeMillis().also { prefs.edit { putLong("first_run_at", it) } }
    }

    /**
     * This property must stay below firstRunAt, because loadSnapshot reads firstRunAt and a lazy
     * delegate declared further down would not exist yet while this initializer runs.
     */
    private val _state = MutableStateFlow(loadSnapshot())
    val state: StateFlow<SettingsSnapshot> = _state

    // --- card ---
    fun setMetricVisible(key: String, visible: Boolean) =
        edit { putBoolean("card_show_$key", visible) }

    /** Move a métrica [key] uma posição acima/abaixo na lista global de ordem. */
    fun moveMetric(key: String, up: Boolean) {
        // Works on the snapshot order, which is already filtered and defaulted, so the first move
        // also persists the default order.
        val list = _state.value.card.metricsOrder.toMutableList()
        val i = list.indexOf(key)
        if (i < 0) return
        val j = if (up) i - 1 else i + 1
        // Moving the first item up (j = -1) or the last item down leaves the order unchanged and
        // writes nothing; an unknown key is ignored the same way.
        if (j !in list.indices) return
        // Swap idiom: list[j] is read first, list[j] then takes list[i], and list[i] gets the old
        // list[j]; for example, moving "b" up in [a, b, c] gives [b, a, c].
        list[i] = list[j].also { list[j] = list[i] }
        edit { putString("card_metrics_order", list.joinToString(",")) }
    }

    fun setCardType(v: CardType) = edit { putString("card_type", v.name) }

    fun setColorScheme(v: SemScheme) = edit { putString("card_scheme", v.name) }

    fun setCardBackground(v: CardBackground) = edit { putString("card_bg", v.name) }

    /**
     * Only the setters clamp values, so a call with 30 stores 24; loadSnapshot does not clamp what
     * it reads.
     */
    fun setFontSize(v: Int) = edit { putInt("card_font", v.coerceIn(10, 24)) }

    /**
     * Opacity is kept between 0.4 and 1, so the card is never fully transparent.
     */
    fun setOpacity(v: Float) = edit { putFloat("card_opacity", v.coerceIn(0.4f, 1f)) }

    /**
     * Duration is kept between 2 and 60 seconds, in milliseconds.
     */
    fun setDurationMs(v: Long) = edit { putLong("card_duration", v.coerceIn(2_000L, 60_000L)) }

    fun setScreenshotEnabled(v: Boolean) = edit { putBoolean("card_screenshot", v) }

    fun setNotifyText(v: Boolean) = edit { putBoolean("card_notify_text", v) }

    fun setNotifyVoice(v: Boolean) = edit { putBoolean("card_notify_voice", v) }

    // --- veículo ---
    fun setFuelType(v: FuelType) = edit { putString("veh_fuel", v.name) }
    /**
     * Vehicle numbers are stored as Float, so a Double comes back with float precision; 5.8 reads
     * back as about 5.8000001907.
     */
    fun setKmPerUnit(v: Double) = edit { putFloat("veh_km_per_unit", v.toFloat()) }
    fun setFuelPrice(v: Double) = edit { putFloat("veh_fuel_price", v.toFloat()) }
    fun setMonthlyKm(v: Double) = edit { putFloat("veh_monthly_km", v.toFloat()) }
    fun setMonthlyFixed(v: Double) = edit { putFloat("veh_monthly_fixed", v.toFloat()) }
    fun setUseComputedCost(v: Boolean) = edit { putBoolean("veh_use_computed", v) }
    fun setManualCostPerKm(v: Double) = edit { putFloat("veh_manual_cost", v.toFloat()) }

    // --- mercado ---
    fun setMarketOverride(v: String) = edit { putString("market_override", v) }

    /** Sobrescreve só o custo/km de um mercado (os defaults de semáforo seguem do MarketProfile). */
    fun setCostPerKm(market: String, v: Double) = edit { putFloat("cost_km_$market", v.toFloat()) }

    /** Sobrescreve os limiares por km de um mercado. */
    fun setSemaphoreKm(market: String, good: Double, bad: Double) = edit {
        // Both thresholds go into one editor, so the pair is applied together and produces a
        // single snapshot.
        putFloat("good_km_$market", good.toFloat()); putFloat("bad_km_$market", bad.toFloat())
    }

    /** Sobrescreve os limiares por hora de um mercado. */
    fun setSemaphoreHour(market: String, good: Double, bad: Double) = edit {
        putFloat("good_hr_$market", good.toFloat()); putFloat("bad_hr_$market", bad.toFloat())
    }

    // --- diagnóstico ---
    fun setDebugVisible(v: Boolean) = edit { putBoolean("debug_visible", v) }

    // --- onboarding ---
    var onboardingSeen: Boolean
        get() = prefs.getBoolean("onboarding_seen", false)
        set(v) = prefs.edit { putBoolean("onboarding_seen", v) }

    /** Ajustes de autostart do fabricante já foram abertos uma vez por instalação? */
    var oemAutostartDone: Boolean
        get() = prefs.getBoolean("oem_autostart_done", false)
        set(v) = prefs.edit { putBoolean("oem_autostart_done", v) }

    // --- servidor ---
    /**
     * URL do servidor, sem espaços nem "/" final. Vazio ou não configurado cai em [DEFAULT_SERVER_URL].
     */
    var serverUrl: String
        get() = (prefs.getString("server_url", null)
            ?.trim()?.removeSuffix("/")?.takeIf { it.isNotEmpty() }) ?: DEFAULT_SERVER_URL
        set(v) = prefs.edit { putString("server_url", v.trim()) }

    /** Marca de corte do parser (default 0). */
    var parserSince: Long
        get() = prefs.getLong("parser_since", 0L)
        set(v) = prefs.edit { putLong("parser_since", v) }

    /** Licença ativa? Lê do snapshot observado. */
    fun licensedActive(): Boolean = _state.value.auth.active

    /** Token FCM mais recente do dispositivo. Trocar de token desmarca a sincronização. */
    var fcmToken: String?
        get() = prefs.getString("fcm_token", null)
        set(v) = prefs.edit { putString("fcm_token", v); putBoolean("fcm_token_synced", v != null && v == fcmToken && fcmTokenSynced) }

    /** True quando o token FCM atual já é conhecido pelo servidor. */
    var fcmTokenSynced: Boolean
        get() = prefs.getBoolean("fcm_token_synced", false)
        set(v) = prefs.edit { putBoolean("fcm_token_synced", v) }

    /** Token de sessão. null = não logado. */
    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(v) = prefs.edit { putString("auth_token", v) }

    /** Guarda credenciais de sessão após login/cadastro bem-sucedido. */
    fun setAuth(identifier: String, token: String) {
        // Writes directly instead of through edit, then reloads by hand so the snapshot's
        // identifier updates at once.
        prefs.edit { putString("auth_identifier", identifier).putString("auth_token", token) }
        _state.value = loadSnapshot()
    }

    /** Grava o resultado de entitlements. expiresAtMs null = sem vencimento conhecido. */
    fun setEntitlements(premium: Boolean, plan: String?, expiresAtMs: Long?) {
        // A null expiry is stored as 0, which loadSnapshot maps back to null; a null plan passed
        // to putString removes the key.
        prefs.edit { putBoolean("ent_premium", premium).putString("ent_plan", plan).putLong("ent_expires", expiresAtMs ?: 0L) }
        _state.value = loadSnapshot()
    }

    /** Desloga (limpa credenciais e entitlement cacheado). */
    fun logout() {
        // Only identity and entitlement keys are removed; firstRunAt, deviceId and the FCM keys
        // stay, so the trial is not reset by logging out.
        prefs.edit { remove("auth_identifier").remove("auth_token").remove("ent_premium").remove("ent_plan").remove("ent_expires") }
        _state.value = loadSnapshot()
    }

    /**
     * The androidx edit extension applies the change, and that change is visible in memory right
     * away, so the loadSnapshot call that follows already sees the new value.
     */
    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) {
        prefs.edit { block() }
        _state.value = loadSnapshot()
    }

    /**
     * Any key that is absent falls back to the default given here, so a fresh install yields a
     * complete snapshot.
     */
    private fun loadSnapshot(): SettingsSnapshot {
        // Names that are not in MetricKey.ALL are dropped; if none remain or the key is missing,
        // DEFAULT_ORDER is used, so "a,x" with only "a" known gives [a].
        val order = prefs.getString("card_metrics_order", null)
            ?.split(",")?.filter { it in MetricKey.ALL }?.takeIf { it.isNotEmpty() }
            ?: MetricKey.DEFAULT_ORDER

        // Visibility keys follow "card_show_" plus the metric key, matching setMetricVisible, so
        // the key passed there must be spelled exactly as here.
        val card = CardConfig(
            showValorKm = prefs.getBoolean("card_show_valorKm", true),
            showValorHr = prefs.getBoolean("card_show_valorHr", true),
            showValorMin = prefs.getBoolean("card_show_valorMin", false),
            showNotaPax = prefs.getBoolean("card_show_notaPax", true),
            showProfit = prefs.getBoolean("card_show_profit", false),
            showProfitPct = prefs.getBoolean("card_show_profitPct", false),
            showProfitPerHr = prefs.getBoolean("card_show_profitPerHr", false),
            metricsOrder = order,
            cardType = prefs.enumPref("card_type", CardType.CENTER),
            colorScheme = prefs.enumPref("card_scheme", SemScheme.NORMAL),
            cardBackground = prefs.enumPref("card_bg", CardBackground.SEMAPHORE),
            fontSize = prefs.getInt("card_font", 15),
            opacity = prefs.getFloat("card_opacity", 0.95f),
            durationMs = prefs.getLong("card_duration", 8000L),
            screenshotEnabled = prefs.getBoolean("card_screenshot", false),
            notifyTextEnabled = prefs.getBoolean("card_notify_text", false),
            notifyVoiceEnabled = prefs.getBoolean("card_notify_voice", false),
        )

        // When useComputedCost is true the other fields feed a computed cost; otherwise
        // manualCostPerKm applies, but both sets are always loaded.
        val vehicle = VehicleProfile(
            fuelType = prefs.enumPref("veh_fuel", FuelType.GASOLINA),
            kmPerUnit = prefs.getFloat("veh_km_per_unit", 12f).toDouble(),
            fuelPrice = prefs.getFloat("veh_fuel_price", 5.80f).toDouble(),
            monthlyKm = prefs.getFloat("veh_monthly_km", 4_000f).toDouble(),
            monthlyFixed = prefs.getFloat("veh_monthly_fixed", 900f).toDouble(),
            useComputedCost = prefs.getBoolean("veh_use_computed", true),
            manualCostPerKm = prefs.getFloat("veh_manual_cost", 0.60f).toDouble(),
        )

        // Builds one profile per entry in MarketProfile.DEFAULTS, with overrides keyed by market
        // code; a stored code that is not among the defaults is never read.
        val markets = MarketProfile.DEFAULTS.mapValues { (code, default) ->
            default.copy(
                // NaN marca "não gravado": mantém o custo/km do default sem passar por Float
                costPerKm = prefs.getFloat("cost_km_$code", Float.NaN).takeUnless { it.isNaN() }?.toDouble()
                    ?: default.costPerKm,
                goodValueKm = prefs.getFloat("good_km_$code", default.goodValueKm.toFloat()).toDouble(),
                badValueKm = prefs.getFloat("bad_km_$code", default.badValueKm.toFloat()).toDouble(),
                goodValueHour = prefs.getFloat("good_hr_$code", default.goodValueHour.toFloat()).toDouble(),
                badValueHour = prefs.getFloat("bad_hr_$code", default.badValueHour.toFloat()).toDouble(),
            )
        }
        // marketOverride falls back to "PT" both when the key is missing and when the stored value
        // is null.
        return SettingsSnapshot(
            card = card,
            vehicle = vehicle,
            marketProfiles = markets,
            marketOverride = prefs.getString("market_override", "PT") ?: "PT",
            debugVisible = prefs.getBoolean("debug_visible", true),
            auth = AuthInfo(
                identifier = prefs.getString("auth_identifier", null),
                premium = prefs.getBoolean("ent_premium", false),
                plan = prefs.getString("ent_plan", null),
                expiresAtMs = prefs.getLong("ent_expires", 0L).takeIf { it > 0L },
                trialEndsAtMs = firstRunAt + TRIAL_MS,
            ),
        )
    }

    /** Id anônimo deste dispositivo (gera e persiste no 1º uso). */
    val deviceId: String by lazy {
        // Generates a random UUID only when none is stored; later calls reuse the saved id.
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit { putString("device_id", it) }
        }
    }

    /**
     * enumValueOf throws on an unknown name, so a stored value that is renamed or corrupt quietly
     * falls back to the default instead of crashing snapshot loading.
     */
    private inline fun <reified T : Enum<T>> SharedPreferences.enumPref(key: String, default: T): T {
        val name = getString(key, null) ?: return default
        return runCatching { enumValueOf<T>(name) }.getOrDefault(default)
    }

    /**
     * TRIAL_MS is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, added to firstRunAt to give
     * trialEndsAtMs.
     */
    companion object {
        /** Servidor padrão. Override em runtime via `setServerUrl`. */
        const val DEFAULT_SERVER_URL = "https://api.service.example"
        /** Trial começa no primeiro uso: 7 dias. */
        const val TRIAL_MS = 7L * 24 * 60 * 60 * 1000
    }
}
