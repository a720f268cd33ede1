// Part of the stand-in LLM gateway (see StandInGateway.kt): the answers of the tasks, each text
// built from the task's parameters.
package stub.gateway

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object Tasks {
    private fun comment(language: String?) = when (language?.lowercase()) {
        "python", "shell", "bash", "ruby", "yaml" -> "#"
        else -> "//"
    }

    private fun words(text: String) = Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(text).map { it.value }.toList()

    /** The answer of task [name] to [p], or null for a task this gateway does not know. */
    fun answer(name: String, p: JsonObject): String? {
        fun s(key: String) = p[key]?.jsonPrimitive?.contentOrNull
        val language = s("language")
        // Each known task answers with text computed only from its parameters, with no language
        // model behind it, where the real gateway has a model write the answer.
        return when (name) {
            "code-rewrite" -> "${comment(language)} ${s("instructions")}\n${s("selection")}"
            "code-generate" -> "${comment(language)} ${s("instructions")}\n${comment(language)} after: ${s("prefix")!!.lines().lastOrNull { it.isNotBlank() }?.trim() ?: ""}"
            "fleet-generate-documentation" -> {
                val selection = s("selection")!!
                val subject = s("objectName") ?: words(selection).firstOrNull { it !in KEYWORDS } ?: "code"
                val lines = selection.lines().size
                if (language.equals("python", true)) "\"\"\"\n$subject: $lines lines of Python.\n\"\"\""
                else "/**\n * $subject: $lines lines of $language.\n */"
            }
            "code-explain" -> {
                val names = words(s("selection")!!).filter { it !in KEYWORDS }.distinct()
                "This $language code of ${s("selection")!!.lines().size} lines uses ${names.take(5).joinToString(", ")}."
            }
            "code-find-errors" -> unbalanced(s("selection")!!)?.let { "Unbalanced '$it' in the selection." } ?: "No errors found."
            "code-convert-snippet" -> "${comment(s("target"))} converted from ${s("source")}\n${s("snippet")}"
            "code-complete" -> complete(s("prefix")!!, s("suffix") ?: "", p["context"]?.jsonArray?.map { it.jsonObject["content"]!!.jsonPrimitive.content } ?: emptyList())
            "text-generate-chat-title" -> {
                val messages = p["chat"]!!.jsonObject["messages"]!!.jsonArray.map { it.jsonObject }
                val first = messages.firstOrNull { it["role"]?.jsonPrimitive?.content == "User" }?.get("content")?.jsonPrimitive?.content ?: ""
                first.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(5).joinToString(" ").replaceFirstChar { it.uppercase() }
            }
            "vcs-generate-commit-message" -> {
                val files = Regex("^\\+\\+\\+ b/(.+)$", RegexOption.MULTILINE).findAll(s("diff")!!).map { it.groupValues[1].substringAfterLast('/') }.distinct().toList()
                if (files.isEmpty()) "Update files" else "Update ${files.joinToString(", ")}"
            }
            "data-explain-dataframe" -> {
                val lines = s("dataframe")!!.lines().filter { it.isNotBlank() }
                "The dataframe is described in ${lines.size} lines; it starts with: ${lines.firstOrNull() ?: ""}"
            }
            "data-generate-chart" -> {
                val columns = s("dataframe")!!.lines().firstOrNull { it.isNotBlank() }?.split(Regex("[,;\\t|]+"))?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                Json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("mark", "bar")
                    putJsonObject("encoding") {
                        columns.getOrNull(0)?.let { putJsonObject("x") { put("field", it) } }
                        columns.getOrNull(1)?.let { putJsonObject("y") { put("field", it) } }
                    }
                })
            }
            "web-search" -> {
                val query = s("query")!!
                val n = p["max_results"]?.jsonPrimitive?.int ?: 5
                val slug = words(query).joinToString("-").lowercase()
                Json.encodeToString(JsonObject.serializer(), buildJsonObject {
                    put("answer", "Found ${minOf(n, 3)} pages about \"$query\".")
                    putJsonArray("results") {
                        for (i in 1..minOf(n, 3)) add(buildJsonObject {
                            // These links sit under the reserved .invalid domain, which never
                            // resolves, unlike the pages a real web search returns.
                            put("url", "https://search.invalid/$slug/$i")
                            put("title", "$query ($i)")
                            put("content", "Page $i on ${words(query).joinToString(" ")}.")
                        })
                    }
                })
            }
            else -> null
        }
    }

    /**
     * Completes the word the prefix ends in with the most frequent longer identifier of the
     * prefix, suffix and context (the first seen on a tie), then closes the brackets its last line
     * leaves open.
     */
    private fun complete(prefix: String, suffix: String, context: List<String>): String {
        val partial = Regex("[A-Za-z_][A-Za-z0-9_]*$").find(prefix)?.value ?: ""
        val rest = if (partial.isEmpty()) "" else (listOf(prefix, suffix) + context).flatMap(::words)
            .filter { it.length > partial.length && it.startsWith(partial) }
            .groupingBy { it }.eachCount().entries.maxByOrNull { it.value }?.key?.removePrefix(partial) ?: ""
        return rest + closers(prefix.substringAfterLast('\n') + rest)
    }

    private const val OPEN = "([{"
    private const val CLOSE = ")]}"

    /** The closing brackets the open brackets of [code] still need, innermost first. */
    private fun closers(code: String): String {
        val stack = ArrayDeque<Char>()
        for (c in code) {
            if (c in OPEN) stack.addLast(c)
            else if (c in CLOSE && stack.lastOrNull() == OPEN[CLOSE.indexOf(c)]) stack.removeLast()
        }
        return stack.reversed().joinToString("") { CLOSE[OPEN.indexOf(it)].toString() }
    }

    private fun unbalanced(code: String): Char? {
        val stack = ArrayDeque<Char>()
        for (c in code) {
            if (c in OPEN) stack.addLast(c)
            else if (c in CLOSE) {
                if (stack.lastOrNull() != OPEN[CLOSE.indexOf(c)]) return c
                stack.removeLast()
            }
        }
        return stack.lastOrNull()
    }

    private val KEYWORDS = setOf("fun", "val", "var", "class", "def", "public", "private", "static", "void", "return", "function", "const", "let", "int", "if", "else", "for", "while", "override", "import", "package")
}
