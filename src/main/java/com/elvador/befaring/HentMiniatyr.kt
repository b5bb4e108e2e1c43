package com.elvador.befaring

import androidx.compose.ui.graphics.asImageBitmap

/** Miniatyr av bildedata, eller null når bildet ikke kan leses. */
internal suspend fun hentMiniatyr(data: ByteArray) = Bildehjelp.miniatyr(data)?.asImageBitmap()
