package dev.lanmerel.bundle

/**
 * Constants of the `.ktx` header.
 */
object KtxHeader {
    /** ASCII "KTOY". */
    val MAGIC: ByteArray = byteArrayOf(0x4B, 0x54, 0x4F, 0x59)

    /** Header size in bytes. */
    const val HEADER_SIZE: Int = 14

    /** Current bundle format version. */
    const val CURRENT_FORMAT_VERSION: Short = 2

    /** Ed25519 signature size in bytes. */
    const val SIGNATURE_SIZE: Int = 64
}
