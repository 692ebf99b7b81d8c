package dev.lanmerel.bytecode

/**
 * A compiled function: its descriptor, its code and, when present, its debug line numbers.
 */
class KBCFunction(
    val index: Int,
    val name: String,
    val localCount: Int,
    val parameterCount: Int,
    val isSuspendable: Boolean,
    val isComposable: Boolean,
    val code: ByteArray,
    val exceptionHandlers: List<KBCExceptionHandler>,
    val continuationTable: List<KBCContinuationEntry> = emptyList(),
    val debugLineNumbers: IntArray? = null
)

/**
 * Where a suspended function resumes for a given continuation id.
 */
data class KBCContinuationEntry(
    val continuationId: Int,
    val resumePC: Int
)

/**
 * A try range and its handler. An [exceptionTypeIdx] of -1 catches any exception type.
 */
data class KBCExceptionHandler(
    val tryStartPC: Int,
    val tryEndPC: Int,
    val handlerPC: Int,
    val exceptionTypeIdx: Int
)
