package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.DocumentProvider
import java.nio.file.Files
import java.nio.file.Path

/** Documents are the files on disk themselves; their text is read anew on every call. */
public object JVMDocumentProvider : DocumentProvider<Path, Path> {
    /**
     * Directories and missing paths give null, so only regular files are documents.
     */
    override suspend fun document(path: Path): Path? = path.takeIf { Files.isRegularFile(it) }

    /**
     * Files.readString decodes UTF-8 and throws on malformed input instead of replacing
     * characters.
     */
    override suspend fun text(document: Path): CharSequence = Files.readString(document)
}
