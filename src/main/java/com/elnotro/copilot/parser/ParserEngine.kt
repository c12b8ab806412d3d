package com.elnotro.copilot.parser

import android.content.Context
import android.util.Log
import com.elnotro.copilot.model.Offer
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Loads versioned [ParserRule]s (bundled in assets + installed at runtime into
 * the app's "parsers" dir) and uses them to extract offers from OCR text.
 * [installRule] stores a new rule and reloads all rules.
 */
class ParserEngine(private val context: Context) {

    companion object {
        private const val TAG = "ParserEngine"
    }

    private val json = Json { ignoreUnknownKeys = true }
    private val rules = mutableListOf<ParserRule>()
    private var genericRule: ParserRule? = null

    /** Which logical fields were found by the most recent [parse] that had a
      * rule, also when that parse returned null for a missing required field. */
    var lastFoundKeys: Set<String> = emptySet()
        private set

    fun loadBundledRules() {
        // Clearing first keeps rules from an earlier load from lingering.
        rules.clear()
        genericRule = null
        loadFromAssets()
        loadFromFilesDir()
        rules.sortByDescending { it.version } // highest version first
    }

    private fun loadFromAssets() {
        val names = context.assets.list("parsers") ?: return
        names.filter { it.endsWith(".json") }.forEach { name ->
            try {
                val text = context.assets.open("parsers/$name").bufferedReader().use { it.readText() }
                addRule(json.decodeFromString(ParserRule.serializer(), text), "assets/$name")
            } catch (e: Exception) {
                // A bad file is skipped and the remaining files still load.
                Log.e(TAG, "Bad parser file $name: ${e.message}")
            }
        }
    }

    private fun loadFromFilesDir() {
        val dir = context.getDir("parsers", Context.MODE_PRIVATE)
        dir.listFiles()?.filter { f -> f.extension == "json" }?.forEach { f ->
            try {
                val text = f.readText()
                addRule(json.decodeFromString(ParserRule.serializer(), text), f.name)
            } catch (e: Exception) {
                Log.e(TAG, "Bad downloaded parser ${f.name}: ${e.message}")
            }
        }
    }

    private fun addRule(rule: ParserRule, src: String) {
        if (rule.appPackage == "*") {
            // Ties between "*" rules keep the one loaded first.
            if ((genericRule?.version ?: 0) < rule.version) genericRule = rule
            return
        }
        // keep only the newest version per package
        rules.removeAll { it.appPackage == rule.appPackage && it.version < rule.version }
        // On equal versions the rule loaded first stays, so an asset rule wins over an installed
        // file of the same version.
        if (rules.none { it.appPackage == rule.appPackage && it.version >= rule.version }) {
            rules.add(rule)
            Log.d(TAG, "Loaded parser ${rule.id} v${rule.version} -> ${rule.appPackage} ($src)")
        }
    }

    /** Install a rule from its JSON: it is saved to the parsers dir and all rules are reloaded. */
    fun installRule(ruleJson: String): Boolean {
        return try {
            val rule = json.decodeFromString(ParserRule.serializer(), ruleJson)
            val dir = context.getDir("parsers", Context.MODE_PRIVATE)
            File(dir, "${rule.id}_v${rule.version}.json").writeText(ruleJson)
            // A full reload is needed so the new version replaces the older one per package. An
            // equal id and version overwrites the file.
            loadBundledRules()
            true
        } catch (e: Exception) {
            Log.e(TAG, "installRule failed: ${e.message}"); false
        }
    }

    fun ruleFor(packageName: String): ParserRule? =
        rules.firstOrNull { it.appPackage == packageName } ?: genericRule

    fun hasRule(packageName: String) = rules.any { it.appPackage == packageName }

    /**
     * Extract an [Offer] from OCR text using the rule for [packageName].
     * Returns null when no rule applies or a required field is missing.
     */
    fun parse(packageName: String, ocrText: String, ocrLines: List<String>, now: Long): Offer? {
        // Returning here leaves lastFoundKeys from the previous parse untouched.
        val rule = ruleFor(packageName) ?: return null
        var working = ocrText
        // global sanitizers ("*")
        rule.sanitizers.filter { it.field == "*" }.forEach { s ->
            working = working.replace(s.find, s.replace)
        }

        val found = LinkedHashMap<String, String>()
        for ((name, fr) in rule.fields) {
            var input = working
            // Field sanitizers work on a per-field copy that already has the global sanitizers
            // applied, so they never affect other fields.
            rule.sanitizers.filter { it.field == name }.forEach { s ->
                input = input.replace(s.find, s.replace)
            }
            // MULTILINE lets ^ and $ anchor at each OCR line.
            val regex = Regex(fr.regex, setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
            val occurrences = regex.findAll(input).toList()
            // occurrence is 1-based. A value of 0 or less, or more than the matches found, skips
            // the field.
            val m = occurrences.getOrNull(fr.occurrence - 1) ?: continue
            val value = when {
                // Participating groups are joined with dots, e.g. "12" and "50" give "12.50". When
                // no group matched, the empty join becomes null.
                fr.joinGroups -> m.groups.drop(1).mapNotNull { it?.value }.joinToString(".").ifBlank { null }
                fr.group > 0 -> m.groups[fr.group]?.value
                else -> m.groupValues.drop(1).firstOrNull { it.isNotBlank() }
            }
            if (value != null) found[name] = value
        }

        lastFoundKeys = found.keys
        // required fields present?
        if (rule.required.any { found[it].isNullOrBlank() }) {
            Log.d(TAG, "parse MISS ${rule.id}: found=${found.keys} required=${rule.required}")
            return null
        }

        // Fraction of the rule's fields that were found, counted against all
        // fields of the rule, not only the required ones.
        val totalFields = rule.fields.size
        // For example, 4 of 6 fields found gives about 0.67.
        val confidence = if (totalFields == 0) 0f else found.size.toFloat() / totalFields

        val pickupAddr = rule.address?.pickupLine?.let { lineAt(ocrLines, it) }
        val dropAddr = rule.address?.dropLine?.let { lineAt(ocrLines, it) }

        return Offer(
            capturedAt = now,
            platform = packageName,
            parserId = rule.id,
            parserVersion = rule.version,
            market = rule.market,
            currency = rule.currency,
            price = found["price"]?.toNumber(rule),
            pickupDistanceKm = found["pickupDistance"]?.toNumber(rule),
            pickupTimeMin = found["pickupTime"]?.toNumber(rule),
            dropDistanceKm = found["dropDistance"]?.toNumber(rule),
            dropTimeMin = found["dropTime"]?.toNumber(rule),
            rating = found["rating"]?.toNumber(rule),
            stops = found["stops"]?.toNumber(rule)?.toInt(),
            surgeMultiplier = found["surge"]?.toNumber(rule),
            pickupAddress = found["pickupAddress"] ?: pickupAddr,
            dropAddress = found["dropAddress"] ?: dropAddr,
            labelInfo = found["labelInfo"],
            rawOcr = ocrText.take(2000),
            confidence = confidence
        )
    }

    /**
     * A negative index counts from the end, so -1 is the last line. Out of range gives null.
     */
    private fun lineAt(lines: List<String>, idx: Int): String? =
        if (idx < 0) lines.getOrNull(lines.size + idx) else lines.getOrNull(idx)

    /**
     * Convert raw extracted text to a Double. Keeps only digits, dots and
     * commas. When both separators appear, the last one is the decimal
     * separator; a single separator followed by exactly three digits (and not
     * leading) is treated as a thousands separator.
     */
    private fun String.toNumber(rule: ParserRule): Double? {
        // Minus signs are stripped too, so "-3" yields 3.0.
        val cleaned = trim().replace(Regex("[^\\d.,]"), "")
        if (cleaned.isEmpty()) return null
        val lastDot = cleaned.lastIndexOf('.')
        val lastComma = cleaned.lastIndexOf(',')
        val normalized = if (lastDot >= 0 && lastComma >= 0) {
            // ambiguous: last separator decides
            if (lastDot > lastComma)
                // With both separators present, "1.234,56" becomes 1234.56 and "1,234.56" also
                // becomes 1234.56.
                cleaned.replace(",", "") else cleaned.replace(".", "").replace(",", ".")
        } else {
            val sepIdx = maxOf(lastDot, lastComma)
            when {
                sepIdx < 0 -> cleaned
                // One separator with exactly three digits after it counts as thousands: "1,234"
                // becomes 1234 and "1.234.567" becomes 1234567. A leading ".500" is kept and gives
                // 0.5.
                cleaned.length - sepIdx - 1 == 3 && sepIdx > 0 -> cleaned.replace(".", "").replace(",", "")
                lastComma == sepIdx -> cleaned.replace(",", ".")
                else -> cleaned
            }
        }
        // Leftovers such as "1.2.3" fail to parse and give null, so the field stays null in the
        // Offer.
        return normalized.toDoubleOrNull()
    }
}
