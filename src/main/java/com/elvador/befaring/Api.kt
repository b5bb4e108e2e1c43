/*
 * Wraps one HTTP backend in a singleton. It keeps the session tokens in memory and in private
 * preferences, and exposes login state as Compose-observable properties. Every request goes
 * through send, then sendEllerFeil, then raa. raa attaches the access token, retries once after a
 * 401 through fornyToken, and turns any non-2xx reply into ApiFeil. The table helpers build query
 * pairs for /rest/v1, while the storage and function calls use raa directly. start must run before
 * anything else, because app and prefs are lateinit.
 */
package com.elvador.befaring

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tynn klient mot backend: innlogging, tabeller, lagring og funksjoner. */
object Api {
    /**
     * Set by start to the application context; tekst and the preferences depend on it.
     */
    lateinit var app: Context
        private set
    private lateinit var prefs: SharedPreferences

    /**
     * Volatile because send runs on Dispatchers.IO while loggInn and settTokens write this field
     * from the caller's thread.
     */
    @Volatile
    private var tokens: Tokens? = null

    /** Sørger for at bare én tokenfornyelse kjører om gangen. */
    private val fornyLaas = Mutex()

    /**
     * Backed by Compose state so UI reading these recomposes on change; only Api writes them.
     */
    var innlogget by mutableStateOf(false)
        private set
    var epost by mutableStateOf("")
        private set
    var foretak by mutableStateOf<Foretak?>(null)
        private set

    /** Navnet som vises for den innloggede brukeren: e-postadressen. */
    val brukernavn: String? get() = epost.ifEmpty { null }

    /**
     * ignoreUnknownKeys tolerates extra columns in replies, coerceInputValues turns invalid values
     * such as a null for a non-nullable field with a default into that default, and
     * explicitNulls=false leaves null fields out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }

    fun start(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("okt", Context.MODE_PRIVATE)
        val access = prefs.getString("access", null)
        val refresh = prefs.getString("refresh", null)
        // A session is restored only when both tokens were stored; a missing e-mail becomes an
        // empty string.
        if (access != null && refresh != null) {
            val t = Tokens(access, refresh, prefs.getString("epost", "") ?: "")
            tokens = t
            epost = t.epost
            innlogget = true
        }
    }

    fun tekst(id: Int, vararg deler: Any): String = app.getString(id, *deler)

    /**
     * Keeps memory, the "okt" preferences file and the observable state in step; null wipes the
     * whole file.
     */
    private fun settTokens(t: Tokens?) {
        tokens = t
        if (t == null) prefs.edit().clear().apply()
        else prefs.edit().putString("access", t.access).putString("refresh", t.refresh).putString("epost", t.epost).apply()
        epost = t?.epost ?: ""
        innlogget = t != null
    }

    suspend fun loggInn(epost: String, passord: String) {
        val svar = dekod(
            TokenSvar.serializer(),
            raa(
                "POST", "/auth/v1/token", listOf("grant_type" to "password"),
                tilBytes(buildJsonObject { put("email", epost); put("password", passord) }),
                medToken = false,
            ),
        )
        // Stored only in memory so that lastForetak's request carries the token; nothing is
        // persisted and innlogget stays false until a foretak is found.
        tokens = Tokens(svar.accessToken, svar.refreshToken, svar.user?.email ?: epost)
        try {
            lastForetak()
        } catch (e: ApiFeil) {
            // Uten foretak regnes innloggingen som mislykket.
            tokens = null
            throw e
        }
        // Persists the tokens and flips innlogget only after the foretak loaded.
        settTokens(tokens)
    }

    fun loggUt() {
        settTokens(null)
        foretak = null
    }

    /** Fornyer tokenet som ga 401. Gir true om et nyere token finnes etterpå. */
    private suspend fun fornyToken(bruktAccess: String): Boolean = fornyLaas.withLock {
        val t = tokens ?: return@withLock false
        // En annen forespørsel har allerede fornyet tokenet.
        if (t.access != bruktAccess) return@withLock true
        val body = buildJsonObject { put("refresh_token", t.refresh) }
        try {
            // Calls send directly, not raa, so a 401 here cannot recurse into another refresh, and
            // no bearer header is sent.
            val svar = send("POST", "/auth/v1/token", listOf("grant_type" to "refresh_token"), tilBytes(body), "application/json", null)
            if (svar.kode in 200..299) {
                val ny = json.decodeFromString(TokenSvar.serializer(), String(svar.data, Charsets.UTF_8))
                settTokens(Tokens(ny.accessToken, ny.refreshToken, t.epost))
                true
            } else false
        } catch (e: IOException) {
            // Network or decoding failures (serialization errors are IllegalArgumentException)
            // yield false, and raa then treats the session as expired.
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    suspend fun lastForetak() {
        // Takes the first row the token can see; an empty list means the user belongs to no
        // foretak.
        val funnet = hent("foretak", Foretak.serializer()).firstOrNull()
            ?: throw ApiFeil(tekst(R.string.feil_ikke_medlem))
        foretak = funnet
    }

    private fun tilBytes(o: JsonObject): ByteArray = o.toString().toByteArray(Charsets.UTF_8)

    internal fun kod(s: String): String = URLEncoder.encode(s, "UTF-8")

    private suspend fun send(
        metode: String, sti: String, query: List<Pair<String, String>>, body: ByteArray?,
        type: String, access: String?,
    ): Svar = withContext(Dispatchers.IO) {
        // Only the query pairs are encoded; the path is appended as is, so table names and storage
        // paths must already be URL-safe.
        val adresse = StringBuilder(Oppsett.url).append(sti)
        if (query.isNotEmpty()) {
            adresse.append('?').append(query.joinToString("&") { kod(it.first) + "=" + kod(it.second) })
        }
        val conn = URL(adresse.toString()).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = metode
            // 15 s to connect, 120 s to read, leaving room for slow function calls and uploads.
            conn.connectTimeout = 15000
            conn.readTimeout = 120000
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", type)
            conn.setRequestProperty("apikey", Oppsett.nokkel)
            // Asks the server to return the affected rows, which opprett and endre decode.
            conn.setRequestProperty("Prefer", "return=representation")
            if (access != null) conn.setRequestProperty("Authorization", "Bearer $access")
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the status.
            val kode = conn.responseCode
            val strom = if (kode in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, which gives empty data, so feilmelding then falls back to
            // the status code.
            val data = strom?.use { it.readBytes() } ?: ByteArray(0)
            Svar(kode, data)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Maps transport failures to ApiFeil so callers handle a single exception type.
     */
    private suspend fun sendEllerFeil(
        metode: String, sti: String, query: List<Pair<String, String>>, body: ByteArray?,
        type: String, access: String?,
    ): Svar = try {
        send(metode, sti, query, body, type, access)
    } catch (e: IOException) {
        throw ApiFeil(tekst(R.string.feil_ingen_kontakt, e.localizedMessage ?: ""))
    } catch (e: SecurityException) {
        throw ApiFeil(tekst(R.string.feil_ingen_kontakt, e.localizedMessage ?: ""))
    }

    private suspend fun raa(
        metode: String, sti: String, query: List<Pair<String, String>> = emptyList(), body: ByteArray? = null,
        type: String = "application/json", medToken: Boolean = true,
    ): ByteArray {
        // medToken=false, as used by loggInn, sends no Authorization header and skips the 401
        // handling below.
        val access = if (medToken) tokens?.access else null
        var svar = sendEllerFeil(metode, sti, query, body, type, access)
        // Ved 401: forny tokenet én gang og prøv på nytt.
        if (svar.kode == 401 && medToken && access != null && fornyToken(access)) {
            // Uses whatever token is current now, which is the refreshed one or one another
            // request just stored.
            svar = sendEllerFeil(metode, sti, query, body, type, tokens?.access)
        }
        // Reached on a second 401 or a failed refresh. This also happens when medToken is set but
        // no token existed.
        if (svar.kode == 401 && medToken) {
            loggUt()
            throw ApiFeil(tekst(R.string.feil_okt_utlopt))
        }
        if (svar.kode !in 200..299) throw ApiFeil(feilmelding(svar))
        return svar.data
    }

    private fun feilmelding(svar: Svar): String {
        try {
            val element = json.parseToJsonElement(String(svar.data, Charsets.UTF_8))
            if (element is JsonObject) {
                // Returns the first non-empty string in this key order. Example:
                // {"message":"","msg":"x"} yields "x".
                for (nokkel in listOf("message", "error_description", "msg", "feil")) {
                    val verdi = element[nokkel]
                    if (verdi is JsonPrimitive && verdi.isString && verdi.content.isNotEmpty()) return verdi.content
                }
            }
        } catch (e: IllegalArgumentException) {
            // Ikke JSON: faller tilbake til statuskoden.
        }
        return tekst(R.string.feil_kode, svar.kode)
    }

    /**
     * Wraps malformed or mismatched JSON in ApiFeil with the parser's message.
     */
    private fun <T> dekod(s: KSerializer<T>, data: ByteArray): T = try {
        json.decodeFromString(s, String(data, Charsets.UTF_8))
    } catch (e: IllegalArgumentException) {
        throw ApiFeil(tekst(R.string.feil_uventet_svar, e.message ?: ""))
    }

    suspend fun <T> hent(
        tabell: String, s: KSerializer<T>, filter: Map<String, String> = emptyMap(), order: String? = null,
    ): List<T> {
        val query = ArrayList<Pair<String, String>>()
        // Each filter becomes an equality test. Example: mapOf("oppdrag_id" to "7") gives
        // oppdrag_id=eq.7&select=*.
        for ((nokkel, verdi) in filter) query.add(nokkel to "eq.$verdi")
        query.add("select" to "*")
        // order is passed unencoded in meaning, e.g. "opprettet.desc", and only URL-escaped by
        // send.
        if (order != null) query.add("order" to order)
        return dekod(ListSerializer(s), raa("GET", "/rest/v1/$tabell", query))
    }

    suspend fun <T> opprett(tabell: String, s: KSerializer<T>, rad: JsonObject): T {
        // Relies on the returned representation; an empty list means the row was not stored.
        return dekod(ListSerializer(s), raa("POST", "/rest/v1/$tabell", body = tilBytes(rad))).firstOrNull()
            ?: throw ApiFeil(tekst(R.string.feil_ikke_lagret_rad))
    }

    suspend fun <T> endre(tabell: String, s: KSerializer<T>, id: String, endring: JsonObject): T {
        return dekod(
            ListSerializer(s),
            raa("PATCH", "/rest/v1/$tabell", listOf("id" to "eq.$id"), tilBytes(endring)),
        ).firstOrNull() ?: throw ApiFeil(tekst(R.string.feil_fant_ikke_raden))
    }

    suspend fun slett(tabell: String, id: String) {
        // Succeeds on any 2xx, whether or not a row matched.
        raa("DELETE", "/rest/v1/$tabell", listOf("id" to "eq.$id"))
    }

    suspend fun lastOppBilde(jpeg: ByteArray, punkt: Punkt, type: String): Bilde {
        // The local copy lets the nullable property be used without repeated null checks.
        val foretak = foretak ?: throw ApiFeil(tekst(R.string.feil_foretak_ikke_lastet))
        // Path is foretak/oppdrag/punkt/random-uuid.jpg, so every upload gets a fresh name.
        val sti = foretak.id + "/" + punkt.oppdragId + "/" + punkt.id + "/" +
            UUID.randomUUID().toString().lowercase(Locale.ROOT) + ".jpg"
        // The file is uploaded first; the bilder row that points at it is created afterwards.
        raa("POST", "/storage/v1/object/befaringsbilder/$sti", body = jpeg, type = "image/jpeg")
        val rad = buildJsonObject {
            put("oppdrag_id", punkt.oppdragId)
            put("punkt_id", punkt.id)
            put("sti", sti)
            put("type", type)
        }
        return opprett("bilder", Bilde.serializer(), rad)
    }

    /**
     * sti is the same relative path that lastOppBilde stored in the bilder row.
     */
    suspend fun bildedata(sti: String): ByteArray = raa("GET", "/storage/v1/object/befaringsbilder/$sti")

    suspend fun lagUtkast(oppdragId: String) {
        // Same endpoint as kontroller; a body without "handling" is what tells the function to
        // build a draft.
        raa("POST", "/functions/v1/lag-utkast", body = tilBytes(buildJsonObject { put("oppdrag_id", oppdragId) }))
    }

    suspend fun kontroller(utkastId: String, felt: UtkastFelt) {
        val innhold = buildJsonObject {
            put("handling", "kontroller")
            put("utkast_id", utkastId)
            // The field is embedded as structured JSON via its serializer, not as a string.
            put("felt", json.encodeToJsonElement(UtkastFelt.serializer(), felt))
        }
        raa("POST", "/functions/v1/lag-utkast", body = tilBytes(innhold))
    }
}
