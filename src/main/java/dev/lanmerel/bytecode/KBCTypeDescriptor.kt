package dev.lanmerel.bytecode

/**
 * A type of the bundle's type pool. [kind]'s ordinal is the byte written for it.
 */
data class KBCTypeDescriptor(
    val name: String,
    val kind: Kind,
    val fieldNames: List<String>,
    val fieldTypeIndices: List<Int>,
    val superTypeIndex: Int
) {
    enum class Kind { CLASS, INTERFACE, OBJECT, ENUM }
}
