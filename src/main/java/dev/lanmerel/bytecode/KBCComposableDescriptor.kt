package dev.lanmerel.bytecode

/**
 * A composable function the bundle exposes.
 */
data class KBCComposableDescriptor(
    val functionIndex: Int,
    val name: String,
    val parameterNames: List<String> = emptyList(),
    val hasDefaults: Boolean = false,
    val isNativeCapability: Boolean = false,
    val capabilityId: Int = 0
)
