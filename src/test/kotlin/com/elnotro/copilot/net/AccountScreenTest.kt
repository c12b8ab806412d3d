/*
 * Drives the Compose AccountScreen inside a plain activity against a TestBackend on 127.0.0.1. The
 * steps are: ask for a code, sign in with a wrong code and then the right one, have a licence
 * refused, refresh the plan, and sign out. Each route reads the "METHOD uri body auth" line that
 * the backend builds. Login accepts only a body with code 123456, entitlements accepts only the
 * Bearer tok header, and licence activation always answers 403. Each step waits for the screen
 * text it expects before the next one runs.
 */
package com.elnotro.copilot.net

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elnotro.copilot.ComposeTree
import com.elnotro.copilot.CopilotoApp
import com.elnotro.copilot.ui.AccountScreen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val app = RuntimeEnvironment.getApplication() as CopilotoApp
    private val be = TestBackend()

    @After fun stop() = be.stop()

    @Test
    fun askCodeSignInActivateRefreshAndSignOut() {
        // The entitlements route reads plan on every call, so setting it to "basic" later changes
        // what the refresh sees.
        var plan = "free"
        be.routes["/auth/register"] = { 200 to """{"devCode":"123456"}""" }
        be.routes["/auth/login"] = { if ("\"code\":\"123456\"" in it) 200 to """{"token":"tok"}""" else 401 to "{}" }
        // endsWith works because the Authorization header is the last part of the hit line.
        be.routes["/entitlements"] = { if (it.endsWith(" Bearer tok")) 200 to """{"plan":"$plan","premium":false}""" else 401 to "{}" }
        be.routes["/license/activate"] = { 403 to "{}" }
        app.useBackend(be)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { AccountScreen(app.settings, app.remoteSync) }
        val t = ComposeTree(a); t.frames()

        t.type("E-mail ou telefone", " Ana@Mail.pt ")
        t.click("Enviar código")
        t.waitFor("dev code") { t.has("Código de desenvolvimento: 123456") }
        t.type("Código recebido", "000000")
        t.click("Entrar")
        t.waitFor("wrong code error") { t.has("erro do servidor (HTTP 401)") }
        t.type("Código recebido", "123456")
        t.click("Entrar")
        t.waitFor("signed-in view") { t.has("ana@mail.pt") && t.has("Plano: free") && t.has("Grátis") }

        t.type("Código de licença", "abc-1")
        t.click("Ativar licença")
        t.waitFor("licence refused") { t.has("erro do servidor (HTTP 403)") }
        // The refused licence leaves premium off.
        assertFalse(app.settings.state.value.auth.premium)

        plan = "basic"
        t.click("Atualizar")
        t.waitFor("refreshed plan") { t.has("Plano: basic") && t.has("Grátis") }

        t.click("Sair")
        t.waitFor("sign-in form") { t.has("Enviar código") && !t.has("Plano:") }
        // Signing out also clears the stored token.
        assertNull(app.settings.authToken)
    }
}
