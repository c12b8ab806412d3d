package com.elnotro.copilot.net

import android.os.Looper
import com.elnotro.copilot.CopilotoApp
import com.elnotro.copilot.bus.DebugBus
import com.elnotro.copilot.data.AppDatabase
import com.elnotro.copilot.data.OfferEntity
import com.elnotro.copilot.model.Offer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The test's own backend on 127.0.0.1: [routes] answer by path, given "METHOD uri body auth"; [hits] keeps those lines. */
class TestBackend {
    val hits = CopyOnWriteArrayList<String>()
    val routes = mutableMapOf<String, (String) -> Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val hit = "${ex.requestMethod} ${ex.requestURI} ${ex.requestBody.readBytes().decodeToString()} ${ex.requestHeaders.getFirst("Authorization")}"
            hits += hit
            val (code, out) = routes[ex.requestURI.path]?.invoke(hit) ?: (404 to "{}")
            ex.sendResponseHeaders(code, out.length.toLong()); ex.responseBody.use { it.write(out.toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)
    fun count(path: String) = hits.count { " $path" in it }
}

/** Waits until every job RemoteSync has launched is done. */
fun CopilotoApp.settle() = runBlocking {
    val f = RemoteSync::class.java.getDeclaredField("scope").apply { isAccessible = true }
    (f.get(remoteSync) as CoroutineScope).coroutineContext.job.children.toList().joinAll()
}

/** Lets the start-up work against the default server end, then sets the server URL as Home does. */
fun CopilotoApp.useBackend(be: TestBackend) {
    shadowOf(Looper.getMainLooper()).idle(); settle()
    settings.serverUrl = be.url
}

fun offer(price: Double) = OfferEntity.from(Offer(System.currentTimeMillis(), "com.example.rides", "t", 3, "BR", "BRL",
    price, null, null, null, null, null, null, pickupAddress = null, dropAddress = null))

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    private val app = RuntimeEnvironment.getApplication() as CopilotoApp
    private val be = TestBackend()
    private val dao = AppDatabase.get(app).offerDao()
    private fun pending() = runBlocking { dao.pendingSync() }

    @Before fun empty() = runBlocking { dao.pruneOlderThan(Long.MAX_VALUE) } // the database outlives each test's app
    @After fun stop() = be.stop()

    @Test
    fun syncInstallsNewRulesLogsVersionAndUploadsPendingOffers() {
        app.useBackend(be)
        val rule = """{"id":"t","version":3,"appPackage":"com.example.rides","fields":{"price":{"regex":"R\\$ ([\\d,]+)"}}}"""
        be.routes["/parsers"] = { 200 to """{"rules":[${if ("since=0 " in it) rule else ""}],"latest":1000}""" }
        be.routes["/version"] = { 200 to """{"versionCode":13,"apkUrl":"http://127.0.0.1/a.apk"}""" }
        be.routes["/events/batch"] = { 200 to "{}" }
        runBlocking { dao.insert(offer(11.5)); dao.insert(offer(22.5)) }

        app.remoteSync.syncAll(); app.settle()
        assertTrue(app.parserEngine.hasRule("com.example.rides"))
        assertEquals(1000L, app.settings.parserSince)
        val log = DebugBus.log.value.joinToString("\n")
        for (s in listOf("SYNC parsers: 1 regra(s) nova(s)", "SYNC nova versao v13 -> http://127.0.0.1/a.apk", "SYNC upload: 2 oferta(s) enviadas"))
            assertTrue(log, s in log)
        val upload = be.hits.single { " /events/batch" in it }
        assertTrue(upload, "\"deviceId\":\"${app.settings.deviceId}\"" in upload && "11.5" in upload && "22.5" in upload)
        assertTrue(pending().isEmpty())

        // "sync now" again: the cursor is sent, nothing new is installed and nothing is left to upload
        app.remoteSync.syncAll(); app.settle()
        assertTrue(be.hits.last { " /parsers" in it }.startsWith("GET /parsers?since=1000 "))
        assertEquals(1, DebugBus.log.value.count { "SYNC parsers" in it })
        assertEquals(1, be.count("/events/batch"))
    }

    @Test
    fun fcmTokenIsRegisteredOnceWhileUnchanged() {
        app.useBackend(be)
        be.routes["/devices/register"] = { 200 to "{}" }
        // two app starts: the first registers the token, the second finds it unchanged and synced
        repeat(2) { app.onCreate(); shadowOf(Looper.getMainLooper()).idle(); app.settle() }
        val token = app.settings.fcmToken!!
        assertTrue(be.hits.single { " /devices/register" in it }.let {
            "\"deviceId\":\"${app.settings.deviceId}\"" in it && "\"fcmToken\":\"$token\"" in it
        })
        assertTrue(app.settings.fcmTokenSynced)
        // a new token is posted again
        app.settings.fcmToken = "t2"; app.remoteSync.registerFcmToken("t2"); app.settle()
        assertEquals(2, be.count("/devices/register"))
    }

    @Test
    fun errorPaths() {
        app.useBackend(be)
        be.routes["/auth/register"] = { 500 to "{}" }
        be.routes["/auth/login"] = { 200 to "{}" }
        be.routes["/events/batch"] = { 500 to "{}" }
        assertEquals(500, (runBlocking { app.remoteSync.register("a@b.c") }.exceptionOrNull() as ApiError).code)
        be.routes["/auth/register"] = { 200 to """{"devCode":null}""" }
        assertNull(runBlocking { app.remoteSync.register("a@b.c") }.getOrThrow()) // no "null" dev code
        assertEquals("resposta sem token", runBlocking { app.remoteSync.login("a@b.c", "1") }.exceptionOrNull()?.message)
        assertNull(app.settings.authToken)

        // a failed upload leaves the row pending, and the next kick retries at once
        runBlocking { dao.insert(offer(5.0)) }
        app.remoteSync.kick(); app.settle()
        assertEquals(1, pending().size)
        assertTrue(DebugBus.log.value.first().endsWith("SYNC upload falhou HTTP 500"))
        be.routes["/events/batch"] = { 200 to "{}" }
        app.remoteSync.kick(); app.settle()
        assertTrue(pending().isEmpty())
        // within 30 s of a successful upload a kick is dropped
        runBlocking { dao.insert(offer(6.0)) }
        app.remoteSync.kick(); app.settle()
        assertEquals(2, be.count("/events/batch"))
        // a 2xx parsers body that is not a JSON object: the version check and upload still run
        be.routes["/parsers"] = { 200 to "[]" }
        app.remoteSync.syncAll(); app.settle()
        assertTrue(pending().isEmpty() && be.count("/version") == 1)

        app.settings.serverUrl = TestBackend().apply { stop() }.url
        assertEquals("sem rede", runBlocking { app.remoteSync.refreshEntitlements() }.exceptionOrNull()?.message)
    }
}
