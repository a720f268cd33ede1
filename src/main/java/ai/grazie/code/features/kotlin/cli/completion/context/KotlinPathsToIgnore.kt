/*
 * Defines a regular expression for the literal text build as Kotlin paths to ignore.
 */
package ai.grazie.code.features.kotlin.cli.completion.context

val kotlinPathsToIgnore = "build".toRegex()
