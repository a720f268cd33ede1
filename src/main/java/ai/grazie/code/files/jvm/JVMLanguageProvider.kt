/*
 * Maps a JVM path to a language by the text after its file name's last dot; no dot or no file name
 * looks up the empty extension and gives unknown.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import java.nio.file.Path

/** Tells a file's language by its extension. */
public object JVMLanguageProvider : LanguageProvider<Path> {
    override fun language(path: Path): Language =
        Language.byExtension(path.fileName?.toString()?.substringAfterLast('.', "") ?: "")
}
