/*
 * Provides the Kotlin completion-case factory. JvmName makes the facade class
 * KotlinCompletionHandlerKt rather than KotlinCompletionHandlerKtKt.
 */
@file:JvmName("KotlinCompletionHandlerKt")

package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.DefaultCheckErrorsCompletionCaseFactory
import fleet.org.jetbrains.kotlin.KotlinPsiParser

/**
 * Each read builds a new factory holding a lambda that creates KotlinPsiParser instances.
 */
val kotlinCompletionCaseFactory: CompletionCaseFactory
    get() = DefaultCheckErrorsCompletionCaseFactory { KotlinPsiParser() }
