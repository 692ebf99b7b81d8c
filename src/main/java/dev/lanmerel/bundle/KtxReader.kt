/*
 * Turns a raw .ktx byte array into a LanmerelBundle in two passes. read checks the optional
 * trailing signature and validates the fixed header: magic, format and runtime versions, flags and
 * section count. It then walks each section header, bounds-checks and decompresses the payload,
 * and files it under its section type byte. buildBundle parses each known section with its own
 * DataInputStream, resolves names through the string pool, and joins function descriptors with
 * their code and debug lines by function index. Multi-byte fields are read big-endian through
 * DataInputStream, and most 16-bit counts and indices are widened as unsigned.
 */
package dev.lanmerel.bundle

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.CapabilityRequirement
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCContinuationEntry
import dev.lanmerel.bytecode.KBCExceptionHandler
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.ManifestEntry

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.Arrays

/**
 * Reads a `.ktx` bundle produced by the LanmerelVM compiler into a [LanmerelBundle].
 *
 * The reader:
 *  1. Optionally verifies the bundle's Ed25519 signature ([verifySignature])
 *  2. Parses the header and checks the magic bytes and versions
 *  3. Reads each section in order, decompressing it if its compressed flag is set
 *  4. Assembles and returns a [LanmerelBundle]
 *
 * ## Security notes
 * - The STRING_POOL section (type 1) MUST be the first section in the bundle.
 *   If any other section appears before it, the reader throws
 *   [LanmerelBundleMalformedException].
 * - Every `KBCFunctionDescriptor` in the `FUNCTION_TABLE` must have matching
 *   code in the `KBC_FUNCTION` section. Missing code → [LanmerelBundleMalformedException].
 * - [LanmerelBundleVersionException] is thrown before reading any section data.
 *
 * @param publicKey Expected Ed25519 public key. Required when
 *   [verifySignature] is true. For debug builds you may omit it.
 * @param verifySignature Whether to verify the Ed25519 signature. Default: true.
 *   Set to false only for local development.
 * @param minSupportedFormatVersion Minimum compiler format version this runtime supports.
 * @param currentRuntimeVersion The current [LanmerelRuntime] version.
 */
class KtxReader(
    private val publicKey: ByteArray? = null,
    private val verifySignature: Boolean = true,
    private val minSupportedFormatVersion: Short = 1,
    private val currentRuntimeVersion: Short = 1
) {

    /**
     * Parses [bytes] as a `.ktx` bundle and returns a [LanmerelBundle].
     *
     * @throws LanmerelBundleSignatureException if signature is missing or invalid
     * @throws LanmerelBundleMalformedException if structure is invalid
     * @throws LanmerelBundleVersionException if compiler version is incompatible
     */
    fun read(bytes: ByteArray): LanmerelBundle {
        // 1. Verify signature (if enabled) — last 64 bytes
        if (verifySignature) {
            // A missing key is reported as malformed rather than as a signature error, and this
            // happens before the byte array is inspected at all.
            val pubKey = publicKey ?: throw LanmerelBundleMalformedException(
                "Signature verification is enabled but no public key was provided. " +
                "Pass your Ed25519 public key to KtxReader."
            )
            // The size check must come before copyOfRange. For inputs shorter than the signature,
            // the start index would be negative and copyOfRange would throw.
            if (bytes.size < KtxHeader.SIGNATURE_SIZE) {
                throw LanmerelBundleSignatureException(
                    "Bundle too small to contain a signature (${bytes.size} bytes)"
                )
            }
            // For a 100-byte input and a 64-byte signature, this copies the range 36 until 100.
            val sig = bytes.copyOfRange(bytes.size - KtxHeader.SIGNATURE_SIZE, bytes.size)
            // The unsigned test runs before verify, so an unsigned bundle is rejected with its own
            // message.
            if (Ed25519Verifier.isUnsigned(sig)) {
                throw LanmerelBundleSignatureException(
                    "Bundle is unsigned. Unsigned bundles are not allowed when signature " +
                    "verification is enabled. Set verifySignature = false for debug builds."
                )
            }
            // verify receives the whole array, trailing signature included. On success it returns
            // normally, and parsing then starts over from offset 0.
            Ed25519Verifier.verify(bytes, pubKey) // throws on invalid
        }

        // The trailing signature bytes stay in this stream. They count toward available() in every
        // later length check of read.
        val buf = DataInputStream(ByteArrayInputStream(bytes))

        // 2. Read magic bytes
        val magic = ByteArray(MAGIC_SIZE)
        // If fewer than MAGIC_SIZE bytes exist, readFully throws EOFException, which is not
        // wrapped in a bundle exception.
        buf.readFully(magic)
        // The comparison is over the whole magic array, so a single differing byte rejects the
        // input before any version is read.
        if (!Arrays.equals(magic, KtxHeader.MAGIC)) {
            throw LanmerelBundleMalformedException(
                "Invalid magic bytes: 0x${magic.joinToString("") { "%02X".format(it) }}. " +
                "Expected 0x4B544F59 (KTOY). " +
                "Is this a valid .ktx bundle?"
            )
        }

        // 3. Read version fields
        val formatVersion = buf.readShort()
        // Both version checks run before any section bytes are read. The format version is checked
        // only against a lower bound.
        val minRuntimeVersion = buf.readShort()

        if (formatVersion < minSupportedFormatVersion) {
            throw LanmerelBundleVersionException(
                "Bundle format version $formatVersion is below minimum supported version " +
                "$minSupportedFormatVersion. Rebuild the bundle with a newer LanmerelVM compiler."
            )
        }
        // A bundle that needs runtime 3 fails here on a runtime at version 2. Equal versions pass.
        if (minRuntimeVersion > currentRuntimeVersion) {
            throw LanmerelBundleVersionException(
                "Bundle requires LanmerelRuntime version $minRuntimeVersion but this runtime " +
                "is version $currentRuntimeVersion. Update LanmerelRuntime in your app."
            )
        }

        // 4. Skip flags and read section count
        buf.readInt()
        // Masking with 0xFFFF reads the count as unsigned, so the bytes FF FF give 65535 rather
        // than -1.
        val sectionCount = buf.readShort().toInt() and 0xFFFF

        // 5. Read each section header followed by its data, decompressing as needed
        val sectionData = mutableMapOf<Byte, ByteArray>()
        // Together with the check inside the loop, this flag forces the pool to be the very first
        // section. Any other type that comes before it fails at once.
        var stringPoolSeen = false

        repeat(sectionCount) {
            // Each section header is 10 bytes: type, compressed flag, decompressed size and
            // on-disk size. Only the exact flag value 1 counts as compressed.
            val type = buf.readByte()
            val compressed = buf.readByte() == 1.toByte()
            val decompSize = buf.readInt()
            // The on-disk size must fit within the bytes still left in the stream. A declared 1000
            // bytes with 400 remaining throws before any buffer is allocated.
            val diskSize = requireLength(buf.readInt(), buf.available(), "Section data")
            // Here the decompressed size is checked only for sign. How it is used further is left
            // to BundleDecompressor.
            if (decompSize < 0) {
                throw LanmerelBundleMalformedException(
                    "Section declares negative decompressed size $decompSize. Bundle is malformed."
                )
            }

            val rawBytes = ByteArray(diskSize)
            buf.readFully(rawBytes)

            // Decompression happens before the ordering check below. The first section is
            // therefore decompressed even when it is then rejected for not being the pool.
            val decompressed = BundleDecompressor.decompress(
                rawBytes, compressed, decompSize
            )

            // STRING_POOL (type 1) must be first — enforce it in the reader
            if (!stringPoolSeen && type != KtxSectionType.STRING_POOL) {
                throw LanmerelBundleMalformedException(
                    "STRING_POOL section must appear before section type 0x" +
                    "${"%02X".format(type)}. Bundle is malformed."
                )
            }
            if (type == KtxSectionType.STRING_POOL) stringPoolSeen = true

            // A repeated section type replaces the earlier payload, so only the last copy of each
            // type reaches buildBundle. Unknown types are stored but never read.
            sectionData[type] = decompressed
        }

        // This check is needed for a section count of 0, where the loop body, and with it the
        // ordering check, never runs.
        if (!stringPoolSeen) {
            throw LanmerelBundleMalformedException("STRING_POOL section missing")
        }

        // 6. Assemble LanmerelBundle from section data
        return buildBundle(sectionData, formatVersion, minRuntimeVersion)
    }

    // -------------------------------------------------------------------------
    // Section parsers
    // -------------------------------------------------------------------------

    private fun parseStringPool(data: ByteArray): List<String> {
        // Each pool entry is a 2-byte unsigned length followed by that many UTF-8 bytes. Entries
        // keep their file order, so a list position is the pool index used by every other section.
        val buf = DataInputStream(ByteArrayInputStream(data))
        // Each entry needs at least its 2-byte length prefix, so the count may not exceed half the
        // remaining bytes. With 10 bytes left, at most 5 entries are accepted.
        val count = requireLength(buf.readInt(), buf.available() / 2, "String pool entry count")
        return (0 until count).map {
            val len = buf.readShort().toInt() and 0xFFFF
            val bytes = ByteArray(len)
            buf.readFully(bytes)
            // When decoding to a String, malformed UTF-8 sequences are replaced rather than
            // raising an error.
            bytes.toString(Charsets.UTF_8)
        }
    }

    /**
     * Each record is 5 bytes: a signed 16-bit id, an unsigned pool index for the name, and a
     * required flag for which only 1 means true. The same layout serves the adapter, constructor
     * and capability manifests.
     */
    private fun parseManifest(data: ByteArray, pool: List<String>): List<ManifestEntry> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return (0 until count).map {
            // The id stays signed, so the bytes FF FF become -1. The name index beside it is
            // unsigned.
            val id = buf.readShort()
            val namePoolIdx = buf.readShort().toInt() and 0xFFFF
            val required = buf.readByte() == 1.toByte()
            ManifestEntry(
                id = id.toInt(),
                name = pool.getOrElse(namePoolIdx) { "" },
                required = required
            )
        }
    }

    /**
     * Each descriptor is 11 fixed bytes, then a variable continuation table and a variable
     * exception handler table. Counts are not bounded against the remaining bytes, so truncated
     * data ends in EOFException.
     */
    private fun parseFunctionTable(data: ByteArray): List<KBCFunctionDescriptor> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return (0 until count).map {
            val index = buf.readShort().toInt() and 0xFFFF
            val namePoolIdx = buf.readShort().toInt() and 0xFFFF
            val localCount = buf.readShort().toInt() and 0xFFFF
            val paramCount = buf.readShort().toInt() and 0xFFFF
            // Bit 0 marks a function as suspendable and bit 1 as composable. A flags byte of 0x03
            // sets both, and higher bits are ignored.
            val fnFlags = buf.readByte().toInt()
            val isSuspendable = (fnFlags and FN_FLAG_SUSPENDABLE) != 0
            val isComposable = (fnFlags and FN_FLAG_COMPOSABLE) != 0

            // Each continuation entry is 6 bytes: a signed 16-bit id and a 4-byte resume PC.
            val contCount = buf.readShort().toInt() and 0xFFFF
            val continuationTable = (0 until contCount).map {
                KBCContinuationEntry(
                    continuationId = buf.readShort().toInt(),
                    resumePC = buf.readInt()
                )
            }

            // Each handler entry is 14 bytes: three 4-byte PCs and a signed 16-bit exception type
            // index. The entries are kept in file order.
            val handlerCount = buf.readShort().toInt() and 0xFFFF
            val exceptionHandlers = (0 until handlerCount).map {
                KBCExceptionHandler(
                    tryStartPC = buf.readInt(),
                    tryEndPC = buf.readInt(),
                    handlerPC = buf.readInt(),
                    exceptionTypeIdx = buf.readShort().toInt()
                )
            }

            // namePoolIdx is stored raw here and is resolved to a name only in buildBundle.
            KBCFunctionDescriptor(
                index, namePoolIdx, localCount, paramCount,
                isSuspendable, isComposable, continuationTable, exceptionHandlers
            )
        }
    }

    /**
     * Maps a function index to its bytecode. Each record is a 2-byte index, a 4-byte length and
     * the code bytes, and a repeated index keeps the later code.
     */
    private fun parseCode(data: ByteArray): Map<Int, ByteArray> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return buildMap {
            repeat(count) {
                val fnIdx = buf.readShort().toInt() and 0xFFFF
                // The bound is the bytes left in this section's payload, so a length of 0 yields
                // an empty code array.
                val codeLength = requireLength(buf.readInt(), buf.available(), "Function code")
                val code = ByteArray(codeLength)
                buf.readFully(code)
                put(fnIdx, code)
            }
        }
    }

    /**
     * Modifier entries are length-prefixed byte arrays. They are returned uninterpreted and in
     * file order, so their list position acts as their index.
     */
    private fun parseModifierTable(data: ByteArray): List<ByteArray> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return (0 until count).map {
            val size = requireLength(buf.readInt(), buf.available(), "Modifier entry")
            val bytes = ByteArray(size)
            buf.readFully(bytes)
            bytes
        }
    }

    private fun parseDebugInfo(data: ByteArray): Map<Int, IntArray> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return buildMap {
            repeat(count) {
                val fnIdx = buf.readShort().toInt() and 0xFFFF
                // Each line entry is a 4-byte int, so the count is capped at the remaining bytes
                // divided by 4. With 20 bytes left, at most 5 lines are accepted.
                val lineCount = requireLength(buf.readInt(), buf.available() / 4, "Debug line table")
                val lines = IntArray(lineCount) { buf.readInt() }
                put(fnIdx, lines)
            }
        }
    }

    /**
     * The layout is a bundle-id pool index, the composable records, the view-model records, then
     * an optional app version. Every name goes through the pool, and an out-of-range index yields
     * an empty string.
     */
    private fun parseBundleMetadata(data: ByteArray, pool: List<String>): BundleMetadata {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val idIdx = buf.readShort().toInt() and 0xFFFF
        val bundleId = pool.getOrElse(idIdx) { "" }

        val composableCount = buf.readShort().toInt() and 0xFFFF
        val composables = (0 until composableCount).map {
            // The composable function index is a full 4-byte int, unlike the 2-byte indices in the
            // function table and code sections.
            val functionIndex = buf.readInt()
            val nameIdx = buf.readShort().toInt() and 0xFFFF
            val paramCount = buf.readShort().toInt() and 0xFFFF
            val paramNames = (0 until paramCount).map {
                val s = buf.readShort().toInt() and 0xFFFF
                pool.getOrElse(s) { "" }
            }
            val hasDefaults = buf.readByte() == 1.toByte()
            val isNative = buf.readByte() == 1.toByte()
            // The capability id is read as a signed short, so the bytes FF FF give -1.
            val capId = buf.readShort()
            KBCComposableDescriptor(
                functionIndex = functionIndex,
                name = pool.getOrElse(nameIdx) { "" },
                parameterNames = paramNames,
                hasDefaults = hasDefaults,
                isNativeCapability = isNative,
                capabilityId = capId.toInt()
            )
        }

        val viewModelCount = buf.readShort().toInt() and 0xFFFF
        val viewModels = (0 until viewModelCount).map {
            val nameIdx = buf.readShort().toInt() and 0xFFFF
            val initFn = buf.readInt()
            val eventCount = buf.readShort().toInt() and 0xFFFF
            // associate keeps the last function index for a repeated event name. Events whose name
            // index is out of range all collapse onto the key "".
            val events = (0 until eventCount).associate {
                val eventNameIdx = buf.readShort().toInt() and 0xFFFF
                val fnIdx = buf.readInt()
                pool.getOrElse(eventNameIdx) { "" } to fnIdx
            }
            val stateCount = buf.readShort().toInt() and 0xFFFF
            val stateFields = (0 until stateCount).map {
                val s = buf.readShort().toInt() and 0xFFFF
                pool.getOrElse(s) { "" }
            }
            KBCViewModelDescriptor(
                name = pool.getOrElse(nameIdx) { "" },
                initFunctionIndex = initFn,
                eventHandlers = events,
                stateFlowFields = stateFields
            )
        }

        // The minimum app version is an optional trailing int. With fewer than 4 leftover bytes it
        // becomes 0, and bytes beyond it are ignored.
        val minAppVersion = if (buf.available() >= 4) buf.readInt() else 0
        return BundleMetadata(bundleId, composables, viewModels, minAppVersion)
    }

    /**
     * Each entry pairs a 2-byte name pool index with a 2-byte function index. A repeated name
     * keeps the later index.
     */
    private fun parseEntryPoints(data: ByteArray, pool: List<String>): Map<String, Int> {
        val buf = DataInputStream(ByteArrayInputStream(data))
        val count = buf.readShort().toInt() and 0xFFFF
        return buildMap {
            repeat(count) {
                val namePoolIdx = buf.readShort().toInt() and 0xFFFF
                val fnIdx = buf.readShort().toInt() and 0xFFFF
                // Every out-of-range name index maps under the key "", so several such entries
                // leave only the last one.
                put(pool.getOrElse(namePoolIdx) { "" }, fnIdx)
            }
        }
    }

    /**
     * This is the shared bound check for length fields. It accepts 0 through limit inclusive and
     * returns the value unchanged, so callers can allocate with it directly. With a limit of 8, a
     * length of 8 passes and 9 throws.
     */
    private fun requireLength(length: Int, limit: Int, what: String): Int {
        if (length < 0 || length > limit) {
            throw LanmerelBundleMalformedException(
                "$what length $length is out of range (0..$limit). Bundle is malformed."
            )
        }
        return length
    }

    // -------------------------------------------------------------------------
    // Bundle assembly
    // -------------------------------------------------------------------------

    private fun buildBundle(sectionData: Map<Byte, ByteArray>, formatVersion: Short, minRuntimeVersion: Short): LanmerelBundle {
        // STRING_POOL
        val stringPool = sectionData[KtxSectionType.STRING_POOL]
            ?.let { parseStringPool(it) }
            ?: throw LanmerelBundleMalformedException("STRING_POOL section missing")

        // Adapter manifest
        val adapterManifest = sectionData[KtxSectionType.ADAPTER_MANIFEST]
            ?.let { parseManifest(it, stringPool) } ?: emptyList()

        // Constructor manifest
        val constructorManifest = sectionData[KtxSectionType.CONSTRUCTOR_MANIFEST]
            ?.let { parseManifest(it, stringPool) } ?: emptyList()

        // Capability manifest
        val capabilityEntries = sectionData[KtxSectionType.CAPABILITY_MANIFEST]
            ?.let { parseManifest(it, stringPool) } ?: emptyList()

        // Modifier table
        val modifierTable = sectionData[KtxSectionType.MODIFIER_TABLE]
            ?.let { parseModifierTable(it) } ?: emptyList()

        // FUNCTION_TABLE
        val functionDescriptors = sectionData[KtxSectionType.FUNCTION_TABLE]
            ?.let { parseFunctionTable(it) } ?: emptyList()

        // KBC_FUNCTION code
        val codeMap = sectionData[KtxSectionType.CODE]
            ?.let { parseCode(it) } ?: emptyMap()

        // Debug info
        val debugInfoMap = sectionData[KtxSectionType.DEBUG_INFO]
            ?.let { parseDebugInfo(it) } ?: emptyMap()

        // Entry points
        val entryPoints = sectionData[KtxSectionType.ENTRY_POINTS]
            ?.let { parseEntryPoints(it, stringPool) } ?: emptyMap()

        // Bundle metadata
        val metadata = sectionData[KtxSectionType.BUNDLE_METADATA]
            ?.let { parseBundleMetadata(it, stringPool) }
            ?: BundleMetadata("", emptyList(), emptyList(), 0)

        // Merge FUNCTION_TABLE descriptors with KBC_FUNCTION code
        val functions = functionDescriptors.map { desc ->
            val code = codeMap[desc.index]
                ?: throw LanmerelBundleMalformedException(
                    "Function index ${desc.index} has descriptor but no code"
                )
            // Code entries with no matching descriptor are dropped. debugLineNumbers is null when
            // section 8 has no entry for this index.
            KBCFunction(
                index = desc.index,
                name = stringPool.getOrElse(desc.namePoolIdx) { "" },
                localCount = desc.localCount,
                parameterCount = desc.paramCount,
                isSuspendable = desc.isSuspendable,
                isComposable = desc.isComposable,
                code = code,
                exceptionHandlers = desc.exceptionHandlers,
                continuationTable = desc.continuationTable,
                debugLineNumbers = debugInfoMap[desc.index]
            )
        }

        // Fields that no section carries get fixed values: imports is empty, and signature is an
        // empty array whatever bytes were verified. Capability entries are copied field by field
        // into CapabilityRequirement, and both versions are widened from Short to Int.
        return LanmerelBundle(
            id = metadata.id,
            formatVersion = formatVersion.toInt(),
            minRuntimeVersion = minRuntimeVersion.toInt(),
            stringPool = stringPool,
            imports = emptyList(),
            capabilityManifest = CapabilityManifest(
                capabilityEntries.map { entry ->
                    CapabilityRequirement(
                        id = entry.id,
                        name = entry.name,
                        required = entry.required
                    )
                }
            ),
            functions = functions,
            composables = metadata.composables,
            viewModels = metadata.viewModels,
            entryPoints = entryPoints,
            signature = ByteArray(0),
            adapterManifest = adapterManifest,
            constructorManifest = constructorManifest,
            modifierTable = modifierTable,
            minAppVersion = metadata.minAppVersion
        )
    }

    // -------------------------------------------------------------------------
    // Internal parse result types
    // -------------------------------------------------------------------------

    private data class KBCFunctionDescriptor(
        val index: Int,
        val namePoolIdx: Int,
        val localCount: Int,
        val paramCount: Int,
        val isSuspendable: Boolean,
        val isComposable: Boolean,
        val continuationTable: List<KBCContinuationEntry>,
        val exceptionHandlers: List<KBCExceptionHandler>
    )

    /**
     * Carries the parsed BUNDLE_METADATA until buildBundle copies its parts into LanmerelBundle.
     * An all-empty instance with minAppVersion 0 stands in when the section is absent.
     */
    private data class BundleMetadata(
        val id: String,
        val composables: List<KBCComposableDescriptor>,
        val viewModels: List<KBCViewModelDescriptor>,
        val minAppVersion: Int
    )

    /**
     * These are the magic length read first by read and the bit masks that parseFunctionTable
     * tests against each function's flags byte.
     */
    private companion object {
        private const val MAGIC_SIZE = 4
        private const val FN_FLAG_SUSPENDABLE = 0x01
        private const val FN_FLAG_COMPOSABLE = 0x02
    }
}
