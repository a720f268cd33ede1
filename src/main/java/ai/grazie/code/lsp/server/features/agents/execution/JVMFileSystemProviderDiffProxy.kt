/*
 * Records each file and directory change made through the write provider into a shared
 * SessionDiffContext, then carries out the real operation on the JVM file system. Every
 * intercepted call first inspects disk state through Delegate (existence, metadata, current
 * content), then updates or adds FileChange entries in affectedFiles and DirectoryChange entries
 * in affectedDirectories, and only then forwards to Delegate. This order means the reads see the
 * state before the operation. A change whose pathAfter already matches is rewritten rather than
 * added again, so its pathBefore and contentBefore keep the state first seen in the session.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import java.nio.file.Path
import kotlinx.io.Sink

object JVMFileSystemProviderDiffProxy {
    /**
     * Forwards every read and write call to JVMFileSystemProvider.ReadWrite; Write uses it both to
     * inspect the disk and to perform the actual operation.
     */
    object Delegate : FileSystemProvider.ReadWrite<Path> by JVMFileSystemProvider.ReadWrite

    /**
     * Serialization is delegated as is; only the Write methods are intercepted to record changes.
     */
    class Write(private val context: SessionDiffContext) : FileSystemProvider.Write<Path>, FileSystemProvider.Serialization<Path> by JVMFileSystemProvider.Serialization {
        companion object {
            val logger: MPPLogger = LoggerFactory.create(Write::class.qualifiedName!!)
        }

        override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) {
            logger.info { "Executing create for $parent/$name. Type: $type" }
            val path = parent.resolve(name)
            when (type) {
                // A new file has no before state and empty after content; a later write to this
                // path updates contentAfter through the pathAfter match in write.
                FileMetadata.FileType.File -> context.affectedFiles.add(
                    FileChange(pathBefore = null, pathAfter = path, contentBefore = null, contentAfter = "")
                )
                FileMetadata.FileType.Directory -> context.affectedDirectories.add(
                    DirectoryChange(ChangeType.CREATE, pathBefore = null, pathAfter = path)
                )
            }
            return Delegate.create(parent, name, type)
        }

        override suspend fun write(path: Path, content: ByteArray) {
            logger.info { "Executing write for $path. Content length: ${content.size}" }
            // Checked before Delegate.write runs, so an overwrite can be told apart from a first
            // write that creates the file.
            val exists = Delegate.exists(path)
            if (!exists) {
                context.affectedFiles.add(
                    FileChange(pathBefore = null, pathAfter = path, contentBefore = null, contentAfter = content.decodeToString())
                )
            } else {
                var found = false
                // filter builds a separate list, so removing and adding inside forEach does not
                // change the collection being iterated. Example: create a.txt, then write "hi":
                // the entry (null, a.txt, null, "") becomes (null, a.txt, null, "hi"), still a
                // creation.
                context.affectedFiles.filter { it.pathAfter == path }.forEach {
                    context.affectedFiles.remove(it)
                    context.affectedFiles.add(it.copy(contentAfter = content.decodeToString()))
                    found = true
                }
                if (!found) {
                    // First touch of an existing file in this session, so its current disk content
                    // becomes contentBefore.
                    context.affectedFiles.add(
                        FileChange(
                            pathBefore = path,
                            pathAfter = path,
                            contentBefore = Delegate.read(path).decodeToString(),
                            contentAfter = content.decodeToString(),
                        )
                    )
                }
            }
            return Delegate.write(path, content)
        }

        override suspend fun move(source: Path, target: Path) {
            logger.info { "Executing move for $source to $target" }
            // The source must exist; a missing path makes !! throw before anything is recorded or
            // moved.
            val sourceEntity = Delegate.metadata(source)!!
            when (sourceEntity.type) {
                FileMetadata.FileType.File -> {
                    // Update an existing file change if the source path coincides with the pathAfter in some change
                    // instead of adding a second change for the same file
                    var found = false
                    // Moving a → b and then b → c leaves one entry with pathBefore a and pathAfter
                    // c.
                    context.affectedFiles.filter { it.pathAfter == source }.forEach {
                        context.affectedFiles.remove(it)
                        context.affectedFiles.add(it.copy(pathAfter = target))
                        found = true
                    }
                    if (!found) {
                        // A pure move records the same text as before and after content.
                        val content = Delegate.read(source).decodeToString()
                        context.affectedFiles.add(
                            FileChange(
                                pathBefore = source,
                                pathAfter = target,
                                contentBefore = content,
                                contentAfter = content,
                            )
                        )
                    }
                }
                FileMetadata.FileType.Directory -> {
                    // Update all the changes where the pathAfter starts with the source path.
                    // The full path should be a combination of the target path and the relative path of the file inside the directory to the source path
                    context.affectedFiles.filter { it.pathAfter?.startsWith(source) == true }.forEach {
                        // Example: source /p/d and pathAfter /p/d/x/f.kt give x/f.kt, which
                        // resolves to /q/x/f.kt for target /q. Path.startsWith compares whole name
                        // elements, so /p/dd is not matched.
                        val relativePath = source.relativize(it.pathAfter!!)
                        val targetPath = target.resolve(relativePath)
                        context.affectedFiles.remove(it)
                        context.affectedFiles.add(it.copy(pathAfter = targetPath))
                    }
                    // Files inside the directory that were not touched earlier in the session get
                    // no FileChange; only this entry covers them.
                    context.affectedDirectories.add(
                        DirectoryChange(
                            changeType = ChangeType.MOVE,
                            pathBefore = source,
                            pathAfter = target,
                        )
                    )
                }
            }
            return Delegate.move(source, target)
        }

        override suspend fun delete(parent: Path, name: String) {
            logger.info { "Executing delete for $parent/$name" }
            val path = parent.resolve(name)
            val entity = Delegate.metadata(path)!!
            when (entity.type) {
                FileMetadata.FileType.File -> {
                    // Update an existing file change if the deleted path coincides with the pathAfter in some change
                    var found = false
                    // A file created earlier in this session and then deleted ends with both
                    // pathBefore and pathAfter null.
                    context.affectedFiles.filter { it.pathAfter == path }.forEach {
                        context.affectedFiles.remove(it)
                        context.affectedFiles.add(it.copy(pathAfter = null, contentAfter = null))
                        found = true
                    }
                    if (!found) {
                        context.affectedFiles.add(
                            FileChange(
                                pathBefore = path,
                                pathAfter = null,
                                contentBefore = Delegate.read(path).decodeToString(),
                                contentAfter = null,
                            )
                        )
                    }
                }
                FileMetadata.FileType.Directory -> {
                    // Mark all the changes inside the deleted directory as deleted
                    context.affectedFiles.filter { it.pathAfter?.startsWith(path) == true }.forEach {
                        context.affectedFiles.remove(it)
                        context.affectedFiles.add(it.copy(pathAfter = null, contentAfter = null))
                    }
                    context.affectedDirectories.add(
                        DirectoryChange(
                            changeType = ChangeType.DELETE,
                            pathBefore = path,
                            pathAfter = null,
                        )
                    )
                }
            }
            return Delegate.delete(parent, name)
        }

        /**
         * Passed through without recording, so bytes written through the returned Sink do not
         * reach affectedFiles.
         */
        override suspend fun sink(path: Path, append: Boolean): Sink {
            logger.info { "Executing sink for $path. Append: $append" }
            return Delegate.sink(path, append)
        }
    }
}
