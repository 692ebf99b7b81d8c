package dev.lanmerel.bundle

/**
 * KTX section type constants:
 *
 * 1. STRING_POOL
 * 2. MODIFIER_TABLE
 * 3. ADAPTER_MANIFEST
 * 4. CONSTRUCTOR_MANIFEST
 * 5. CAPABILITY_MANIFEST
 * 6. FUNCTION_TABLE
 * 7. CODE
 * 8. DEBUG_INFO
 * 9. ENTRY_POINTS
 * 10. BUNDLE_METADATA
 * 11. TYPE_POOL
 */
object KtxSectionType {
    /**
     * Codes run without gaps from 0x01 to 0x0B in the order listed above.
     */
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
     * A new constant must also be added to ALL, which lists every type by hand.
     */
    const val TYPE_POOL: Byte = 0x0B

    /** All known section types. */
    val ALL: Set<Byte> = setOf(
        STRING_POOL, MODIFIER_TABLE, ADAPTER_MANIFEST,
        CONSTRUCTOR_MANIFEST, CAPABILITY_MANIFEST,
        FUNCTION_TABLE, CODE, DEBUG_INFO,
        ENTRY_POINTS, BUNDLE_METADATA, TYPE_POOL
    )
}
