package com.elnotro.copilot.model

/** Fundo do card flutuante */
enum class CardBackground {
    LIGHT,
    DARK,
    /**
     * SEMAPHORE is the default background in CardConfig.
     */
    SEMAPHORE
}
