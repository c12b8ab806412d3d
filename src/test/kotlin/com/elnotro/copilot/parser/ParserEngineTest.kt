/*
 * Tests the app's ParserEngine with JSON rules. A rule maps field names to a regex, optionally
 * with group, occurrence or joinGroups, and can add sanitizers, an address block and a required
 * list. parse takes a package, the text, its lines and a capture time, and returns an offer or
 * null. ruleFor picks the highest installed version for a package and uses a "*" rule only for
 * packages that have no rule of their own.
 */
package com.elnotro.copilot.parser

import com.elnotro.copilot.CopilotoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParserEngineTest {
    private val engine = (RuntimeEnvironment.getApplication() as CopilotoApp).parserEngine
    private val pkg = "com.app99.driver"

    /**
     * extra is placed inside the outer object after fields, so it must start with a comma.
     */
    private fun rule(id: String, version: Int, pkg: String = this.pkg, fields: String = FIELDS, extra: String = "") =
        """{"id":"$id","version":$version,"appPackage":"$pkg","market":"BR","currency":"BRL","fields":{$fields}$extra}"""

    /**
     * The capture time is fixed at 42 so that capturedAt can be checked.
     */
    private fun parse(text: String) = engine.parse(pkg, text, text.lines(), 42L)

    @Test
    fun installedRuleParsesAnOffer() {
        assertTrue(engine.installRule(rule("r99", 2, extra = """,
            "sanitizers":[{"field":"*","find":"\u00a0","replace":" "},{"field":"price","find":"O","replace":"0"}],
            "address":{"pickupLine":1,"dropLine":-1}""")))
        // The price line "R$ 1O,50" becomes "10,50" through the price-only sanitizer. pickupLine 1
        // picks the second line, so lines count from zero, and dropLine -1 picks the last line.
        val text = "R$ 1O,50\nRua Olinda, 10\n2,3\u00a0km 5 min\n7,7 km 18 min\nnota 4,92\nAv. Brasil, 200"
        val o = parse(text)!!
        assertEquals(42L, o.capturedAt)
        assertEquals("r99", o.parserId); assertEquals(2, o.parserVersion); assertEquals("BR", o.market)
        assertEquals(10.5, o.price!!, 1e-9)               // field sanitizer O -> 0
        assertEquals(2.3, o.pickupDistanceKm!!, 1e-9)     // global sanitizer: no-break space
        assertEquals(7.7, o.dropDistanceKm!!, 1e-9)       // second occurrence
        assertEquals(5.0, o.pickupTimeMin!!, 1e-9)
        assertEquals(18.0, o.dropTimeMin!!, 1e-9)
        assertEquals(4.92, o.rating!!, 1e-9)              // joined groups
        assertEquals("Olinda", o.labelInfo)               // other fields keep the letter O
        assertEquals("Rua Olinda, 10", o.pickupAddress)
        assertEquals("Av. Brasil, 200", o.dropAddress)
        // FIELDS lists nine fields and seven of them match, so confidence is found over listed,
        // 7/9.
        assertEquals(7f / 9, o.confidence, 1e-6f)         // stops and surge are not in the text
        assertEquals(text, o.rawOcr)
    }

    @Test
    fun numbersInEitherDecimalStyle() {
        engine.installRule(rule("r99", 1, fields = """"price":{"regex":"R\\$ ?(\\S+)"}"""))
        // The cases show the rules. One separator before three digits is read as thousands and one
        // before two digits as decimals. When both kinds appear, the later one is the decimal
        // mark. With two dots the offer is still returned but its price is null.
        assertEquals(1234.56, parse("R$ 1.234,56")!!.price!!, 1e-9)
        assertEquals(1234.56, parse("R$ 1,234.56")!!.price!!, 1e-9)
        assertEquals(12.5, parse("R$ 12,50")!!.price!!, 1e-9)
        assertEquals(1234.0, parse("R$ 1,234")!!.price!!, 1e-9)
        assertEquals(7.0, parse("R$ 7")!!.price!!, 1e-9)
        assertNull(parse("R$ 1.2.3")!!.price)
    }

    @Test
    fun missingRequiredFieldGivesNull() {
        engine.installRule(rule("r99", 1, extra = ""","required":["price","rating"]"""))
        // Rating is required but missing, so the result is null. lastFoundKeys still reports what
        // did match: the price and the first "km".
        assertNull(parse("R$ 10,00\n3 km"))
        assertEquals(setOf("price", "pickupDistance"), engine.lastFoundKeys)
        // "nota 5,0" supplies the rating, so the offer passes.
        assertEquals(10.0, parse("R$ 10,00 nota 5,0")!!.price!!, 1e-9)
    }

    @Test
    fun newestVersionPerPackageAndGenericFallback() {
        engine.installRule(rule("new", 3))
        // An older version installed after a newer one doesn't replace it.
        engine.installRule(rule("old", 2))
        assertEquals("new", engine.ruleFor(pkg)!!.id)
        engine.installRule(rule("newer", 4))
        assertEquals("newer", engine.ruleFor(pkg)!!.id)
        assertTrue(engine.hasRule(pkg))
        // Version 99 of the "*" rule is used only for other packages. pkg keeps its own rule even
        // though that rule's version is lower.
        engine.installRule(rule("any", 99, pkg = "*"))
        assertEquals("any", engine.ruleFor("com.example.other")!!.id)
        assertEquals("newer", engine.ruleFor(pkg)!!.id)
        // a bad rule is refused and the loaded ones stay
        assertEquals(false, engine.installRule("{not json"))
        assertEquals("newer", engine.ruleFor(pkg)!!.id)
    }

    private companion object {
        /**
         * The price class allows the letter O so the field sanitizer can turn it into 0.
         * labelInfo, which has no such sanitizer, keeps "Olinda".
         */
        const val FIELDS = """"price":{"regex":"R\\$ ?([\\dO.,]+)"},
            "pickupDistance":{"regex":"([\\d.,]+) km"},
            "dropDistance":{"regex":"([\\d.,]+) km","occurrence":2},
            "pickupTime":{"regex":"(\\d+) min"},
            "dropTime":{"regex":"(\\d+) min","occurrence":2},
            "rating":{"regex":"nota (\\d)[.,](\\d+)","joinGroups":true},
            "labelInfo":{"regex":"Rua (O\\w+)","group":1},
            "stops":{"regex":"(\\d+) paradas"},
            "surge":{"regex":"(\\d+[.,]\\d+)x"}"""
    }
}
