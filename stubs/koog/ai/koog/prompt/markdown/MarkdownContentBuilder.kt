// Stand-in for the agent framework's markdown prompt builder: headings, lists, code blocks,
// quotes and inline lines. Written from the callers in this tree.
package ai.koog.prompt.markdown

import ai.koog.prompt.text.TextContentBuilder

open class MarkdownContentBuilder : TextContentBuilder() {
    private fun heading(level: Int, text: String) {
        freshLine()
        out.append("#".repeat(level)).append(' ').append(text).append('\n')
    }

    fun h1(text: String) = heading(1, text)
    fun h2(text: String) = heading(2, text)
    fun h3(text: String) = heading(3, text)

    /** An empty line between blocks. */
    fun br() {
        freshLine()
        out.append('\n')
    }

    fun line(init: LineBuilder.() -> Unit) {
        freshLine()
        out.append(LineBuilder().apply(init).build()).append('\n')
    }

    fun codeblock(code: String, language: String = "") {
        freshLine()
        out.append("```").append(language).append('\n').append(code.trimEnd('\n')).append("\n```\n")
    }

    fun blockquote(text: String) {
        freshLine()
        text.lines().forEach { out.append("> ").append(it).append('\n') }
    }

    fun bulleted(init: ListBuilder.() -> Unit) = list(init) { "- " }

    fun numbered(init: ListBuilder.() -> Unit) = list(init) { "${it + 1}. " }

    private fun list(init: ListBuilder.() -> Unit, marker: (Int) -> String) {
        freshLine()
        ListBuilder().apply(init).items.forEachIndexed { index, item ->
            val prefix = marker(index)
            item.lines().forEachIndexed { i, l ->
                out.append(if (i == 0) prefix else " ".repeat(prefix.length)).append(l).append('\n')
            }
        }
    }

    class ListBuilder {
        internal val items = mutableListOf<String>()

        fun item(text: String) {
            items.add(text)
        }

        fun item(init: MarkdownContentBuilder.() -> Unit) {
            items.add(MarkdownContentBuilder().apply(init).build())
        }
    }

    /** Inline pieces of one line; each call returns the builder so pieces chain. */
    class LineBuilder {
        private val line = StringBuilder()

        fun text(text: String) = apply { line.append(text) }
        fun bold(text: String) = apply { line.append("**").append(text).append("**") }
        fun code(text: String) = apply { line.append('`').append(text).append('`') }
        fun space() = apply { line.append(' ') }

        internal fun build(): String = line.toString()
    }
}

fun markdown(init: MarkdownContentBuilder.() -> Unit): String = MarkdownContentBuilder().apply(init).build()
