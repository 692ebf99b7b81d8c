/*
 * Shared test fixtures. fullBundle builds one bundle that fills every field. sectionFrames walks a
 * written file's section frames, so tests can find and patch sections by type without going
 * through the reader.
 */
package dev.lanmerel.bundle

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.CapabilityRequirement
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCContinuationEntry
import dev.lanmerel.bytecode.KBCExceptionHandler
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.ManifestEntry
import java.nio.ByteBuffer

/**
 * A bundle with every section filled; its modifier table, code and debug lines are large
 * enough to be compressed. It needs runtime version 3.
 */
fun fullBundle() = LanmerelBundle(
    "shop", 1, 3, listOf("shop", "main"), emptyList(),
    CapabilityManifest(listOf(CapabilityRequirement(5, "camera", true))),
    listOf(
        KBCFunction(
            0, "main", 3, 1, false, true, ByteArray(100) { (it % 7).toByte() },
            listOf(KBCExceptionHandler(0, 10, 20, -1)), debugLineNumbers = IntArray(20) { it + 1 }
        ),
        KBCFunction(
            1, "load", 2, 0, true, false, byteArrayOf(1, 2, 3), listOf(KBCExceptionHandler(2, 4, 6, 0)),
            listOf(KBCContinuationEntry(1, 4), KBCContinuationEntry(2, 8))
        )
    ),
    listOf(KBCComposableDescriptor(0, "main", listOf("title", "count"), true, true, 5)),
    listOf(KBCViewModelDescriptor("CartViewModel", 1, mapOf("onAdd" to 1, "onClear" to 0), listOf("items", "total"))),
    mapOf("main" to 0, "load" to 1),
    ByteArray(0),
    listOf(ManifestEntry(1, "ListAdapter", true)),
    listOf(ManifestEntry(2, "CartItem", false)),
    listOf(ByteArray(40) { 1 }, ByteArray(40) { 2 }),
    minAppVersion = 42,
    typePool = listOf(KBCTypeDescriptor("Cart", KBCTypeDescriptor.Kind.CLASS, listOf("items"), listOf(0), -1))
)

/** Each section frame of a `.ktx` file as (type, offset of the frame), in file order. */
fun sectionFrames(bytes: ByteArray): List<Pair<Byte, Int>> {
    // The buffer reads big-endian, matching how the header and frame fields are checked in the
    // tests.
    val buf = ByteBuffer.wrap(bytes)
    // The first section frame starts right after the fixed-size header.
    var offset = KtxHeader.HEADER_SIZE
    // The short at offset 12 is the number of sections, and it decides how many frames are walked.
    return List(buf.getShort(12).toInt()) {
        // The frame's type and start offset are captured before offset moves on to the next frame.
        val frame = bytes[offset] to offset
        // Each frame is 10 header bytes plus the body length stored as an int at offset + 6. For
        // example, a frame at offset 100 with a 40-byte body puts the next frame at 150.
        offset += 10 + buf.getInt(offset + 6)
        frame
    }
}
