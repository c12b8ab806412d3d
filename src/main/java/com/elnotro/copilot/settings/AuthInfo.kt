package com.elnotro.copilot.settings

/** Licença efetiva para a UI. `identifier` nulo ou em branco => não autenticado. */
data class AuthInfo(
    val identifier: String?,
    val premium: Boolean = false,
    val plan: String? = null,
    val expiresAtMs: Long? = null,
    val trialEndsAtMs: Long? = null,
) {
    val loggedIn get() = !identifier.isNullOrBlank()
    /**
     * Trial counts only until trialEndsAtMs; a null end time means no trial.
     */
    val active get() = premium || System.currentTimeMillis() < (trialEndsAtMs ?: 0L)
}
