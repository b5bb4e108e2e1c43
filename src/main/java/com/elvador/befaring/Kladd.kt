package com.elvador.befaring

import android.content.Context
import java.io.File
import java.io.IOException

// Kladd: punkter lagres lokalt, én JSON-fil per punkt i mappen "kladd".
// Filen skrives via tmp + rename; lykkes ikke rename, skrives filen direkte.
object Kladd {
    private var mappe: File? = null

    fun start(context: Context) {
        mappe = File(context.filesDir, "kladd").apply { mkdirs() }
    }

    // Filnavnet bygges kun av bokstaver, sifre og '-' fra punktId.
    private fun fil(punktId: String): File? {
        // Before start, nothing is saved and every lookup returns null.
        val m = mappe ?: return null
        // Ids that differ only in other characters share one file: "a/b" and "ab" both map to
        // "ab.json".
        val trygg = punktId.filter { it.isLetterOrDigit() || it == '-' }
        if (trygg.isEmpty()) return null
        return File(m, "$trygg.json")
    }

    fun lagre(p: Punkt) {
        val f = fil(p.id) ?: return
        try {
            val tekst = Api.json.encodeToString(Punkt.serializer(), p)
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(tekst, Charsets.UTF_8)
            // If the rename fails, the fallback direct write is not atomic.
            if (!tmp.renameTo(f)) {
                f.writeText(tekst, Charsets.UTF_8)
                tmp.delete()
            }
        } catch (e: IOException) {
            // lokal skriving feilet – ignoreres
        } catch (e: IllegalArgumentException) {
            // serialiseringsfeil – ignoreres
        }
    }

    fun hent(punktId: String): Punkt? {
        val f = fil(punktId) ?: return null
        if (!f.exists()) return null
        return try {
            Api.json.decodeFromString(Punkt.serializer(), f.readText(Charsets.UTF_8))
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun slett(punktId: String) {
        fil(punktId)?.delete()
    }

    /**
     * Returns the filtered file names, not the original ids. Leftover ".json.tmp" files are
     * excluded because they do not end in ".json".
     */
    fun alle(): Set<String> =
        mappe?.list()
            ?.filter { it.endsWith(".json") }
            ?.map { it.removeSuffix(".json") }
            ?.toSet()
            ?: emptySet()
}
