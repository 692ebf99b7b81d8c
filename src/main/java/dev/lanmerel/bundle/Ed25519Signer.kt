package dev.lanmerel.bundle

import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator

/**
 * Ed25519 bundle signer. Signs bundle payloads with a private key seed.
 *
 * Usage:
 * ```kotlin
 * val keyPair = Ed25519Signer.generateKeyPair()
 * val signer = Ed25519Signer(keyPair.first) // private key seed (32 bytes)
 * val ktxBytes = writer.write(bundle, signer)
 * ```
 */
class Ed25519Signer(privateKeySeed: ByteArray) : BundleSigner {

    companion object {
        const val SIGNATURE_SIZE = 64
        const val KEY_SIZE = 32

        /** Generate a new Ed25519 key pair. Returns (privateKeySeed, publicKey) both 32 bytes. */
        fun generateKeyPair(): Pair<ByteArray, ByteArray> {
            val generator = Ed25519KeyPairGenerator()
            generator.init(Ed25519KeyGenerationParameters(SecureRandom()))
            val keyPair = generator.generateKeyPair()
            // encoded yields the 32-byte seed, the form the constructor accepts, so the pair can
            // feed straight into Ed25519Signer.
            val privateBytes = (keyPair.private as Ed25519PrivateKeyParameters).encoded
            val publicBytes = (keyPair.public as Ed25519PublicKeyParameters).encoded
            return Pair(privateBytes, publicBytes)
        }
    }

    private val privateKey: Ed25519PrivateKeyParameters

    init {
        // A wrong-length seed fails here with IllegalArgumentException, at construction rather
        // than at the first sign call.
        require(privateKeySeed.size == KEY_SIZE) {
            "Ed25519 private key seed must be $KEY_SIZE bytes, got ${privateKeySeed.size}"
        }
        privateKey = Ed25519PrivateKeyParameters(privateKeySeed, 0)
    }

    override fun sign(payload: ByteArray): ByteArray {
        // A fresh signer per call means calls never share buffered input, so one instance can sign
        // any number of payloads.
        val signer = org.bouncycastle.crypto.signers.Ed25519Signer()
        signer.init(true, privateKey)
        signer.update(payload, 0, payload.size)
        // Always 64 bytes (SIGNATURE_SIZE), which the verifier expects as the last bytes of the
        // bundle.
        return signer.generateSignature()
    }
}
