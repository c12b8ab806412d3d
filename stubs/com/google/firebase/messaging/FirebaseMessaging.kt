/*
 * Stand-in for Firebase Cloud Messaging, which can't be had here: the registration token is made
 * once per install and kept in the app's preferences; no message is ever delivered. Only what
 * the app calls.
 */
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() {
            val prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging_stub", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: "local-${UUID.randomUUID()}".also { prefs.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
