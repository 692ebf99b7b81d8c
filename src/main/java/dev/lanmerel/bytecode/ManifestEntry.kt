package dev.lanmerel.bytecode

/**
 * One entry of the adapter, constructor or capability manifest.
 */
data class ManifestEntry(
    val id: Int,
    val name: String,
    val required: Boolean
)
