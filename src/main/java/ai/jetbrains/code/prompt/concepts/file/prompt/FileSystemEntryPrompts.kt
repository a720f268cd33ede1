/*
 * Renders file system entries into prompt text, as Markdown or as XML. entry picks file or
 * directory rendering by the entry's kind, and both formats show 0-based snippet ranges as 1-based
 * line numbers.
 */
package ai.jetbrains.code.prompt.concepts.file.prompt

import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.koog.prompt.markdown.MarkdownContentBuilder
import ai.koog.prompt.xml.XmlContentBuilder

/** Renders a file or a folder tree. */
public fun MarkdownContentBuilder.entry(entry: FileSystemEntry) {
    when (entry) {
        is FileSystemEntry.File -> file(entry)
        is FileSystemEntry.Folder -> directory(entry)
    }
}

/** The path, then the content taken: whole in a code block, or each excerpt with its lines. */
public fun MarkdownContentBuilder.file(file: FileSystemEntry.File) {
    line { bold("File:").space().code(file.path) }
    when (val content = file.content) {
        // With no content taken, only the path line is written.
        FileSystemEntry.File.Content.None -> {}
        is FileSystemEntry.File.Content.Text -> codeblock(content.text, file.extension)
        is FileSystemEntry.File.Content.Excerpt -> content.snippets.forEach {
            +"Lines ${it.range.start.line + 1}-${it.range.end.line + 1}:"
            codeblock(it.text, file.extension)
        }
    }
}

/** The path, then the listed entries as a nested list, folders ending with "/". */
public fun MarkdownContentBuilder.directory(folder: FileSystemEntry.Folder) {
    line { bold("Folder:").space().code(folder.path) }
    tree(folder.entries)
}

private fun MarkdownContentBuilder.tree(entries: List<FileSystemEntry>) {
    // Empty lists are skipped, so an unexpanded folder shows only its path line.
    if (entries.isEmpty()) return
    bulleted {
        for (entry in entries) when (entry) {
            is FileSystemEntry.File -> item(entry.name)
            is FileSystemEntry.Folder -> item {
                +"${entry.name}/"
                // Nested folders become nested lists, to whatever depth their entries were
                // collected. Files show their names only, never their content.
                tree(entry.entries)
            }
        }
    }
}

public fun XmlContentBuilder.entry(entry: FileSystemEntry) {
    when (entry) {
        is FileSystemEntry.File -> file(entry)
        is FileSystemEntry.Folder -> directory(entry)
    }
}

public fun XmlContentBuilder.file(file: FileSystemEntry.File) {
    when (val content = file.content) {
        // All three cases share the path attribute and differ only in the body, which None leaves
        // empty.
        FileSystemEntry.File.Content.None -> tag("file", mapOf("path" to file.path))
        is FileSystemEntry.File.Content.Text -> tag("file", mapOf("path" to file.path)) { +content.text }
        is FileSystemEntry.File.Content.Excerpt -> tag("file", mapOf("path" to file.path)) {
            content.snippets.forEach {
                tag("snippet", mapOf("lines" to "${it.range.start.line + 1}-${it.range.end.line + 1}")) { +it.text }
            }
        }
    }
}

public fun XmlContentBuilder.directory(folder: FileSystemEntry.Folder) {
    val attributes = mapOf("path" to folder.path)
    // Children render through entry, so unlike the Markdown tree, files inside a folder carry
    // their content and excerpts.
    if (folder.entries.isEmpty()) tag("directory", attributes)
    else tag("directory", attributes) { folder.entries.forEach { entry(it) } }
}
