/*
 * Defines the extra fields each building part carries, looked up in SAERFELT by the part's key; a
 * key not in the map has no entry there. Each Saerfelt pairs a storage key, a string-resource
 * label and a Slag saying what kind of value it holds, built by the private helpers below.
 * tallTekst prints whole numbers without decimals and others with a decimal comma, so 3.0 gives
 * "3" and 2.5 gives "2,5"; values of 1e15 or more in size skip the whole-number form. lesTall
 * reverses this, so " 2,5 " reads as 2.5 and unparsable text gives null.
 */
package com.elvador.befaring

import kotlin.math.abs
import kotlin.math.round

/** Ekstra felt for en byggdel: nøkkel, etikett (strengressurs) og slag. */
data class Saerfelt(val nokkel: String, val etikett: Int, val slag: Slag)

// Delte lister for byggdeler med samme særfelt.
private val fukt: List<Saerfelt> = listOf(
    jaNeiFelt("inspisertInnvendig", R.string.sf_inspisertInnvendig),
    jaNeiFelt("saltutslag", R.string.sf_saltutslag),
    jaNeiFelt("lukt", R.string.sf_lukt)
)

/**
 * Railing height is in centimetres and opening in millimetres, and this one list serves both
 * balkong and rekkverk.
 */
private val rekkverk: List<Saerfelt> = listOf(
    tallFelt("rekkverkshoydeCm", R.string.sf_rekkverkshoydeCm, R.string.enhet_cm),
    tallFelt("rekkverkAapningMm", R.string.sf_rekkverkAapningMm, R.string.enhet_mm)
)

// Særfelt per byggdel, slått opp på byggdelens nøkkel.
val SAERFELT: Map<String, List<Saerfelt>> = mapOf(
    "vatrom" to listOf(
        tallFelt("fallMm", R.string.sf_fallMm, R.string.enhet_mm),
        tekstFelt("fallFraTil", R.string.sf_fallFraTil),
        tekstFelt("slukmateriale", R.string.sf_slukmateriale),
        jaNeiFelt("klemringSynlig", R.string.sf_klemringSynlig),
        jaNeiFelt("hulltakingUtfort", R.string.sf_hulltakingUtfort),
        tekstFelt("hulltakingSted", R.string.sf_hulltakingSted),
        tekstFelt("hulltakingIkkeGrunn", R.string.sf_hulltakingIkkeGrunn)
    ),
    "kjokken" to listOf(
        jaNeiFelt("lekkasjestopper", R.string.sf_lekkasjestopper),
        valgFelt("avtrekkstype", R.string.sf_avtrekkstype, listOf("ut", "kullfilter", "ingen"))
    ),
    "vann_avlop" to listOf(
        tekstFelt("rormateriale", R.string.sf_rormateriale),
        jaNeiFelt("fordelerskap", R.string.sf_fordelerskap),
        tekstFelt("stoppekranPlassering", R.string.sf_stoppekranPlassering)
    ),
    "bereder" to listOf(
        tallFelt("berederVolumL", R.string.sf_berederVolumL, R.string.enhet_liter),
        jaNeiFelt("slukIRom", R.string.sf_slukIRom),
        valgFelt("tilkobling", R.string.sf_tilkobling, listOf("fast", "støpsel"))
    ),
    "ventilasjon" to listOf(
        valgFelt("ventilasjonstype", R.string.sf_ventilasjonstype, listOf("naturlig", "mekanisk", "balansert")),
        tekstFelt("filterSistByttet", R.string.sf_filterSistByttet)
    ),
    "tak" to listOf(
        valgFelt("inspeksjonsmaate", R.string.sf_inspeksjonsmaate, listOf("stige", "bakken", "drone", "takluke", "ikke_inspisert")),
        jaNeiFelt("snofangere", R.string.sf_snofangere)
    ),
    "loft" to listOf(tekstFelt("stikktakingSteder", R.string.sf_stikktakingSteder)),
    "vinduer_dorer" to listOf(
        tallFelt("punkterteRuter", R.string.sf_punkterteRuter, R.string.enhet_stk),
        aarFelt("glassAar", R.string.sf_glassAar)
    ),
    "balkong" to rekkverk,
    "rekkverk" to rekkverk,
    "krypkjeller" to fukt,
    "rom_under_terreng" to fukt,
    "grunn_drenering" to listOf(
        aarFelt("dreneringsaar", R.string.sf_dreneringsaar),
        tekstFelt("nedlopUtslipp", R.string.sf_nedlopUtslipp)
    ),
    "terreng" to listOf(tekstFelt("fallPerFasade", R.string.sf_fallPerFasade)),
    "el_anlegg" to listOf(
        aarFelt("sisteElTilsyn", R.string.sf_sisteElTilsyn),
        jaNeiFelt("anbefalElKontroll", R.string.sf_anbefalElKontroll)
    ),
    "lovlighet" to listOf(tekstFelt("brukMotTegning", R.string.sf_brukMotTegning)),
    "brann_hms" to listOf(
        jaNeiFelt("roykvarslere", R.string.sf_roykvarslere),
        jaNeiFelt("slukkeutstyr", R.string.sf_slukkeutstyr),
        tekstFelt("romningsveiMaal", R.string.sf_romningsveiMaal)
    )
)

/**
 * Yes/no field; the helpers below differ only in the Slag they attach.
 */
private fun jaNeiFelt(n: String, e: Int) = Saerfelt(n, e, Slag.JaNei)

private fun tekstFelt(n: String, e: Int) = Saerfelt(n, e, Slag.Tekst)

/**
 * Only numeric fields carry a unit, as a string-resource id passed into Slag.Tall.
 */
private fun tallFelt(n: String, e: Int, enhet: Int) = Saerfelt(n, e, Slag.Tall(enhet))

/**
 * Year fields get Slag.Aar and, unlike tallFelt, no unit.
 */
private fun aarFelt(n: String, e: Int) = Saerfelt(n, e, Slag.Aar)

/**
 * The choices are raw stored values such as "kullfilter", not resource ids.
 */
private fun valgFelt(n: String, e: Int, valg: List<String>) = Saerfelt(n, e, Slag.Valg(valg))

/** Ren sifferverdi når tallet er helt, ellers med komma. */
fun tallTekst(t: Double): String = if (t == round(t) && abs(t) < 1e15) t.toLong().toString() else t.toString().replace('.', ',')

/** Godtar både komma og punktum fra tastaturet. */
fun lesTall(tekst: String): Double? = tekst.trim().replace(',', '.').toDoubleOrNull()
