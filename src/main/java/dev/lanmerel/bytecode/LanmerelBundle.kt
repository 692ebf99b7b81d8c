package dev.lanmerel.bytecode

/**
 * A compiled bundle: what `KtxWriter` writes to a `.ktx` file and `KtxReader` reads back.
 *
 * Names are kept as strings here; the writer interns them into [stringPool] when it writes.
 */
class LanmerelBundle(
    val id: String,
    val formatVersion: Int,
    val minRuntimeVersion: Int,
    val stringPool: List<String>,
    val imports: List<String>,
    val capabilityManifest: CapabilityManifest,
    val functions: List<KBCFunction>,
    val composables: List<KBCComposableDescriptor>,
    val viewModels: List<KBCViewModelDescriptor>,
    val entryPoints: Map<String, Int>,
    val signature: ByteArray,
    val adapterManifest: List<ManifestEntry>,
    val constructorManifest: List<ManifestEntry>,
    val modifierTable: List<ByteArray>,
    val minAppVersion: Int = 0,
    val typePool: List<KBCTypeDescriptor> = emptyList()
)
