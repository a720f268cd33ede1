/*
 * Provides the Python completion-case factory, backed by PythonPsiParser.
 */
package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.DefaultCheckErrorsCompletionCaseFactory
import fleet.com.jetbrains.python.PythonPsiParser

/**
 * The getter builds a new factory on every read, and the lambda creates parsers on demand.
 */
val pythonCompletionCaseFactory: CompletionCaseFactory
    get() = DefaultCheckErrorsCompletionCaseFactory { PythonPsiParser() }
