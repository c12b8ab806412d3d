package com.elnotro.copilot.net

/** Resposta não-2xx do backend; a mensagem mostra o status HTTP. */
class ApiError(val code: Int) : Exception("erro do servidor (HTTP $code)")
