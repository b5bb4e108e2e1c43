/*
 * Holds the fixed reference data for building parts, condition grades, sources and building types,
 * and maps stored keys to string resources for display. finnDel and statusNavn look up values in
 * these tables and return a fallback or null for unknown input. kopifeltIvit turns a draft field
 * into labelled copy texts. tilAnsvarlig fills blank assessment texts from FASTE_TEKSTER, whose
 * keys are the grade strings in TG_VALG plus null.
 */
package com.elvador.befaring

// ===== Bygningsdeler, valgverdier og delt logikk =====

/** Standard bygningsdeler. */
val BYGNINGSDELER = listOf(
    Bygningsdel("vatrom", R.string.del_vatrom, pliktig = true),
    Bygningsdel("kjokken", R.string.del_kjokken, pliktig = true),
    Bygningsdel("vann_avlop", R.string.del_vann_avlop, pliktig = true),
    Bygningsdel("bereder", R.string.del_bereder, pliktig = true),
    Bygningsdel("vannbaren_varme", R.string.del_vannbaren_varme),
    Bygningsdel("ventilasjon", R.string.del_ventilasjon, pliktig = true),
    Bygningsdel("tak", R.string.del_tak, pliktig = true),
    Bygningsdel("loft", R.string.del_loft, pliktig = true),
    Bygningsdel("yttervegger", R.string.del_yttervegger, pliktig = true),
    Bygningsdel("vinduer_dorer", R.string.del_vinduer_dorer, pliktig = true),
    Bygningsdel("balkong", R.string.del_balkong),
    Bygningsdel("rekkverk", R.string.del_rekkverk, ingenTg = true),
    Bygningsdel("krypkjeller", R.string.del_krypkjeller),
    Bygningsdel("rom_under_terreng", R.string.del_rom_under_terreng),
    Bygningsdel("grunn_drenering", R.string.del_grunn_drenering, pliktig = true),
    Bygningsdel("terreng", R.string.del_terreng, pliktig = true),
    Bygningsdel("etasjeskille", R.string.del_etasjeskille),
    Bygningsdel("pipe_ildsted", R.string.del_pipe_ildsted),
    Bygningsdel("el_anlegg", R.string.del_el_anlegg, true, true),
    Bygningsdel("lovlighet", R.string.del_lovlighet, true, true),
    Bygningsdel("brann_hms", R.string.del_brann_hms, ingenTg = true),
)

/**
 * These grade strings are the keys of FASTE_TEKSTER, so for any other grade tilAnsvarlig returns
 * the field unchanged.
 */
val TG_VALG = listOf("TG0", "TG1", "TG2", "TG3")
/**
 * Each source key here also has a display resource in VALGTEKST.
 */
val KILDER = listOf("eier", "dokumentasjon", "produktmerking", "antatt")
/**
 * Stored as-is and shown through the matching type entries in VALGTEKST.
 */
val BYGNINGSTYPER = listOf("Enebolig", "Tomannsbolig", "Rekkehus", "Leilighet", "Fritidsbolig")

/** Mapper lagringsnøkler (norsk interntekst) til strengressurser for visning. */
val VALGTEKST: Map<String, Int> = mapOf(
    "eier" to R.string.valg_eier,
    "dokumentasjon" to R.string.valg_dokumentasjon,
    "produktmerking" to R.string.valg_produktmerking,
    "antatt" to R.string.valg_antatt,
    "ut" to R.string.valg_ut,
    "kullfilter" to R.string.valg_kullfilter,
    "ingen" to R.string.valg_ingen,
    "fast" to R.string.valg_fast,
    "støpsel" to R.string.valg_stopsel,
    "naturlig" to R.string.valg_naturlig,
    "mekanisk" to R.string.valg_mekanisk,
    "balansert" to R.string.valg_balansert,
    "stige" to R.string.valg_stige,
    "bakken" to R.string.valg_bakken,
    "drone" to R.string.valg_drone,
    "takluke" to R.string.valg_takluke,
    "ikke_inspisert" to R.string.valg_ikke_inspisert,
    "Enebolig" to R.string.type_enebolig,
    "Tomannsbolig" to R.string.type_tomannsbolig,
    "Rekkehus" to R.string.type_rekkehus,
    "Leilighet" to R.string.type_leilighet,
    "Fritidsbolig" to R.string.type_fritidsbolig,
)

/**
 * An unknown id never fails: it yields a new Bygningsdel with that id and 0 where the listed parts
 * pass a string resource.
 */
fun finnDel(id: String): Bygningsdel =
    BYGNINGSDELER.firstOrNull { it.id == id } ?: Bygningsdel(id, 0)

/**
 * Unknown or empty status gives null, so callers need their own fallback text.
 */
fun statusNavn(status: String): Int? = when (status) {
    "utkast_klart" -> R.string.status_utkast_klart
    "befart" -> R.string.status_befart
    "godkjent" -> R.string.status_godkjent
    "planlagt" -> R.string.status_planlagt
    else -> null
}

// Slår sammen ikke-tomme tekster med mellomrom
private fun slaaSammen(vararg ss: String): String =
    ss.filter { it.trim().isNotEmpty() }.joinToString(" ")

fun kopifeltIvit(f: UtkastFelt, konfig: Konfig?, ingenTgTekst: String): List<Kopifelt> {
    // Empty when konfig is null or no interval matches kostnadsintervallId, and the filter below
    // then drops the cost field.
    val etikett = konfig?.intervaller?.firstOrNull { it.id == f.kostnadsintervallId }?.etikett ?: ""
    // Only exactly empty texts are dropped, so a whitespace-only beskrivelse stays. The grade
    // field always survives through ingenTgTekst. Merged fields skip blank parts, so
    // vurderingAvAvvik "Riss" with aarsak " " gives "Riss".
    return listOf(
        Kopifelt(R.string.kopi_beskrivelse, f.beskrivelse),
        Kopifelt(R.string.kopi_aarstall_kilde, f.aarstallKilde),
        Kopifelt(R.string.kopi_vurdering, slaaSammen(f.vurderingAvAvvik, f.aarsak)),
        Kopifelt(R.string.kopi_konsekvens_tiltak, slaaSammen(f.konsekvens, f.tiltak, f.anslagDekker)),
        Kopifelt(R.string.kopi_tg, f.tg ?: ingenTgTekst),
        Kopifelt(R.string.kopi_kostnad, etikett),
    ).filter { it.tekst.isNotEmpty() }
}

/** Faste tekster (vurdering, konsekvens, tiltak) per tilstandsgrad; null gjelder deler uten TG. */
private val FASTE_TEKSTER: Map<String?, List<Int>> = mapOf(
    "TG0" to listOf(R.string.fast_vurdering_tg1, R.string.fast_konsekvens_tg1, R.string.fast_tiltak_tg1),
    "TG1" to listOf(R.string.fast_vurdering_tg1, R.string.fast_konsekvens_tg1, R.string.fast_tiltak_tg1),
    "TG2" to listOf(R.string.fast_vurdering_tg2, R.string.fast_konsekvens_tg2, R.string.fast_tiltak_tg2),
    "TG3" to listOf(R.string.fast_vurdering_tg3, R.string.fast_konsekvens_tg3, R.string.fast_tiltak_tg3),
    null to listOf(R.string.fast_vurdering_ingen, R.string.fast_konsekvens_ingen, R.string.fast_tiltak_ingen),
)

/**
 * Fyller de tomme tekstfeltene i utkastet med faste tekster for graden. Tekst som står, blir
 * stående. En del uten TG får ingen grad.
 */
fun tilAnsvarlig(f: UtkastFelt, ingenTg: Boolean): UtkastFelt {
    // For parts without a grade, any existing tg is cleared, and null selects the ungraded texts.
    val tg = if (ingenTg) null else f.tg
    // If tg is not a map key, such as "TG4", f is returned untouched with no texts filled.
    val (vurdering, konsekvens, tiltak) = FASTE_TEKSTER[tg] ?: return f
    // ifBlank keeps any text that has non-whitespace content. With tg "TG2", a blank konsekvens
    // gets the fixed TG2 text, while a written tiltak stays.
    return f.copy(
        tg = tg,
        vurderingAvAvvik = f.vurderingAvAvvik.ifBlank { Api.tekst(vurdering) },
        konsekvens = f.konsekvens.ifBlank { Api.tekst(konsekvens) },
        tiltak = f.tiltak.ifBlank { Api.tekst(tiltak) },
    )
}
