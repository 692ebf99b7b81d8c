/*
 * Returns decompressed bundle bytes: uncompressed input passes through unchanged, Brotli input is
 * decoded fully into memory, and any decoding failure becomes a LanmerelBundleMalformedException
 * that keeps the cause.
 */
package dev.lanmerel.bundle

import org.brotli.dec.BrotliInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Decompresses a Brotli-compressed Lanmerel bundle.
 *
 * Uses the pure-Java Brotli decoder (org.brotli:dec).
 */
object BundleDecompressor {

    fun decompress(data: ByteArray, compressed: Boolean, expectedSize: Int): ByteArray {
        if (!compressed) return data
        try {
            // expectedSize only presizes the buffer: a negative value becomes zero, and the output
            // may grow beyond it.
            val output = ByteArrayOutputStream(expectedSize.coerceAtLeast(0))
            BrotliInputStream(ByteArrayInputStream(data)).use { brotli ->
                brotli.copyTo(output)
            }
            return output.toByteArray()
        } catch (e: Exception) {
            throw LanmerelBundleMalformedException("Brotli decompression failed: ${e.message}", e)
        }
    }
}
