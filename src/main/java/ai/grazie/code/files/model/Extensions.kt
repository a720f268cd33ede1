package ai.grazie.code.files.model

/** The file's bytes decoded as UTF-8. */
public suspend fun <Path> FileSystemProvider.Read<Path>.text(path: Path): String = read(path).decodeToString()

public suspend fun <Path> FileSystemProvider.Select<Path>.isFile(path: Path): Boolean =
    metadata(path)?.type == FileMetadata.FileType.File

public suspend fun <Path> FileSystemProvider.Select<Path>.isDirectory(path: Path): Boolean =
    metadata(path)?.type == FileMetadata.FileType.Directory

/** True when [other] is this path or lies inside it. */
public suspend fun <Path> Path.contains(other: Path, fs: FileSystemProvider.Select<Path>): Boolean =
    fs.relativize(this, other) != null
