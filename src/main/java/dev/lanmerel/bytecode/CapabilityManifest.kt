package dev.lanmerel.bytecode

/**
 * The capabilities a bundle asks of the host.
 */
data class CapabilityManifest(
    val requirements: List<CapabilityRequirement>
)

data class CapabilityRequirement(
    val id: Int,
    val name: String,
    val required: Boolean
)
