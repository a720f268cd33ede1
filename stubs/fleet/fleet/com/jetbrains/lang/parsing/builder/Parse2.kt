// Stand-in for fleet.com.jetbrains.lang.parsing.builder.parse2, offered in both forms the callers
// use: parser.parse2(text) and parse2(parser, text).
@file:JvmName("Parse2Kt")

package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun FleetPsiParser.parse2(text: CharSequence): SyntaxNode = parse(text)

@JvmName("parse2Of")
fun parse2(parser: FleetPsiParser, text: CharSequence): SyntaxNode = parser.parse(text)
