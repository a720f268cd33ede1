// Stand-in for the agent framework's plain-text prompt builder: `+"line"` adds a line, nested
// markdown blocks are appended in place. Written from the callers in this tree.
package ai.koog.prompt.text

import ai.koog.prompt.markdown.MarkdownContentBuilder

open class TextContentBuilder {
    protected val out = StringBuilder()

    /** Adds the string as a line of its own. */
    operator fun String.unaryPlus() {
        freshLine()
        out.append(this).append('\n')
    }

    fun newline() {
        out.append('\n')
    }

    /** Starts a new line unless the text already ends with one. */
    protected fun freshLine() {
        if (out.isNotEmpty() && out.last() != '\n') out.append('\n')
    }

    fun markdown(init: MarkdownContentBuilder.() -> Unit) {
        freshLine()
        out.append(MarkdownContentBuilder().apply(init).build()).append('\n')
    }

    open fun build(): String = out.toString().trimEnd()
}

fun text(init: TextContentBuilder.() -> Unit): String = TextContentBuilder().apply(init).build()
