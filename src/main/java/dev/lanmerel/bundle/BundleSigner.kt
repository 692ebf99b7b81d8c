package dev.lanmerel.bundle

/**
 * A signing strategy for Lanmerel bundles.
 */
interface BundleSigner {
    /**
     * Returns a [KtxHeader.SIGNATURE_SIZE]-byte Ed25519 signature over [payload],
     * where [payload] is every byte of the `.ktx` preceding the signature field.
     */
    fun sign(payload: ByteArray): ByteArray
}
