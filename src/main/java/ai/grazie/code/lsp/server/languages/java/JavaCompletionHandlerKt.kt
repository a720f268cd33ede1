/*
 * Provides the Java completion-case factory. JvmName makes the facade class
 * JavaCompletionHandlerKt rather than JavaCompletionHandlerKtKt.
 */
@file:JvmName("JavaCompletionHandlerKt")

package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.DefaultCheckErrorsCompletionCaseFactory

/**
 * Each read builds a new factory holding a lambda that creates JavaPsiParser instances.
 */
val javaCompletionCaseFactory: CompletionCaseFactory
    get() = DefaultCheckErrorsCompletionCaseFactory { JavaPsiParser() }
