package dev.lanmerel.bundle

/**
 * Type codes run from 0x01 to 0x0A with no gaps.
 */
object KtxSectionType {
    const val STRING_POOL: Byte = 0x01
    const val MODIFIER_TABLE: Byte = 0x02
    const val ADAPTER_MANIFEST: Byte = 0x03
    const val CONSTRUCTOR_MANIFEST: Byte = 0x04
    const val CAPABILITY_MANIFEST: Byte = 0x05
    const val FUNCTION_TABLE: Byte = 0x06
    const val CODE: Byte = 0x07
    const val DEBUG_INFO: Byte = 0x08
    const val ENTRY_POINTS: Byte = 0x09
    const val BUNDLE_METADATA: Byte = 0x0A

    /**
     * A new constant must also be added here, or it is treated as unknown.
     */
    val ALL: Set<Byte> = setOf(
        STRING_POOL, MODIFIER_TABLE, ADAPTER_MANIFEST, CONSTRUCTOR_MANIFEST,
        CAPABILITY_MANIFEST, FUNCTION_TABLE, CODE, DEBUG_INFO, ENTRY_POINTS, BUNDLE_METADATA,
    )
}
