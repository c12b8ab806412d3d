/*
 * Builds the app's shared services once at process start, in dependency order. Settings come first
 * because RemoteSync and Firebase read them. Bundled parser rules are loaded before RemoteSync
 * receives the parser. One database instance feeds both the repository and RemoteSync. The four
 * lateinit fields may only be touched after onCreate has run. Firebase setup runs last because its
 * token callback uses settings and remoteSync.
 */
package com.elnotro.copilot

import android.app.Application
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.elnotro.copilot.bus.DebugBus
import com.elnotro.copilot.data.AppDatabase
import com.elnotro.copilot.data.OfferRepository
import com.elnotro.copilot.net.RemoteSync
import com.elnotro.copilot.parser.ParserEngine
import com.elnotro.copilot.settings.AppSettings

/**
 * Clase Application: inicializa ajustes, parser, Database, RemoteSync y registra token FCM.
 */
class CopilotoApp : Application() {

    lateinit var settings: AppSettings
    lateinit var parserEngine: ParserEngine
    lateinit var offerRepository: OfferRepository
    lateinit var remoteSync: RemoteSync

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        parserEngine = ParserEngine(this)
        parserEngine.loadBundledRules()

        val db = AppDatabase.get(this)
        offerRepository = OfferRepository(db)
        offerRepository.prune()

        remoteSync = RemoteSync(settings, parserEngine, db)
        remoteSync.syncAll()

        // Firebase: crashlytics custom key + anon auth + registrar token FCM
        initFirebase()
    }

    private fun initFirebase() {
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", settings.deviceId)

        val auth = FirebaseAuth.getInstance()
        // Anonymous sign-in happens only when no user is signed in, and a failure is only logged.
        if (auth.currentUser == null) {
            auth.signInAnonymously()
                .addOnSuccessListener { DebugBus.log("FB auth anon") }
                .addOnFailureListener { DebugBus.log("FB auth: ${it.message}") }
        }

        // The token arrives asynchronously. It is saved in settings before being handed to
        // RemoteSync.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            settings.fcmToken = token
            remoteSync.registerFcmToken(token!!)
        }
    }
}
