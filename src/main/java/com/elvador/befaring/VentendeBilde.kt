package com.elvador.befaring

import android.net.Uri

/** Et bilde som venter på lasting opp — med midlertidig fil å rydde opp etterpå. */
internal class VentendeBilde(val uri: Uri, val slettEtterpaa: Boolean)
