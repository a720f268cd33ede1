/*
 * Turns a glob into a Java regular expression once, when the pattern is compiled, and then matches
 * whole strings against it. compile gets the regex text from toRegex, which scans the glob one
 * character at a time, and adds the case-insensitive flag when asked. Because matches needs the
 * full value to match, "*.kt" matches "A.kt" but not "src/A.kt".
 */
package ai.grazie.code.files.model.filter

/**
 * A glob over "/"-separated paths: `*` and `?` stay within one segment, `**` crosses segments
 * (and `**` followed by `/` also matches no folder at all), `{a,b}` picks one alternative and
 * `[...]` a character class.
 */
public class GlobPattern private constructor(public val pattern: String, private val regex: Regex) {
    public fun matches(value: String): Boolean = regex.matches(value)

    override fun toString(): String = pattern

    public companion object {
        public fun compile(pattern: String, caseSensitive: Boolean = true): GlobPattern {
            val options = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            return GlobPattern(pattern, Regex(toRegex(pattern), options))
        }

        private fun toRegex(glob: String): String {
            val out = StringBuilder()
            var i = 0
            var braces = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    c == '*' && glob.startsWith("**", i) -> {
                        if (glob.startsWith("**/", i)) {
                            out.append("(?:.*/)?"); i += 3
                        } else {
                            out.append(".*"); i += 2
                        }
                        continue
                    }
                    c == '*' -> out.append("[^/]*")
                    c == '?' -> out.append("[^/]")
                    c == '{' -> { braces++; out.append("(?:") }
                    // A "}" or "," outside braces falls to the else branch and is matched
                    // literally.
                    c == '}' && braces > 0 -> { braces--; out.append(")") }
                    c == ',' && braces > 0 -> out.append("|")
                    c == '[' -> {
                        // An unclosed "[" is matched literally; otherwise the class body is copied
                        // unescaped and a leading "!" becomes "^", so "[!a]" matches any one
                        // character except a.
                        val close = glob.indexOf(']', i + 1)
                        if (close < 0) out.append("\\[") else {
                            val body = glob.substring(i + 1, close)
                            out.append('[')
                            out.append(if (body.startsWith("!")) "^" + body.drop(1) else body)
                            out.append(']')
                            // Lands on the "]", which the shared i++ below then steps past.
                            i = close
                        }
                    }
                    // A backslash makes the next character literal; a trailing backslash fails the
                    // bounds test and is escaped by the else branch.
                    c == '\\' && i + 1 < glob.length -> { out.append(Regex.escape(glob[i + 1].toString())); i++ }
                    else -> out.append(Regex.escape(c.toString()))
                }
                i++
            }
            return out.toString()
        }
    }
}
