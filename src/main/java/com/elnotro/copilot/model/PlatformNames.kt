/*
 * Maps app package names to display names for ride and delivery platforms.
 */
package com.elnotro.copilot.model

object PlatformNames {
    private val NAMES = mapOf(
        "com.app99.driver" to "99",
        "com.app99.radar.driver" to "99 Radar",
        "com.app99.food.driver" to "99 Food",
        "com.ubercab.driver" to "Uber",
        "com.ubereats.driver" to "Uber Eats",
        "com.ubermoto.driver" to "Uber Moto",
        "br.com.ifood.driver.app" to "iFood",
        "com.ifood.driver.app" to "iFood",
        "sinet.startup.inDriver" to "inDrive",
        "com.rappi.storekeeper" to "Rappi",
        "ee.mtakso.driver" to "Bolt",
        "ru.yandex.taximeter" to "Yango"
    )

    /**
     * An unknown package falls back to its text after the last dot with the first letter
     * uppercased, so "com.example.driver" gives "Driver"; a name without a dot is capitalized
     * whole.
     */
    fun of(pkg: String): String =
        NAMES[pkg] ?: pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
}
