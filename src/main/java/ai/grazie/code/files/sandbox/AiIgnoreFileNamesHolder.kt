package ai.grazie.code.files.sandbox

/**
 * These names are also always added to the default ignore list, so the ignore files themselves
 * stay hidden from the sandbox.
 */
object AiIgnoreFileNamesHolder {
  /**
   * Names of ignore files used by known AI coding tools.
   */
  val FILE_NAMES = setOf(
    ".aiignore",
    ".aiexclude",
    ".cursorignore",
    ".codeiumignore",
  )
}
