package dev.lanmerel.bundle

/**
 * The bundle's structure is invalid, or a section can't be decoded.
 */
class LanmerelBundleMalformedException(message: String, cause: Throwable? = null) :
    Exception(message, cause)

/**
 * The bundle is unsigned, too small to carry a signature, or its signature doesn't verify.
 */
class LanmerelBundleSignatureException(message: String) : Exception(message)

/**
 * The bundle's format or required runtime version is not supported by this reader.
 */
class LanmerelBundleVersionException(message: String) : Exception(message)
