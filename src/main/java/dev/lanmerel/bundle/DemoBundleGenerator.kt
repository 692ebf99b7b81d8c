/*
 * Builds a bundle with one function, `main`, registered as both entry point and composable at
 * index 0, then serializes it with KtxWriter. The two generate paths share buildDemoBundle, so
 * their bundle content is the same; they differ only in whether a signer is passed to write. The
 * command-line main writes the unsigned form to a file.
 */
package dev.lanmerel.bundle

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.LanmerelBundle
import java.io.File

/**
 * Demo applet: a minimal KTX bundle with a single composable entry point `main`.
 *
 * Uses format version 1.
 */
object DemoBundleGenerator {

    fun generate(bundleId: String = "demo", debugMode: Boolean = true): ByteArray {
        val bundle = buildDemoBundle(bundleId)
        return KtxWriter(debugMode, false).write(bundle)
    }

    /**
     * privateKey must be exactly 32 bytes, or the Ed25519Signer constructor throws
     * IllegalArgumentException before anything is written.
     */
    fun generateSigned(
        bundleId: String = "demo",
        privateKey: ByteArray,
        debugMode: Boolean = true
    ): ByteArray {
        val bundle = buildDemoBundle(bundleId)
        val signer = Ed25519Signer(privateKey)
        return KtxWriter(debugMode, false).write(bundle, signer)
    }

    private fun buildDemoBundle(bundleId: String): LanmerelBundle {
        // Raw bytecode of the main function
        val code = byteArrayOf(
            0x09,
            0x00,
            0x35,
            0x00
        )

        // The index 0 given here must match the entryPoints value and the descriptor's first
        // argument.
        val mainFn = KBCFunction(
            0,          // index
            "main",     // name
            4,
            0,
            false,
            true,
            code,
            emptyList()
        )

        // Entry point: function 0
        val entryPoints = mapOf("main" to 0)

        val composableDescriptors = listOf(
            KBCComposableDescriptor(0, "main")
        )

        // Demo bundle declares no capabilities
        return LanmerelBundle(
            bundleId,
            1,
            1,
            listOf(bundleId),
            emptyList(),
            CapabilityManifest(emptyList()),
            listOf(mainFn),
            composableDescriptors,
            emptyList(),
            entryPoints,
            ByteArray(0),
            emptyList(),
            emptyList(),
            emptyList()
        )
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // With no arguments, require throws IllegalArgumentException carrying this usage text.
        require(args.isNotEmpty()) { "Usage: DemoBundleGenerator <outputPath> [bundleId]" }

        val outputPath = args[0]
        // For example, ["out/d.ktx"] gives "demo", and ["out/d.ktx", "app"] gives "app".
        val bundleId = if (args.size > 1) args[1] else "demo"

        // Uses the default debugMode true, with no signature.
        val ktxBytes = generate(bundleId)

        val outputFile = File(outputPath)
        // parentFile is null for a bare filename, so no directories are created and the file lands
        // in the working directory.
        outputFile.parentFile?.mkdirs()
        outputFile.writeBytes(ktxBytes)

        println("Generated demo bundle: ${outputFile.absolutePath} (${ktxBytes.size} bytes)")
    }
}
