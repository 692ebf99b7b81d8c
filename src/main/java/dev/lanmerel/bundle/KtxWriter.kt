/*
 * Serialises a bundle into one big-endian binary made of a header, a run of framed sections and a
 * trailing fixed-size signature. write first interns every name the sections refer to into a
 * single string pool. buildSections then turns each part of the bundle into a typed payload marked
 * as compressible or not, in a fixed order. The header and each section frame go into a body
 * buffer, the body is signed or given a zero-filled signature, and that signature is appended. All
 * multi-byte integers go through writeShort and writeInt, which emit the most significant byte
 * first.
 */
package dev.lanmerel.bundle

import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCExceptionHandler
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.ManifestEntry
import dev.lanmerel.bytecode.StringPool

import java.io.ByteArrayOutputStream

/**
 * Writes a [LanmerelBundle] to KTX binary format.
 *
 * Usage:
 *
 * ```kotlin
 * // unsigned development bundle
 * val devBytes = KtxWriter(debugMode = true).write(bundle, signer = null)
 *
 * // signed production bundle
 * val prodBytes = KtxWriter(debugMode = false).write(bundle, signer = signer)
 * ```
 *
 * # Compression policy
 *
 * Only Modifier Table (0x02), Code Block (0x07), and Debug Info (0x08)
 * are eligible for compression.
 * String Pool, Adapter Manifest, Constructor Manifest, Capability
 * Manifest, Function Table, Entry Points, Type Pool, and Bundle Metadata
 * are **never** compressed.
 *
 * If [compress] is false, no section is compressed.
 */
class KtxWriter(
    private val debugMode: Boolean = false,
    private val compress: Boolean = true
) {

    /**
     * Bit values ORed into the one-byte flags field of each Function Table entry; a function that
     * is both suspendable and composable gets flags 3.
     */
    private companion object {
        /** Bit 0 of [KBCFunction] flags: function is suspendable. */
        const val FN_FLAG_SUSPENDABLE = 1 shl 0

        /** Bit 1 of [KBCFunction] flags: function is @Composable. */
        const val FN_FLAG_COMPOSABLE  = 1 shl 1
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Serialise [bundle] to a complete KTX byte array.
     *
     * @param bundle  The fully built bundle, ready to write.
     * @param signer  When non-null the resulting 64-byte signature
     *                is appended. When null the signature field is zero-filled
     *                and the UNSIGNED flag is set.
     */
    fun write(bundle: LanmerelBundle, signer: BundleSigner? = null): ByteArray {

        // ── 1. Build all sections in declaration order ─────────────────────
        val pool = StringPool.fromList(bundle.stringPool)

        // Intern all names into the pool before building sections.
        val functionNameIndices    = bundle.functions.map { pool.intern(it.name) }
        // Names are interned before buildSections runs because the String Pool section is
        // serialised from pool.toList() inside it, so a name interned later would not be in the
        // written pool. Each index list keeps the order of the collection it was mapped from:
        // element i belongs to element i of that collection.
        val adapterNameIndices     = bundle.adapterManifest.map { pool.intern(it.name) }
        val constructorNameIndices = bundle.constructorManifest.map { pool.intern(it.name) }
        val capabilityNameIndices  = bundle.capabilityManifest.requirements.map { pool.intern(it.name) }
        // Indices follow the map's key order; serializeEntryPoints later pairs them by position
        // with the same map's values.
        val entryPointNameIndices  = bundle.entryPoints.keys.map { pool.intern(it) }
        val bundleIdPoolIdx        = pool.intern(bundle.id)
        val composableNameIndices      = bundle.composables.map { pool.intern(it.name) }
        // One inner list per composable, holding one pool index per parameter name in declaration
        // order.
        val composableParamNameIndices = bundle.composables.map { it.parameterNames.map { p -> pool.intern(p) } }
        val viewModelNameIndices           = bundle.viewModels.map { pool.intern(it.name) }
        // Key order here must match the eventHandlers.entries order that serializeBundleMetadata
        // iterates when it pairs each name index with its handler function index.
        val viewModelEventIndices          = bundle.viewModels.map { it.eventHandlers.keys.map { k -> pool.intern(k) } }
        val viewModelStateFieldIndices     = bundle.viewModels.map { it.stateFlowFields.map { f -> pool.intern(f) } }
        val typeNameIndices                = bundle.typePool.map { pool.intern(it.name) }
        val typeFieldNameIndices           = bundle.typePool.map { it.fieldNames.map { n -> pool.intern(n) } }

        // Both the pool and the precomputed indices are passed, so section builders write indices
        // and never intern anything themselves.
        val sections = buildSections(
            bundle                     = bundle,
            pool                       = pool,
            functionNameIndices        = functionNameIndices,
            adapterNameIndices         = adapterNameIndices,
            constructorNameIndices     = constructorNameIndices,
            capabilityNameIndices      = capabilityNameIndices,
            entryPointNameIndices      = entryPointNameIndices,
            bundleIdPoolIdx            = bundleIdPoolIdx,
            composableNameIndices      = composableNameIndices,
            composableParamNameIndices = composableParamNameIndices,
            viewModelNameIndices           = viewModelNameIndices,
            viewModelEventIndices          = viewModelEventIndices,
            viewModelStateFieldIndices     = viewModelStateFieldIndices,
            typeNameIndices                = typeNameIndices,
            typeFieldNameIndices           = typeFieldNameIndices
        )

        // ── 2. Assemble the file body (header + sections, no signature) ────
        val body = ByteArrayOutputStream()

        // Flags are derived before the header is written because they are part of the signed body.
        val flags = buildFlags(signer)
        // The section count is the planned list size, which varies: 8 when the modifier table is
        // empty, debug info is absent and the type pool is empty, and 11 when all three are
        // present.
        writeHeader(body, bundle.minRuntimeVersion, flags, sections.size)
        sections.forEach { writeSection(body, it) }

        // These bytes are the header plus every framed section, with no signature; exactly this
        // array is what gets signed.
        val bodyBytes = body.toByteArray()

        // ── 3. Compute or zero-fill signature ──────────────────────────────
        val sig = if (signer != null) {
            // The signer sees the complete body, so any byte written to the body after this point
            // would not be covered by the signature.
            val s = signer.sign(bodyBytes)
            // The trailing field must have a fixed length; any other size throws
            // IllegalArgumentException and write returns nothing.
            require(s.size == KtxHeader.SIGNATURE_SIZE) {
                "Signer returned ${s.size} bytes, expected 64"
            }
            s
        } else {
            // A zero-filled signature keeps unsigned output the same length as signed output, so
            // the signature is always the last SIGNATURE_SIZE bytes.
            ByteArray(KtxHeader.SIGNATURE_SIZE) // zero-filled, UNSIGNED flag already set
        }

        // ── 4. Final assembly ──────────────────────────────────────────────
        val final = ByteArrayOutputStream()
        // The final layout is the body followed directly by the signature, with no length prefix
        // between them.
        final.write(bodyBytes)
        final.write(sig)
        return final.toByteArray()
    }

    // ── Section list builder ──────────────────────────────────────────────────

    private fun buildSections(
        bundle: LanmerelBundle,
        pool: StringPool,
        functionNameIndices: List<Int>,
        adapterNameIndices: List<Int>,
        constructorNameIndices: List<Int>,
        capabilityNameIndices: List<Int>,
        entryPointNameIndices: List<Int>,
        bundleIdPoolIdx: Int,
        composableNameIndices: List<Int>,
        composableParamNameIndices: List<List<Int>>,
        viewModelNameIndices: List<Int>,
        viewModelEventIndices: List<List<Int>>,
        viewModelStateFieldIndices: List<List<Int>>,
        typeNameIndices: List<Int>,
        typeFieldNameIndices: List<List<Int>>
    ): List<PlannedSection> {
        // List order is the on-disk order, so section codes appear as 01, 03, 04, 05, 02, 06, 07,
        // 08, 09, 0B, 0A rather than ascending.
        val list = mutableListOf<PlannedSection>()

        // 0x01 String Pool — NEVER compressed
        list.add(PlannedSection(
            KtxSectionType.STRING_POOL,
            serializeStringPool(pool.toList()),
            eligibleForCompression = false
        ))

        // 0x03 / 0x04 / 0x05 Manifests — NEVER compressed
        list.add(PlannedSection(
            KtxSectionType.ADAPTER_MANIFEST,
            serializeManifest(bundle.adapterManifest, adapterNameIndices),
            eligibleForCompression = false
        ))
        list.add(PlannedSection(
            KtxSectionType.CONSTRUCTOR_MANIFEST,
            serializeManifest(bundle.constructorManifest, constructorNameIndices),
            eligibleForCompression = false
        ))
        // Capability requirements are reshaped into ManifestEntry values so that all three
        // manifests share one wire layout; capabilityNameIndices was built from the same
        // requirements list in the same order.
        val capEntries = bundle.capabilityManifest.requirements.map {
            ManifestEntry(it.id, it.name, it.required)
        }
        list.add(PlannedSection(
            KtxSectionType.CAPABILITY_MANIFEST,
            serializeManifest(capEntries, capabilityNameIndices),
            eligibleForCompression = false
        ))

        // 0x02 Modifier Table — compressible (written only when non-empty)
        if (bundle.modifierTable.isNotEmpty()) {
            // An empty modifier table produces no section at all rather than a section with a zero
            // count.
            list.add(PlannedSection(
                KtxSectionType.MODIFIER_TABLE,
                serializeModifierTable(bundle.modifierTable),
                eligibleForCompression = true
            ))
        }

        // 0x06 Function Table — NEVER compressed
        list.add(PlannedSection(
            KtxSectionType.FUNCTION_TABLE,
            serializeFunctionTable(bundle.functions, functionNameIndices),
            eligibleForCompression = false
        ))

        // 0x07 Code Block — compressible
        list.add(PlannedSection(
            KtxSectionType.CODE,
            serializeCode(bundle.functions),
            eligibleForCompression = true
        ))

        // 0x08 Debug Info — only emitted in debug mode
        if (debugMode) {
            // Debug info is considered only in debug mode, and even then an empty payload means no
            // function had line numbers.
            val debugPayload = serializeDebugInfo(bundle.functions)
            // An empty payload is skipped, yet the DEBUG_INFO_PRESENT header flag still depends
            // only on debugMode, so that flag can be set while no 0x08 section exists.
            if (debugPayload.isNotEmpty()) {
                list.add(PlannedSection(
                    KtxSectionType.DEBUG_INFO,
                    debugPayload,
                    eligibleForCompression = true
                ))
            }
        }

        // 0x09 Entry Points — NEVER compressed
        list.add(PlannedSection(
            KtxSectionType.ENTRY_POINTS,
            serializeEntryPoints(bundle.entryPoints, entryPointNameIndices),
            eligibleForCompression = false
        ))

        // 0x0B Type Pool — NEVER compressed (written only when non-empty)
        if (bundle.typePool.isNotEmpty()) {
            // As with the modifier table, an empty type pool produces no section.
            list.add(PlannedSection(
                KtxSectionType.TYPE_POOL,
                serializeTypePool(bundle.typePool, typeNameIndices, typeFieldNameIndices),
                eligibleForCompression = false
            ))
        }

        // 0x0A Bundle Metadata — NEVER compressed
        list.add(PlannedSection(
            KtxSectionType.BUNDLE_METADATA,
            serializeBundleMetadata(
                bundleIdPoolIdx            = bundleIdPoolIdx,
                composables                = bundle.composables,
                composableNameIndices      = composableNameIndices,
                composableParamNameIndices = composableParamNameIndices,
                viewModels                 = bundle.viewModels,
                viewModelNameIndices       = viewModelNameIndices,
                viewModelEventIndices      = viewModelEventIndices,
                viewModelStateFieldIndices = viewModelStateFieldIndices,
                minAppVersion              = bundle.minAppVersion
            ),
            eligibleForCompression = false
        ))

        // The returned list owns each payload; writeSection only reads them.
        return list
    }

    // ── Flags ─────────────────────────────────────────────────────────────────

    private fun buildFlags(signer: BundleSigner?): Int {
        // The flags field starts at 0, so an unsigned release build writes just UNSIGNED and a
        // signed release build writes 0.
        var flags = 0
        if (debugMode)      flags = flags or KtxFlags.DEBUG_INFO_PRESENT   // debug info
        if (signer == null) flags = flags or KtxFlags.UNSIGNED   // unsigned
        return flags
    }

    // ── Header ────────────────────────────────────────────────────────────────

    private fun writeHeader(out: ByteArrayOutputStream, minRuntimeVersion: Int, flags: Int, sectionCount: Int) {
        // Header layout: magic, then format version (2 bytes), minimum runtime version (2), flags
        // (4), section count (2).
        out.write(KtxHeader.MAGIC)
        writeShort(out, KtxHeader.CURRENT_FORMAT_VERSION.toInt())
        writeShort(out, minRuntimeVersion)
        writeInt(out, flags)
        writeShort(out, sectionCount)
    }

    // ── Section framing ───────────────────────────────────────────────────────

    private fun writeSection(out: ByteArrayOutputStream, section: PlannedSection) {
        // Compression is attempted only when the section allows it and the writer was built with
        // compress enabled; the compressor's own result decides the flag byte.
        val (bytes, wasCompressed) = if (section.eligibleForCompression && compress) {
            BundleCompressor.compress(section.payload)
        } else {
            section.payload to false
        }

        // Frame layout: type (1), compressed flag (1), uncompressed length (4), on-disk length
        // (4), then the bytes. A 1000-byte payload compressed to 400 bytes records 1000 and 400;
        // an uncompressed one records the same length twice.
        writeByte(out, section.type.toInt())
        writeByte(out, if (wasCompressed) 1 else 0)
        writeInt(out, section.payload.size)   // uncompressed length
        writeInt(out, bytes.size)             // on-disk length
        out.write(bytes)
    }

    // ── String Pool serialisation ─────────────────────────────────────────────

    private fun serializeStringPool(strings: List<String>): ByteArray {
        // Layout: string count (4 bytes), then for each string a 2-byte length and its UTF-8
        // bytes.
        val buf = ByteArrayOutputStream()
        writeInt(buf, strings.size)
        strings.forEach { s ->
            val utf8 = s.toByteArray(Charsets.UTF_8)
            // The length is a byte count, not a character count: "é" is written with length 2.
            writeShort(buf, utf8.size)
            buf.write(utf8)
        }
        return buf.toByteArray()
    }

    // ── Manifest serialisation ────────────────────────────────────────────────

    private fun serializeManifest(entries: List<ManifestEntry>, nameIndices: List<Int>): ByteArray {
        // A size mismatch throws here, before any bytes are produced for this manifest.
        require(entries.size == nameIndices.size) { "manifest entries (${entries.size}) and nameIndices (${nameIndices.size}) mismatch" }
        val buf = ByteArrayOutputStream()
        // Each entry is 5 bytes (id 2, name index 2, required flag 1), so three entries give 2 +
        // 15 = 17 bytes.
        writeShort(buf, entries.size)
        entries.forEachIndexed { i, e ->
            writeShort(buf, e.id and 0xFFFF)
            writeShort(buf, nameIndices[i])
            writeByte(buf, if (e.required) 1 else 0)
        }
        return buf.toByteArray()
    }

    // ── Modifier Table serialisation ──────────────────────────────────────────

    private fun serializeModifierTable(table: List<ByteArray>): ByteArray {
        // Layout: blob count (2 bytes), then each blob as a 4-byte length followed by its raw
        // bytes.
        val buf = ByteArrayOutputStream()
        writeShort(buf, table.size)
        table.forEach { bytes ->
            writeInt(buf, bytes.size)
            buf.write(bytes)
        }
        return buf.toByteArray()
    }

    // ── Function Table serialisation ──────────────────────────────────────────

    private fun serializeFunctionTable(functions: List<KBCFunction>, nameIndices: List<Int>): ByteArray {
        // Entries are keyed by fn.index and written in list order; the code block uses that same
        // order and key.
        val buf = ByteArrayOutputStream()
        writeShort(buf, functions.size)
        functions.forEachIndexed { i, fn ->
            writeShort(buf, fn.index)
            writeShort(buf, nameIndices[i])          // pool index
            writeShort(buf, fn.localCount)
            writeShort(buf, fn.parameterCount)

            // Only bits 0 and 1 are used, giving values 0 to 3.
            var flags = 0
            if (fn.isSuspendable) flags = flags or FN_FLAG_SUSPENDABLE
            if (fn.isComposable)  flags = flags or FN_FLAG_COMPOSABLE
            writeByte(buf, flags)

            // Continuation table: [continuationTableLength:2][entries...]
            // Each entry: [continuationId:2][resumePC:4]
            writeContinuationTable(buf, fn)

            // Exception handlers: [exceptionHandlerCount:2][entries...]
            // Each entry: [tryStartPC:4][tryEndPC:4][handlerPC:4][exceptionTypeIdx:2]
            writeExceptionHandlers(buf, fn.exceptionHandlers)
        }
        return buf.toByteArray()
    }

    /**
     * Layout: entry count (2 bytes), then 6 bytes per entry: continuation id (2) and resume PC
     * (4).
     */
    private fun writeContinuationTable(buf: ByteArrayOutputStream, fn: KBCFunction) {
        writeShort(buf, fn.continuationTable.size)
        fn.continuationTable.forEach { entry ->
            writeShort(buf, entry.continuationId)
            writeInt(buf, entry.resumePC)
        }
    }

    /**
     * Layout: handler count (2 bytes), then 14 bytes per handler: try start, try end and handler
     * PC (4 each) plus exception type index (2).
     */
    private fun writeExceptionHandlers(buf: ByteArrayOutputStream, handlers: List<KBCExceptionHandler>) {
        writeShort(buf, handlers.size)
        handlers.forEach { h ->
            writeInt(buf, h.tryStartPC)
            writeInt(buf, h.tryEndPC)
            writeInt(buf, h.handlerPC)
            // Only the low 16 bits of the type index are kept, so a type index of -1 is written as
            // FF FF.
            writeShort(buf, h.exceptionTypeIdx and 0xFFFF)
        }
    }

    // ── Code Block serialisation ──────────────────────────────────────────────

    private fun serializeCode(functions: List<KBCFunction>): ByteArray {
        // Layout: function count (2 bytes), then per function its index (2), code length (4) and
        // raw code bytes.
        val buf = ByteArrayOutputStream()
        writeShort(buf, functions.size)
        functions.forEach { fn ->
            writeShort(buf, fn.index)
            writeInt(buf, fn.code.size)
            buf.write(fn.code)
        }
        return buf.toByteArray()
    }

    // ── Debug Info serialisation (0x08) ──────────────────────────────────────
    // Only functions that carry debug line numbers are emitted; functions with
    // null debugLineNumbers are skipped. Returns an empty array when no function
    // has debug data so the caller can skip adding the section.

    private fun serializeDebugInfo(functions: List<KBCFunction>): ByteArray {
        // Functions without line numbers are dropped, so the count written below can be lower than
        // the function count.
        val withDebug = functions.filter { it.debugLineNumbers != null }
        if (withDebug.isEmpty()) return ByteArray(0)
        val buf = ByteArrayOutputStream()
        writeShort(buf, withDebug.size)
        withDebug.forEach { fn ->
            val lines = fn.debugLineNumbers ?: IntArray(0)
            writeShort(buf, fn.index)
            writeInt(buf, lines.size)
            lines.forEach { lineNo -> writeInt(buf, lineNo) }
        }
        return buf.toByteArray()
    }

    // ── Type Pool serialisation (0x0B) ────────────────────────────────────────
    // Wire format per descriptor:
    //   [nameIndex: 2][kind.ordinal: 1][fieldCount: 2][fieldNameIdx: 2 × N]
    //   [fieldTypeCount: 2][fieldTypeIdx: 4 × M][superTypeIdx: 4]

    private fun serializeTypePool(
        typePool: List<KBCTypeDescriptor>,
        typeNameIndices: List<Int>,
        typeFieldNameIndices: List<List<Int>>
    ): ByteArray {
        val buf = ByteArrayOutputStream()
        writeShort(buf, typePool.size)
        typePool.forEachIndexed { i, td ->
            writeShort(buf, typeNameIndices[i])
            // The enum ordinal is the wire value, so reordering that enum's constants changes the
            // bytes written for every type.
            writeByte(buf, td.kind.ordinal)                    // ordinal == wire byte
            val fNames = typeFieldNameIndices[i]
            writeShort(buf, fNames.size)
            fNames.forEach { writeShort(buf, it) }
            writeShort(buf, td.fieldTypeIndices.size)
            td.fieldTypeIndices.forEach { writeInt(buf, it) }
            // The supertype index uses all 4 bytes; a negative value is written in two's
            // complement, for example -1 as FF FF FF FF.
            writeInt(buf, td.superTypeIndex)
        }
        return buf.toByteArray()
    }

    // ── Entry Points serialisation ────────────────────────────────────────────

    private fun serializeEntryPoints(entryPoints: Map<String, Int>, nameIndices: List<Int>): ByteArray {
        // A size mismatch throws before any bytes are produced.
        require(entryPoints.size == nameIndices.size) { "entryPoints (${entryPoints.size}) and nameIndices (${nameIndices.size}) mismatch" }
        val buf = ByteArrayOutputStream()
        writeShort(buf, entryPoints.size)
        // The values come from the same map as the keys that produced nameIndices, so position i
        // pairs each name with its own function index.
        entryPoints.values.forEachIndexed { i, fnIdx ->
            writeShort(buf, nameIndices[i])
            writeShort(buf, fnIdx)
        }
        return buf.toByteArray()
    }

    // ── Bundle Metadata serialisation ─────────────────────────────────────────

    private fun serializeBundleMetadata(
        bundleIdPoolIdx: Int,
        composables: List<KBCComposableDescriptor>,
        composableNameIndices: List<Int>,
        composableParamNameIndices: List<List<Int>>,
        viewModels: List<KBCViewModelDescriptor>,
        viewModelNameIndices: List<Int>,
        viewModelEventIndices: List<List<Int>>,
        viewModelStateFieldIndices: List<List<Int>>,
        minAppVersion: Int
    ): ByteArray {
        // Layout: bundle id pool index (2), composables, view models, min app version (4), then
        // the view model type indices.
        val buf = ByteArrayOutputStream()

        // Bundle ID — pool index (NOT raw bytes)
        writeShort(buf, bundleIdPoolIdx)

        // Composable descriptors
        // Each entry: [functionIndex:4][nameIndex:2][paramCount:2][paramNameIdx:2×N][hasDefaults:1]
        //             [isNativeCapability:1][capabilityId:2]
        writeShort(buf, composables.size)
        // Each composable takes 10 + 2×N bytes for N parameters; the capability id keeps only its
        // low 16 bits.
        composables.forEachIndexed { i, c ->
            writeInt(buf, c.functionIndex)
            writeShort(buf, composableNameIndices[i])
            val paramIdxs = composableParamNameIndices[i]
            writeShort(buf, paramIdxs.size)
            paramIdxs.forEach { writeShort(buf, it) }
            writeByte(buf, if (c.hasDefaults) 1 else 0)
            writeByte(buf, if (c.isNativeCapability) 1 else 0)
            writeShort(buf, c.capabilityId and 0xFFFF)
        }

        // ViewModel descriptors
        // Each entry: [nameIndex:2][initFnIndex:4]
        //             [eventCount:2][(eventNameIdx:2, fnIdx:4) × M]
        //             [stateFieldCount:2][stateFieldNameIdx:2 × K]
        writeShort(buf, viewModels.size)
        viewModels.forEachIndexed { i, vm ->
            writeShort(buf, viewModelNameIndices[i])
            writeInt(buf, vm.initFunctionIndex)
            // Entries iterate in the same order as the keys interned in write, so eventIdxs[j] is
            // the name of the j-th handler.
            val events = vm.eventHandlers.entries.toList()
            val eventIdxs = viewModelEventIndices[i]
            writeShort(buf, events.size)
            events.forEachIndexed { j, (_, fnIdx) ->
                writeShort(buf, eventIdxs[j])
                writeInt(buf, fnIdx)
            }
            val stateIdxs = viewModelStateFieldIndices[i]
            writeShort(buf, stateIdxs.size)
            stateIdxs.forEach { writeShort(buf, it) }
        }

        // Minimum app version
        writeInt(buf, minAppVersion)

        // Type-pool index of each ViewModel, in the same order as above.
        writeShort(buf, viewModels.size)
        // The view model count is repeated before this list of type indices, one 4-byte value per
        // view model, in the order of the descriptors above.
        viewModels.forEach { writeInt(buf, it.typeIndex) }

        return buf.toByteArray()
    }

    // ── Low-level I/O helpers ─────────────────────────────────────────────────

    private fun writeShort(out: ByteArrayOutputStream, v: Int) {
        // Big-endian 16-bit write that keeps only the low 16 bits: 70000 (0x11170) is written as
        // 11 70.
        out.write((v ushr 8) and 0xFF)
        out.write(v and 0xFF)
    }

    private fun writeInt(out: ByteArrayOutputStream, v: Int) {
        // Big-endian 32-bit write: 0x01020304 is written as 01 02 03 04.
        out.write((v ushr 24) and 0xFF)
        out.write((v ushr 16) and 0xFF)
        out.write((v ushr 8)  and 0xFF)
        out.write(v and 0xFF)
    }

    private fun writeByte(out: ByteArrayOutputStream, v: Int) {
        // Keeps only the low 8 bits, so 256 is written as 00.
        out.write(v and 0xFF)
    }

    // ── Section descriptor ────────────────────────────────────────────────────

    private data class PlannedSection(
        val type: Byte,
        val payload: ByteArray,
        val eligibleForCompression: Boolean
    )
}
