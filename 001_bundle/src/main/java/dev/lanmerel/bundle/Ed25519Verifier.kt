package dev.lanmerel.bundle

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Verifies a `.ktx` bundle's Ed25519 signature using BouncyCastle's
 * low-level API. A bundle verifies against exactly one public key.
 */
object Ed25519Verifier {

    const val KEY_SIZE = 32
    const val SIGNATURE_SIZE = 64

    /**
     * Verifies [bundleBytes]'s trailing signature against [publicKey]. The
     * signature is this bundle's final [SIGNATURE_SIZE] bytes, and everything
     * preceding it is the signed payload.
     *
     * @param bundleBytes the complete `.ktx` file.
     * @param publicKey 32-byte Ed25519 raw public key.
     * @throws LanmerelBundleSignatureException if verification fails (tampered
     *   bytes, wrong key, or a bundle too small to carry any signature).
     */
    fun verify(bundleBytes: ByteArray, publicKey: ByteArray) {
        // A wrong key length is a caller error (IllegalArgumentException), not a signature
        // failure.
        require(publicKey.size == KEY_SIZE) {
            "Ed25519 public key must be $KEY_SIZE bytes, got ${publicKey.size}"
        }

        // A bundle of exactly 64 bytes passes this check and is verified over an empty payload.
        if (bundleBytes.size < SIGNATURE_SIZE) {
            throw LanmerelBundleSignatureException(
                "Bundle too small to contain a signature (${bundleBytes.size} bytes)"
            )
        }

        // For a 200-byte bundle, the payload is bytes 0–135 and the signature is bytes 136–199.
        val payload = bundleBytes.copyOfRange(0, bundleBytes.size - SIGNATURE_SIZE)
        val signature = bundleBytes.copyOfRange(bundleBytes.size - SIGNATURE_SIZE, bundleBytes.size)

        val pubKey = Ed25519PublicKeyParameters(publicKey, 0)
        val verifier = Ed25519Signer()
        verifier.init(false, pubKey)
        verifier.update(payload, 0, payload.size)

        if (!verifier.verifySignature(signature)) {
            throw LanmerelBundleSignatureException(
                "Bundle signature verification failed. The bundle may be corrupted, " +
                    "tampered with, or signed with a different key. Refusing to load."
            )
        }
    }

    /**
     * True if [signature] consists only of zero bytes, the placeholder an
     * unsigned bundle carries in its signature field.
     */
    fun isUnsigned(signature: ByteArray): Boolean = signature.all { it == 0.toByte() }
}
