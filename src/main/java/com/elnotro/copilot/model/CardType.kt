package com.elnotro.copilot.model

/** Posição do card flutuante */
enum class CardType {
    /**
     * CENTER is the default position in CardConfig.
     */
    CENTER,
    LEFT,
    RIGHT
}
