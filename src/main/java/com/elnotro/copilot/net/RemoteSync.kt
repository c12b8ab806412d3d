/*
 * Talks to the backend over ApiClient on a private IO coroutine scope: background syncing (parser
 * rules, version check, offer upload, push token registration) and suspend calls for login,
 * entitlements and licence activation. syncAll runs parsers, version check and upload in that
 * order inside one coroutine, and kick triggers only the upload. The parser and upload steps each
 * hold an AtomicBoolean so that overlapping triggers return at once instead of running twice.
 * Login writes the bearer into AppSettings before fetching entitlements, so the entitlements
 * request goes out after the new token is stored.
 */
package com.elnotro.copilot.net

import com.elnotro.copilot.BuildConfig
import com.elnotro.copilot.bus.DebugBus
import com.elnotro.copilot.data.AppDatabase
import com.elnotro.copilot.data.OfferEntity
import com.elnotro.copilot.parser.ParserEngine
import com.elnotro.copilot.settings.AppSettings
import java.io.IOException
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Sincroniza com o backend: upload de eventos, pull de parser rules,
 * registo do FCM token e check de versao.
 *
 * Os guards `running` evitam execucoes sobrepostas quando varios gatilhos
 * disparam ao mesmo tempo.
 */
class RemoteSync(
    private val settings: AppSettings,
    private val parserEngine: ParserEngine,
    private val db: AppDatabase,
) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later syncAll, kick
     * and registerFcmToken calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These are property references, not copied values, so each call made through them reads the
     * settings as they are at that moment.
     */
    private val client = ApiClient(settings::serverUrl, settings::authToken)
    private val parsersRunning = AtomicBoolean(false)
    private val uploadRunning = AtomicBoolean(false)
    /**
     * Set only after a successful upload. It starts at 0, so the first kick always passes the
     * throttle.
     */
    @Volatile private var lastUploadAt = 0L

    /** Sincronizacao completa (parsers + versao + upload). */
    fun syncAll() {
        scope.launch {
            syncParsers()
            checkVersion()
            uploadEvents()
        }
    }

    /** Upload acionado por evento (usa mesmo assim o intervalo mínimo anti-flood). */
    fun kick() {
        // Example: the last success was at 100_000 ms and kick comes at 120_000 ms. The gap is
        // 20_000, which is below 30_000, so nothing is launched. A failed upload leaves the
        // timestamp unchanged, so failures do not throttle later kicks.
        if (System.currentTimeMillis() - lastUploadAt < UPLOAD_THROTTLE_MS) return
        scope.launch { uploadEvents() }
    }

    private fun syncParsers() {
        // compareAndSet lets only one caller through. The finally block clears the flag on every
        // early return as well.
        if (!parsersRunning.compareAndSet(false, true)) return
        try {
            val since = settings.parserSince
            val resp = client.get("/parsers?since=$since") ?: return
            if (resp.code !in 200..299) return
            // A body that is not a JSON object ends this step only, so the version check and upload
            // still run.
            val json = runCatching { Json.parseToJsonElement(resp.body).jsonObject }.getOrNull() ?: return
            // If "rules" is missing, the step returns before the cursor update, so parserSince
            // stays unchanged.
            val rules = json["rules"]?.jsonArray ?: return
            var installed = 0
            for (r in rules) {
                // Each rule element is serialized back to JSON text. Only rules that installRule
                // accepts are counted.
                if (parserEngine.installRule(r.toString())) installed++
            }
            // If "latest" is absent or not a number, it falls back to since. Because of the check
            // below, the cursor only ever moves forward.
            val latest = json["latest"]?.jsonPrimitive?.longOrNull ?: since
            if (installed > 0) DebugBus.log("SYNC parsers: $installed regra(s) nova(s)")
            if (latest > since) settings.parserSince = latest
        } finally {
            parsersRunning.set(false)
        }
    }

    /** Apenas regista no log quando o backend anuncia uma versao mais recente. */
    private fun checkVersion() {
        // This step has no running guard. Every failure path returns without logging.
        val resp = client.get("/version") ?: return
        if (resp.code !in 200..299) return
        val json = runCatching { Json.parseToJsonElement(resp.body).jsonObject }.getOrNull() ?: return
        val remote = json["versionCode"]?.jsonPrimitive?.intOrNull ?: return
        if (remote > BuildConfig.VERSION_CODE) {
            val url = json["apkUrl"]?.jsonPrimitive?.contentOrNull
            DebugBus.log("SYNC nova versao v$remote -> $url")
        }
    }

    fun registerFcmToken(token: String) {
        // Skips the request only when this exact token is stored and already flagged as synced. A
        // new token always registers.
        if (token == settings.fcmToken && settings.fcmTokenSynced) return
        scope.launch {
            val body = buildJsonObject {
                put("deviceId", settings.deviceId)
                put("fcmToken", token)
            }.toString()
            val resp = client.post("/devices/register", body) ?: return@launch
            if (resp.code in 200..299) {
                // Only the synced flag is written here.
                settings.fcmTokenSynced = true
                DebugBus.log("FCM token registado no backend")
            }
        }
    }

    private suspend fun uploadEvents() {
        if (!uploadRunning.compareAndSet(false, true)) return
        try {
            // Reads at most 200 pending offers. Example: with 450 pending, uploads of 200, 200 and
            // 50 are needed, and each one takes a separate trigger.
            val batch = db.offerDao().pendingSync(200)
            if (batch.isEmpty()) return
            val offers = batch.map { it.toPayload() }
            val body = buildJsonObject {
                put("deviceId", settings.deviceId)
                put("offers", JsonArray(offers))
            }.toString()
            val resp = client.post("/events/batch", body)
            // A null response and a non-2xx response both leave the batch unmarked, so the same
            // offers are returned as pending next time. Only a non-null failure is logged.
            if (resp != null && resp.code in 200..299) {
                lastUploadAt = System.currentTimeMillis()
                // Only the ids that were sent are marked. Offers stored during the request stay
                // pending.
                db.offerDao().markSynced(batch.map { it.id })
                DebugBus.log("SYNC upload: ${batch.size} oferta(s) enviadas")
            } else if (resp != null) {
                DebugBus.log("SYNC upload falhou HTTP ${resp.code}")
            }
            // rede caiu -> batch fica pendente e e retomado no proximo ciclo
        } finally {
            uploadRunning.set(false)
        }
    }

    /** Converte a oferta no objecto JSON enviado ao backend, sem deviceId. */
    private fun OfferEntity.toPayload() = buildJsonObject {
        put("capturedAt", capturedAt)
        put("platform", platform)
        put("parserId", parserId)
        put("parserVersion", parserVersion)
        put("market", market)
        put("currency", currency)
        // Null fields are left out of the object instead of being sent as JSON null.
        price?.let { put("price", it) }
        valuePerKm?.let { put("valuePerKm", it) }
        totalDistanceKm?.let { put("totalDistanceKm", it) }
        totalTimeMin?.let { put("totalTimeMin", it) }
        put("semaphore", semaphore)
        put("confidence", confidence)
        lat?.let { put("lat", it) }
        lng?.let { put("lng", it) }
        rawOcr?.let { put("rawOcr", it) }
    }

    // ── Identidade / planos ─────────────────────────────────────────────

    /** Pede um código de acesso para o identificador. Devolve o devCode, se o backend o enviar. */
    suspend fun register(identifier: String): Result<String?> = withContext(Dispatchers.IO) {
        // Uses the same normalization as login, so both calls send the same identifier. Example: "
        // User1 " becomes "user1".
        val id = identifier.trim().lowercase()
        val body = buildJsonObject { put("identifier", id) }.toString()
        val resp = client.post("/auth/register", body) ?: return@withContext Result.failure(IOException("sem rede"))
        if (resp.code !in 200..299) return@withContext Result.failure(ApiError(resp.code))
        // A body that cannot be parsed, or has no devCode, still gives success(null). Only a
        // missing response or a non-2xx code is a failure.
        val devCode = runCatching {
            Json.parseToJsonElement(resp.body).jsonObject["devCode"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        Result.success(devCode)
    }

    /** Valida o código e guarda o bearer. Depois sincroniza os entitlements. */
    suspend fun login(identifier: String, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        val id = identifier.trim().lowercase()
        val body = buildJsonObject {
            put("identifier", id)
            put("code", code.trim())
        }.toString()
        val resp = client.post("/auth/login", body) ?: return@withContext Result.failure(IOException("sem rede"))
        if (resp.code !in 200..299) return@withContext Result.failure(ApiError(resp.code))
        val token = runCatching {
            Json.parseToJsonElement(resp.body).jsonObject["token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: return@withContext Result.failure(IOException("resposta sem token"))
        // The token is stored before refreshEntitlements so that request is made after the new
        // bearer is saved. The refresh result is ignored, so login reports success even when the
        // entitlements fetch fails.
        settings.setAuth(id, token)
        refreshEntitlements()
        DebugBus.log("SYNC login $id")
        Result.success(Unit)
    }

    /** Puxa a foto dos entitlements (expiresAt ISO -> epoch ms). */
    suspend fun refreshEntitlements(): Result<Unit> = withContext(Dispatchers.IO) {
        val resp = client.get("/entitlements") ?: return@withContext Result.failure(IOException("sem rede"))
        if (resp.code !in 200..299) return@withContext Result.failure(ApiError(resp.code))
        val json = runCatching { Json.parseToJsonElement(resp.body).jsonObject }.getOrNull()
            ?: return@withContext Result.failure(IOException("resposta inválida"))
        // If expiresAt is missing or not valid ISO-8601, it becomes null rather than failing the
        // call.
        val expiresAt = json["expiresAt"]?.jsonPrimitive?.contentOrNull
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // A missing or non-boolean "premium" counts as false.
        val premium = json["premium"]?.jsonPrimitive?.booleanOrNull == true
        val plan = json["plan"]?.jsonPrimitive?.contentOrNull
        settings.setEntitlements(premium, plan, expiresAt)
        Result.success(Unit)
    }

    /** Activa um código de licença manual. */
    suspend fun activateLicense(code: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Requires an identifier that an earlier login stored in settings. Without one, no request
        // is sent.
        val id = settings.state.value.auth.identifier
            ?: return@withContext Result.failure(IOException("sem login"))
        val body = buildJsonObject {
            // Example: " ab12 " is sent as "AB12".
            put("code", code.trim().uppercase())
            put("identifier", id)
        }.toString()
        val resp = client.post("/license/activate", body) ?: return@withContext Result.failure(IOException("sem rede"))
        if (resp.code !in 200..299) return@withContext Result.failure(ApiError(resp.code))
        // As in login, a failed refresh does not change the success returned for the activation.
        refreshEntitlements()
        Result.success(Unit)
    }

    /**
     * Only local settings are cleared. No backend call is made.
     */
    fun logout() = settings.logout()

    companion object {
        // The minimum gap, in milliseconds, between the last successful upload and a kick that
        // launches another one.
        private const val UPLOAD_THROTTLE_MS = 30_000L
    }
}
