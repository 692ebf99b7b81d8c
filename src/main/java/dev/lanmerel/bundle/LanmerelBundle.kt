/*
 * Declares a top-level version string constant for the package.
 */
package dev.lanmerel.bundle

const val MODULE_VERSION: String = "0.1.0-alpha01"
