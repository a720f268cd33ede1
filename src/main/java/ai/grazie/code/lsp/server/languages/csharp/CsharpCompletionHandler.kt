/*
 * Builds the C# completion case factory. It takes a supplier that makes a new Fleet C# parser on
 * each call, and a map that pairs each opening brace, parenthesis and square bracket token with
 * its closing token.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.DefaultCheckBalanceCompletionCaseFactory

import fleet.com.jetbrains.csharp.CSharpFleetParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType

fun getCSharpCompletionCaseFactory(): CompletionCaseFactory = DefaultCheckBalanceCompletionCaseFactory(
  { CSharpFleetParser() },
  mapOf(
    CSharpTokenType.LBRACE to CSharpTokenType.RBRACE,
    CSharpTokenType.LPARENTH to CSharpTokenType.RPARENTH,
    CSharpTokenType.LBRACKET to CSharpTokenType.RBRACKET,
  )
)
