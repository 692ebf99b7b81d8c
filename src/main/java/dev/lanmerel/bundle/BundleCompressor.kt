package dev.lanmerel.bundle

import com.aayushatharva.brotli4j.Brotli4jLoader
import com.aayushatharva.brotli4j.encoder.Encoder

/**
 * Brotli compression for KTX bundles.
 *
 * Uses brotli4j for Brotli compression. Requires native library availability;
 * falls back to uncompressed on platforms where it's not present.
 */
object BundleCompressor {

    /** Default Brotli quality. */
    const val DEFAULT_QUALITY = 6

    /** Only compress payloads at least this large (bytes) */
    const val MIN_COMPRESS_SIZE = 64

    /** Detect if brotli4j is available on this platform. */
    private val brotliAvailable: Boolean by lazy {
        // Checked once per process; any load failure makes every later compress call return its
        // input unchanged with the flag false.
        try {
            Brotli4jLoader.ensureAvailability()
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Attempt to Brotli-compress [data].
     *
     * Returns Pair(outputBytes, isCompressed).
     * isCompressed=false when:
     *   - data is below MIN_COMPRESS_SIZE
     *   - brotli4j native library is not available on this platform
     */
    fun compress(data: ByteArray, quality: Int = DEFAULT_QUALITY): Pair<ByteArray, Boolean> {
        // Payloads under 64 bytes, including empty ones, come back as the same array with the flag
        // false, so callers must keep the flag.
        if (data.size < MIN_COMPRESS_SIZE) return Pair(data, false)
        if (!brotliAvailable) return Pair(data, false)

        // Quality is passed to the encoder without a range check here.
        val params = Encoder.Parameters().setQuality(quality)
        val compressed = Encoder.compress(data, params)
        return Pair(compressed, true)
    }

    /**
     * Decompress [data] using Brotli if [compressed] is true.
     *
     * Delegates to BundleDecompressor.
     */
    fun decompress(data: ByteArray, compressed: Boolean, expectedSize: Int): ByteArray {
        return BundleDecompressor.decompress(data, compressed, expectedSize)
    }
}
