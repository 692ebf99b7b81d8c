package dev.lanmerel.bundle

/**
 * Each flag is a distinct bit, so flags combine with bitwise or.
 */
object KtxFlags {
    /** The bundle carries debug information. */
    const val DEBUG_INFO_PRESENT = 0x01

    /** The bundle is not signed. */
    const val UNSIGNED = 0x02
}
