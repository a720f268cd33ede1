/*
 * Selects files to split and stores splits as JSON, one object per line. selectFilesForSplitting
 * walks the input directory, keeps files whose detected language matches, and returns a seeded
 * random sample. writeSplits serializes each split against the input directory, and readSplits
 * rebuilds splits from those lines against the same directory. Language detection is bridged with
 * runBlocking.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.walk
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

fun selectFilesForSplitting(
    configuration: SplittingConfiguration
): Sequence<Path> = with(configuration) {
    // The same random seed over the same directory contents yields the same selection.
    selectFilesForSplitting(inputDirectory, languageSet, fileLimit, random)
}

/**
 * Wraps one language in a single-element LanguageSet.
 */
fun selectFilesForSplitting(
    inputDirectory: Path,
    language: Language,
    fileLimit: Int,
    random: Random
): Sequence<Path> = selectFilesForSplitting(inputDirectory, LanguageSet.of(language), fileLimit, random)

/**
 * Picks up to [fileLimit] random files under [inputDirectory] whose detected language is in [languageSet].
 * Files are sorted before shuffling so that the choice depends only on [random].
 */
@OptIn(ExperimentalPathApi::class)
private fun selectFilesForSplitting(
    inputDirectory: Path,
    languageSet: LanguageSet,
    fileLimit: Int,
    random: Random
): Sequence<Path> = inputDirectory.walk()
    .filter { runBlocking { languageSet.contains(JVMLanguageProvider.language(it)) } }
    .toList()
    .sorted()
    .shuffled(random)
    .take(fileLimit)
    .asSequence()

/**
 * Passes no language, so each split's language is detected from its path.
 */
fun Sequence<Split>.writeSplits(
    configuration: SplittingConfiguration
) = writeSplits(configuration.inputDirectory, configuration.outputFile, this)

fun writeSplits(
    inputDirectory: Path,
    outputFile: Path,
    splits: Sequence<Split>,
    language: Language? = null
) {
    // Creating parent directories lets a new nested output path be written; a bare file name has
    // no parent and skips this.
    val outputFileFile = outputFile.toFile().apply {
        parentFile?.mkdirs()
    }

    // Opening the writer truncates any existing file, and use closes it even if serializing a
    // split throws.
    outputFileFile.bufferedWriter().use { outputWriter ->
        for (split in splits) {
            // A given language skips detection; otherwise detection blocks once per split.
            val effectiveLanguage = language ?: runBlocking { JVMLanguageProvider.language(split.path) }
            outputWriter.append(split.toJsonString(inputDirectory, effectiveLanguage)).appendLine()
        }
    }
}

fun readSplits(
    inputDirectory: Path,
    inputFile: Path
): List<Split> = Files.newInputStream(inputFile).bufferedReader().use { inputReader ->
    inputReader.lineSequence().map { json ->
        val splitJson = Json.decodeFromString(SplitJson.serializer(), json)
        // toList runs inside use because lineSequence is lazy and the reader closes afterwards; a
        // malformed line throws and aborts the whole read.
        splitJson.toInternalObject(inputDirectory)
    }.toList()
}
