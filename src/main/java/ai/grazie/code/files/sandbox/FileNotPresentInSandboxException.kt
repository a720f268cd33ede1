/*
 * Exception signalling that a requested file does not exist inside the sandbox.
 */
package ai.grazie.code.files.sandbox

class FileNotPresentInSandboxException(message: String) : Exception(message)
