/*
 * Provides the TypeScript completion-case factory, backed by TxPsiParser.
 */
package ai.grazie.code.lsp.server.languages.typescript

import ai.grazie.code.lsp.server.features.completion.DefaultCheckErrorsCompletionCaseFactory
import fleet.com.intellij.javascript.TxPsiParser

/**
 * The type is inferred as DefaultCheckErrorsCompletionCaseFactory, and each read builds a new one.
 */
val typeScriptCompletionCaseFactory
    get() = DefaultCheckErrorsCompletionCaseFactory { TxPsiParser() }
