/*
 * Checks the refusals and edge cases behind the round trip: bad signatures, a wrong magic,
 * unsupported versions, broken section framing, sections left out, short payloads and wrong key
 * lengths. Each test instance writes one signed copy and one unsigned, uncompressed copy of
 * fullBundle. Corruption is applied to copies of the unsigned bytes; since their sections are
 * stored raw, a patch at a frame offset lands on that frame's own bytes. Failures are told apart
 * by exception type and, for malformed layouts, by message text.
 */
package dev.lanmerel.bundle

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The rules and refusals that the jobs rest on. */
class BundleRulesTest {

    private val keys = Ed25519Signer.generateKeyPair()
    private val signed = KtxWriter(debugMode = true).write(fullBundle(), Ed25519Signer(keys.first))
    /**
     * compress = false keeps every section body raw, so the offsets patched below point at plain
     * section bytes.
     */
    private val unsigned = KtxWriter(debugMode = true, compress = false).write(fullBundle())

    /**
     * The patch goes into a copy, so unsigned stays intact for the other checks in the same test.
     */
    private fun patched(offset: Int, vararg value: Byte) = unsigned.copyOf().also { value.copyInto(it, offset) }

    @Test
    fun `reader refuses a bundle whose signature does not verify`() {
        val reader = KtxReader(keys.second, currentRuntimeVersion = 3)
        assertFailsWith<LanmerelBundleSignatureException> { reader.read(unsigned) }
        // Changing one byte at offset 20, past the header, breaks the signature over the whole
        // payload.
        assertFailsWith<LanmerelBundleSignatureException> { reader.read(signed.copyOf().also { it[20]++ }) }
        assertFailsWith<LanmerelBundleSignatureException> { KtxReader(Ed25519Signer.generateKeyPair().second).read(signed) }
        // At 63 bytes the file is too short to hold a 64-byte signature.
        assertFailsWith<LanmerelBundleSignatureException> { reader.read(signed.copyOf(63)) }
        // A reader built with all defaults rejects these same signed bytes as malformed, not with
        // a signature error.
        assertFailsWith<LanmerelBundleMalformedException> { KtxReader().read(signed) }
    }

    @Test
    fun `reader refuses a wrong magic and unsupported versions`() {
        assertFailsWith<LanmerelBundleMalformedException> {
            KtxReader(verifySignature = false, currentRuntimeVersion = 3).read(patched(0, 'X'.code.toByte()))
        }
        assertFailsWith<LanmerelBundleVersionException> {
            // Requiring at least format version 3 refuses the file, so the writer's current format
            // version is below 3.
            KtxReader(verifySignature = false, minSupportedFormatVersion = 3, currentRuntimeVersion = 3).read(unsigned)
        }
        assertFailsWith<LanmerelBundleVersionException> {
            // fullBundle needs runtime version 3, so a reader at version 2 refuses it.
            KtxReader(verifySignature = false, currentRuntimeVersion = 2).read(unsigned)
        }
    }

    @Test
    fun `reader refuses a malformed section layout`() {
        val reader = KtxReader(verifySignature = false, currentRuntimeVersion = 3)
        fun refusal(bytes: ByteArray) = assertFailsWith<LanmerelBundleMalformedException> { reader.read(bytes) }
        val frames = sectionFrames(unsigned)
        val code = frames.first { it.first == KtxSectionType.CODE }.second
        val functionTable = frames.first { it.first == KtxSectionType.FUNCTION_TABLE }.second

        // The section count at offset 12 is set to zero, so no sections are read at all and the
        // string pool is reported missing.
        assertContains(refusal(patched(12, 0, 0)).message!!, "STRING_POOL section missing")
        // Relabelling the first frame as the adapter manifest breaks the required section order.
        assertContains(refusal(patched(frames[0].second, KtxSectionType.ADAPTER_MANIFEST)).message!!, "must appear before")
        // A frame header is 10 bytes, so code + 10 is where the CODE body starts; zeroing its
        // first two bytes is refused with "no code".
        assertContains(refusal(patched(code + 10, 0, 0)).message!!, "no code")
        // ByteBuffer reads big-endian, so the byte at code + 6 is the top byte of the section
        // length. Setting it to 0x7F makes the length at least 0x7F000000, far past the end of the
        // file.
        assertContains(refusal(patched(code + 6, 0x7F)).message!!, "out of range")
        // The byte after the function table's type is 0 because this copy is uncompressed. Setting
        // it to 1 makes the read fail, and the malformed exception keeps the underlying failure as
        // its cause.
        assertNotNull(refusal(patched(functionTable + 1, 1)).cause)
    }

    @Test
    fun `writer leaves out the sections it has nothing for`() {
        // The demo bundle has no sections of types 2, 8 and 11, which fullBundle writes.
        assertEquals(listOf<Byte>(1, 3, 4, 5, 6, 7, 9, 10), sectionFrames(DemoBundleGenerator.generate()).map { it.first })

        // With no signer and no debug mode, the flags are UNSIGNED alone and no DEBUG_INFO section
        // is written. The last 64 bytes still hold a signature slot, which isUnsigned accepts.
        val bytes = KtxWriter(debugMode = false).write(fullBundle())
        assertEquals(KtxFlags.UNSIGNED, ByteBuffer.wrap(bytes).getInt(8))
        assertFalse(KtxSectionType.DEBUG_INFO in sectionFrames(bytes).map { it.first })
        assertTrue(Ed25519Verifier.isUnsigned(bytes.copyOfRange(bytes.size - 64, bytes.size)))
    }

    @Test
    fun `short payloads stay uncompressed`() {
        val short = ByteArray(63) { 1 }
        val (bytes, isCompressed) = BundleCompressor.compress(short)
        // assertSame checks that the input array itself is returned, not a copy.
        assertSame(short, bytes)
        assertFalse(isCompressed)
    }

    @Test
    fun `keys and seeds of the wrong length are refused`() {
        // Ed25519 seeds and public keys are 32 bytes, so 31 and 33 are refused.
        assertFailsWith<IllegalArgumentException> { Ed25519Signer(ByteArray(31)) }
        assertFailsWith<IllegalArgumentException> { Ed25519Verifier.verify(signed, ByteArray(33)) }
    }
}
