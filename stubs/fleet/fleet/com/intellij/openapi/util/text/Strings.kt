// Stand-in for fleet.com.intellij.openapi.util.text.Strings: the one helper the server calls.
package fleet.com.intellij.openapi.util.text

object Strings {
  /** Turns \r\n and lone \r line breaks into \n. */
  fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')
}
