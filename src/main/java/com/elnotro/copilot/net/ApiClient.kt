package com.elnotro.copilot.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente HTTP bloqueante do backend. [baseUrl] e [token] são lidos a cada chamada, para seguir
 * os ajustes atuais. Devolve null quando o servidor não responde (sem rede).
 */
class ApiClient(private val baseUrl: () -> String, private val token: () -> String?) {

    class Response(val code: Int, val body: String)

    fun get(path: String): Response? = request("GET", path, null)

    fun post(path: String, body: String): Response? = request("POST", path, body)

    private fun request(method: String, path: String, body: String?): Response? = try {
        val conn = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Response(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        null
    }
}
