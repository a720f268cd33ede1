/*
 * Throwing helpers that build sandbox exception messages from a path; the Nothing return type lets
 * callers use them as expressions.
 */
package ai.grazie.code.files.sandbox

@Throws(OutOfSandboxAccessException::class)
internal fun <Path> outOfSandbox(path: Path): Nothing =
  throw OutOfSandboxAccessException("File $path is outside sandbox")

internal fun <Path> notPresentInSandbox(path: Path): Nothing =
  throw FileNotPresentInSandboxException("File $path is not present in sandbox")
