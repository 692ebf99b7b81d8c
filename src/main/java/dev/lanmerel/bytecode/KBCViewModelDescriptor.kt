package dev.lanmerel.bytecode

/**
 * A view model: its init function, its event handlers by event name and its state fields.
 * [typeIndex] is its index in the type pool, -1 when it has none.
 */
data class KBCViewModelDescriptor(
    val name: String,
    val initFunctionIndex: Int,
    val eventHandlers: Map<String, Int>,
    val stateFlowFields: List<String>,
    val typeIndex: Int = -1
)
