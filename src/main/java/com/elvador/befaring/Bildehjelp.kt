/*
 * Turns a content Uri into JPEG bytes, and turns byte data into small preview bitmaps. lagJpeg
 * opens the Uri three times (for bounds, pixels and EXIF), so the source must be readable more
 * than once. Both methods return null instead of throwing on unreadable, undecodable or oversized
 * input.
 */
package com.elvador.befaring

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max

/**
 * Gjor et bilde om til JPEG: laster inn i lavere
 * opplosning, retter eventuell rotasjon fra kameraets EXIF, og
 * komprimerer til JPEG med storste side pa hoyst 2000 punkter.
 */
object Bildehjelp {

    private const val MAKS = 2000

    fun lagJpeg(context: Context, uri: Uri): ByteArray? {
        return try {
            val cr = context.contentResolver
            // forste pass: bare mal opplosningen, lastes ikke inn
            val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, info) }
            if (info.outWidth <= 0 || info.outHeight <= 0) return null

            var skala = 1
            // Picks the largest power-of-two sample size that keeps the longer side at least MAKS.
            // For example, with 5000 px: 5000/2 = 2500 ≥ 2000, so skala = 2; then 5000/4 = 1250 <
            // 2000 stops the loop, and decoding happens at about 2500 px.
            while (max(info.outWidth, info.outHeight) / (skala * 2) >= MAKS) skala *= 2

            val alt = BitmapFactory.Options().apply { inSampleSize = skala }
            val original = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, alt) }
                ?: return null

            // If EXIF reading fails, it falls back to no rotation, so a missing or broken tag
            // never blocks the conversion.
            val retning = try {
                cr.openInputStream(uri)?.use { input ->
                    when (ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                    )) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                } ?: 0f
            } catch (e: IOException) {
                0f
            }

            val maksStorste = max(original.width, original.height)
            // Exact downscale after sampling: a longest side of 2500 gives 0.8, which lands on
            // 2000.
            val skaler = if (maksStorste > MAKS) MAKS.toFloat() / maksStorste else 1f
            val matrise = Matrix()
            // Scaling is applied before rotation. Only 90, 180 and 270 are handled; flipped
            // orientations fall to 0 and are left as is.
            if (skaler < 1f) matrise.postScale(skaler, skaler)
            if (retning != 0f) matrise.postRotate(retning)

            val klart = Bitmap.createBitmap(
                original, 0, 0, original.width, original.height, matrise, true,
            )
            val ut = ByteArrayOutputStream()
            // Uses quality 80. A failed compress yields null, not an empty array.
            if (klart.compress(Bitmap.CompressFormat.JPEG, 80, ut)) ut.toByteArray() else null
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: OutOfMemoryError) {
            // Catching OutOfMemoryError lets a very large image produce null instead of crashing.
            null
        }
    }

    /** Liten forhåndsvisning av et bilde fra bildedata. */
    fun miniatyr(data: ByteArray): Bitmap? = try {
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, info)
        if (info.outWidth <= 0 || info.outHeight <= 0) {
            null
        } else {
            var skala = 1
            // Uses the same halving rule with 300 as the floor, so previews decode with a longest
            // side below 600 px.
            while (max(info.outWidth, info.outHeight) / (skala * 2) >= 300) skala *= 2
            val alt = BitmapFactory.Options().apply { inSampleSize = skala }
            BitmapFactory.decodeByteArray(data, 0, data.size, alt)
        }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: OutOfMemoryError) {
        null
    }
}
