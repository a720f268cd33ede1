/*
 * Exception signalling an attempt to access a path lying outside the sandbox.
 */
package ai.grazie.code.files.sandbox

class OutOfSandboxAccessException(message: String) : Exception(message)
