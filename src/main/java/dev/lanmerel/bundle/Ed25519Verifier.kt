package dev.lanmerel.bundle

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

/**
 * Ed25519 signature verification using Bouncy Castle.
 *
 * Returns normally when the signature verifies against publicKey and payload.
 * Throws when verification fails.
 */
object Ed25519Verifier {

    /** Ed25519 public key size in bytes */
    const val KEY_SIZE = 32

    /** Ed25519 signature size in bytes */
    const val SIGNATURE_SIZE = 64

    /**
     * Verify Ed25519 signature of [bundleBytes] using [publicKey].
     *
     * Splits the bundle into payload (all bytes except the trailing
     * [SIGNATURE_SIZE] signature bytes) and the signature. Verifies
     * using Ed25519.
     *
     * Returns normally when signature is valid.
     * Throws [LanmerelBundleSignatureException] when verification fails.
     *
     * @param bundleBytes the full KTX bundle bytes (payload + trailing signature)
     * @param publicKey the 32-byte Ed25519 public key
     * @throws LanmerelBundleSignatureException if the bundle is too small to contain a signature or verification fails
     * @throws IllegalArgumentException if the public key is not 32 bytes
     */
    fun verify(bundleBytes: ByteArray, publicKey: ByteArray) {
        // A wrong-length key throws IllegalArgumentException, not LanmerelBundleSignatureException,
        // so callers catching only the latter will not catch it.
        require(publicKey.size == KEY_SIZE) {
            "Ed25519 public key must be $KEY_SIZE bytes, got ${publicKey.size}"
        }
        // Exactly 64 bytes passes this check and is verified against an empty payload.
        if (bundleBytes.size < SIGNATURE_SIZE) {
            throw LanmerelBundleSignatureException(
                "Bundle too small to contain a signature (${bundleBytes.size} bytes)"
            )
        }

        // For a 1000-byte bundle the payload is bytes 0..935 (936 bytes) and the signature is
        // bytes 936..999.
        val payloadLength = bundleBytes.size - SIGNATURE_SIZE
        val payload = bundleBytes.copyOfRange(0, payloadLength)
        val signature = bundleBytes.copyOfRange(payloadLength, bundleBytes.size)

        val pubKey = Ed25519PublicKeyParameters(publicKey, 0)
        val verifier = org.bouncycastle.crypto.signers.Ed25519Signer()
        verifier.init(false, pubKey)
        verifier.update(payload, 0, payload.size)

        // Any mismatch in payload, signature or key gives the same exception; the cause is not
        // distinguished.
        if (!verifier.verifySignature(signature)) {
            throw LanmerelBundleSignatureException(
                "Bundle signature verification failed. " +
                "The bundle may be corrupted, tampered with, or signed with a different key. " +
                "Refusing to load."
            )
        }
    }

    /**
     * Check whether a signature field is "unsigned" (all zeros).
     */
    fun isUnsigned(signature: ByteArray): Boolean = signature.all { it == 0.toByte() }
}
