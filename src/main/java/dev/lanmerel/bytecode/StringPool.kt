package dev.lanmerel.bytecode

/**
 * The bundle's strings in index order. Each string keeps the index it was first given.
 */
class StringPool private constructor(private val strings: MutableList<String>) {

    private val indices = HashMap<String, Int>()

    init {
        strings.forEachIndexed { i, s -> indices.putIfAbsent(s, i) }
    }

    /** Returns the index of [s], appending it when the pool doesn't hold it yet. */
    fun intern(s: String): Int = indices.getOrPut(s) {
        strings.add(s)
        strings.size - 1
    }

    fun toList(): List<String> = strings.toList()

    companion object {
        fun fromList(list: List<String>): StringPool = StringPool(list.toMutableList())
    }
}
