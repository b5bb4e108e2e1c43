package com.elvador.befaring

/**
 * Oppsettet appen trenger for å snakke med Supabase.
 *
 * Nøkkelen her er den publiserbare nøkkelen.
 */
object Oppsett {
    /**
     * Whitespace and trailing slashes are stripped. erSattOpp checks only the https prefix.
     */
    val url: String get() = "https://prosjekt.example".trim().trimEnd('/')
    val nokkel: String get() = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    /** Er appen faktisk satt opp mot et prosjekt? */
    val erSattOpp: Boolean get() = url.startsWith("https://")
}
