/*
 * Provides the JavaScript completion-case factory, backed by JsxPsiParser.
 */
package ai.grazie.code.lsp.server.languages.javascript

import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.DefaultCheckErrorsCompletionCaseFactory
import fleet.com.intellij.javascript.JsxPsiParser

/**
 * The getter builds a new factory on every read, and the lambda creates parsers on demand.
 */
val javaScriptCompletionCaseFactory: CompletionCaseFactory
    get() = DefaultCheckErrorsCompletionCaseFactory { JsxPsiParser() }
