/*
 * Exercises each public piece end to end: the demo generator's command line and signed output, the
 * writer's byte layout, the round trip through the reader, Ed25519 signing and verification, and
 * compression. Most tests start from fullBundle and a fresh key pair. The pair's first half, the
 * seed, goes to Ed25519Signer, and its second half, the public key, goes to KtxReader or
 * Ed25519Verifier. Header and section checks read raw bytes through ByteBuffer and sectionFrames
 * instead of the reader, so they test the writer's layout on its own.
 */
package dev.lanmerel.bundle

import dev.lanmerel.bytecode.KBCComposableDescriptor
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** One test for each job of the library. */
class BundleJobsTest {

    @Test
    fun `demo generator writes a bundle that the reader reads`(@TempDir dir: Path) {
        // The out directory doesn't exist in the fresh temp dir, so reading the file afterwards
        // also shows that main creates missing parent directories.
        val file = dir.resolve("out/demo.ktx").toFile()
        val printed = ByteArrayOutputStream()
        // System.out is swapped for a buffer to capture main's one printed line and is restored in
        // finally, so a throwing main can't leave later tests writing into the buffer.
        val stdout = System.out
        System.setOut(PrintStream(printed))
        try {
            DemoBundleGenerator.main(arrayOf(file.path, "mydemo"))
        } finally {
            System.setOut(stdout)
        }
        val bytes = file.readBytes()
        assertEquals("Generated demo bundle: ${file.absolutePath} (${bytes.size} bytes)", printed.toString().trim())
        // The flags word sits at byte offset 8; with no signer the demo is marked unsigned, and
        // debug info is present as well.
        assertEquals(KtxFlags.DEBUG_INFO_PRESENT or KtxFlags.UNSIGNED, ByteBuffer.wrap(bytes).getInt(8))
        // Reading works only with verifySignature = false, because the demo file carries no real
        // signature.
        val demo = KtxReader(verifySignature = false).read(bytes)
        assertEquals("mydemo", demo.id)
        assertEquals(mapOf("main" to 0), demo.entryPoints)
        assertEquals(listOf(KBCComposableDescriptor(0, "main")), demo.composables)
        // A missing output path argument is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { DemoBundleGenerator.main(emptyArray()) }

        val (seed, publicKey) = Ed25519Signer.generateKeyPair()
        // Without an id, generateSigned names the bundle "demo". The read succeeds only because
        // the signature verifies under the matching public key.
        assertEquals("demo", KtxReader(publicKey).read(DemoBundleGenerator.generateSigned(privateKey = seed)).id)
    }

    @Test
    fun `writer lays out the header, the sections and the signature`() {
        val (seed, publicKey) = Ed25519Signer.generateKeyPair()
        // Both debug info and compression are switched on so that the header flags and the
        // compressed sections can be checked below.
        val bytes = KtxWriter(debugMode = true, compress = true).write(fullBundle(), Ed25519Signer(seed))
        val header = ByteBuffer.wrap(bytes)
        assertContentEquals(KtxHeader.MAGIC, bytes.copyOf(4))
        assertEquals(2, header.getShort(4).toInt())
        assertEquals(3, header.getShort(6).toInt())
        // A signed bundle carries DEBUG_INFO_PRESENT alone, without UNSIGNED.
        assertEquals(KtxFlags.DEBUG_INFO_PRESENT, header.getInt(8))
        val frames = sectionFrames(bytes)
        // The section types must appear in exactly this order, which differs from the numeric
        // order of the type bytes.
        assertEquals(listOf<Byte>(1, 3, 4, 5, 2, 6, 7, 8, 9, 11, 10), frames.map { it.first })
        // Only types 2, 7 and 8 have 1 in the byte after the type. fullBundle's comment says its
        // modifier table, code and debug lines are the parts large enough to be compressed.
        assertEquals(listOf<Byte>(2, 7, 8), frames.filter { bytes[it.second + 1] == 1.toByte() }.map { it.first })
        Ed25519Verifier.verify(bytes, publicKey)
    }

    @Test
    fun `reader gives back every field the writer wrote`() {
        val (seed, publicKey) = Ed25519Signer.generateKeyPair()
        val written = fullBundle()
        // The reader is built with the matching public key, signature checking on, and 2 and 3 as
        // its version limits.
        val read = KtxReader(publicKey, true, 2, 3).read(KtxWriter(true, true).write(written, Ed25519Signer(seed)))

        assertEquals(written.id, read.id)
        // The read format version comes from the writer's current format, not from the bundle's
        // own formatVersion field, which is 1 here.
        assertEquals(KtxHeader.CURRENT_FORMAT_VERSION.toInt(), read.formatVersion)
        assertEquals(written.minRuntimeVersion, read.minRuntimeVersion)
        // The writer interns every name into the pool, so the read pool keeps the two written
        // strings first and may add more after them. StringPool gives each string only one index,
        // so the pool holds no duplicates.
        assertEquals(written.stringPool, read.stringPool.take(2))
        assertEquals(read.stringPool.distinct(), read.stringPool)
        assertEquals(written.capabilityManifest, read.capabilityManifest)
        assertEquals(written.adapterManifest, read.adapterManifest)
        assertEquals(written.constructorManifest, read.constructorManifest)
        // Byte arrays compare by identity, so each one is turned into a list before comparing.
        assertEquals(written.modifierTable.map { it.toList() }, read.modifierTable.map { it.toList() })
        assertEquals(written.functions.size, read.functions.size)
        // KBCFunction is a plain class with identity equality, so its fields are compared one by
        // one. debugLineNumbers is null on both sides for the second function.
        written.functions.zip(read.functions).forEach { (w, r) ->
            assertEquals(listOf(w.index, w.name, w.localCount, w.parameterCount, w.isSuspendable, w.isComposable),
                listOf(r.index, r.name, r.localCount, r.parameterCount, r.isSuspendable, r.isComposable))
            assertContentEquals(w.code, r.code)
            assertEquals(w.exceptionHandlers, r.exceptionHandlers)
            assertEquals(w.continuationTable, r.continuationTable)
            assertContentEquals(w.debugLineNumbers, r.debugLineNumbers)
        }
        assertEquals(written.entryPoints, read.entryPoints)
        assertEquals(written.composables, read.composables)
        assertEquals(written.viewModels, read.viewModels)
        assertEquals(written.minAppVersion, read.minAppVersion)
    }

    @Test
    fun `a generated key pair signs a payload that verifies`() {
        val (seed, publicKey) = Ed25519Signer.generateKeyPair()
        val payload = "payload".toByteArray()
        val signature = Ed25519Signer(seed).sign(payload)
        // Ed25519 signatures are always 64 bytes.
        assertEquals(64, signature.size)
        // The verifier takes the payload with its 64-byte signature appended at the end, the same
        // place the writer puts it in a file.
        Ed25519Verifier.verify(payload + signature, publicKey)
        assertFalse(Ed25519Verifier.isUnsigned(signature))
        assertTrue(Ed25519Verifier.isUnsigned(ByteArray(64)))
    }

    @Test
    fun `a compressed payload decompresses to the same bytes`() {
        // A pattern repeating every 10 bytes compresses well, so the compressed form must come out
        // smaller than 1000 bytes.
        val data = ByteArray(1000) { (it % 10).toByte() }
        val (compressed, isCompressed) = BundleCompressor.compress(data, BundleCompressor.DEFAULT_QUALITY)
        assertTrue(isCompressed)
        assertTrue(compressed.size < data.size)
        assertContentEquals(data, BundleCompressor.decompress(compressed, true, data.size))
        // BundleCompressor.decompress and BundleDecompressor.decompress must give the same bytes,
        // given the compressed flag and the original size.
        assertContentEquals(data, BundleDecompressor.decompress(compressed, true, data.size))
    }
}
