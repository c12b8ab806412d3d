/*
 * Stand-in for Firebase Auth, which can't be had here: anonymous sign-in makes a local user whose
 * uid is kept in the app's preferences. Only what the app calls.
 */
package com.google.firebase.auth

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    private val prefs get() = ActivityThread.currentApplication()
        .getSharedPreferences("firebase_auth_stub", Context.MODE_PRIVATE)

    val currentUser: FirebaseUser?
        get() = prefs.getString("uid", null)?.let { FirebaseUser(it) }

    fun signInAnonymously(): Task<AuthResult> {
        val uid = UUID.randomUUID().toString()
        prefs.edit().putString("uid", uid).apply()
        return Tasks.forResult(AuthResult(FirebaseUser(uid)))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
