// Stand-in for the agent framework's XML prompt builder: nested tags with attributes, indented
// two spaces per level. Written from the callers in this tree.
package ai.koog.prompt.xml

import ai.koog.prompt.text.TextContentBuilder

open class XmlContentBuilder : TextContentBuilder() {
    fun tag(name: String, attributes: Map<String, String> = emptyMap(), body: (XmlContentBuilder.() -> Unit)? = null) {
        freshLine()
        val attrs = attributes.entries.joinToString("") { (k, v) -> " $k=\"${escape(v)}\"" }
        if (body == null) {
            out.append("<").append(name).append(attrs).append("/>\n")
            return
        }
        out.append("<").append(name).append(attrs).append(">\n")
        XmlContentBuilder().apply(body).build().lines().dropLastWhile { it.isEmpty() }.forEach {
            if (it.isNotEmpty()) out.append("  ").append(it)
            out.append('\n')
        }
        out.append("</").append(name).append(">\n")
    }

    private fun escape(value: String) =
        value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}

fun xml(init: XmlContentBuilder.() -> Unit): String = XmlContentBuilder().apply(init).build()
