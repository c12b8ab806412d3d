/*
 * Gives the three semaphore levels a packed color int for normal vision and for three color-vision
 * modes, looked up through colorFor.
 */
package com.elnotro.copilot.model

enum class SemScheme(val label: String, val green: Int, val yellow: Int, val red: Int) {
    /**
     * These hex literals exceed Int range and so are Long; toInt keeps the same bits as a negative
     * Int.
     */
    NORMAL("Normal", 0xFF2ECC71.toInt(), 0xFFF1C40F.toInt(), 0xFFE74C3C.toInt()),
    PROTANOPIA("Protanopia", 0xFF0072B2.toInt(), 0xFFE69F00.toInt(), 0xFFD55E00.toInt()),
    /**
     * Uses the same three values as PROTANOPIA.
     */
    DEUTERANOPIA("Deuteranopia", 0xFF0072B2.toInt(), 0xFFE69F00.toInt(), 0xFFD55E00.toInt()),
    TRITANOPIA("Tritanopia", 0xFF009E73.toInt(), 0xFFCC79A7.toInt(), 0xFFD55E00.toInt());

    fun colorFor(s: Semaphore): Int = when (s) {
        Semaphore.GREEN -> green
        Semaphore.YELLOW -> yellow
        Semaphore.RED -> red
    }
}
