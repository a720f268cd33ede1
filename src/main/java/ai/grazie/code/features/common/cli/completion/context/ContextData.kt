/*
 * Converts a split file and its collected context into a JSON string, with paths made relative to
 * a root directory and written with forward slashes. The public extension builds a
 * SplitAndContextJson from the split's prefix, middle and suffix plus engine metadata, converts
 * the context items, then serializes through toJsonStringBasic. Context items can be cut off by a
 * cumulative content-length budget, and each item carries a readable label for the picker stored
 * on it.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.features.common.cli.completion.splitting.toJsonStringBasic
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.PickerKey
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.MetricKey
import ai.grazie.code.files.model.Language

import java.nio.file.Path

import kotlin.io.path.invariantSeparatorsPathString

fun SplitAndContext.toJsonString(
    root: Path,
    language: Language,
    contentLengthLimit: Int,
): String {
    val json = toJsonObject(
        splitAndContext = this,
        root = root,
        language = language,
        contentLengthLimit = contentLengthLimit,
    )
    return json.toJsonStringBasic()
}

private fun toJsonObject(
    splitAndContext: SplitAndContext,
    root: Path,
    language: Language,
    contentLengthLimit: Int,
): SplitAndContextJson {

    // Path.relativize throws if one path is absolute and the other relative, so the split path
    // must match the root's kind.
    val path = root.relativize(splitAndContext.split.path)
    return SplitAndContextJson(
        path = path.invariantSeparatorsPathString,
        prefix = splitAndContext.split.parts.prefix,
        middle = splitAndContext.split.parts.middle,
        suffix = splitAndContext.split.parts.suffix,
        contextItems = toJsonObjects(splitAndContext.contextItems, root, language, contentLengthLimit),
        codeEngine = CodeEngineSplitAndContextPayloadJson(
            filePurpose = splitAndContext.split.type,
            language = language.name,
            engineVersion = CODE_ENGINE_VERSION,
            collectingContextTime = splitAndContext.collectingContextDuration.inWholeMilliseconds,
            failed = splitAndContext.failed,
        ),
    )
}

private fun toJsonObjects(
    contextItems: List<CollectedContext<Path>>,
    rootDirectory: Path,
    language: Language,
    contentLengthLimit: Int,
): List<ContextItemJson> {
    // A negative limit turns trimming off, so every item is converted.
    if (contentLengthLimit < 0) {
        return contextItems.map { toJsonObject(it, rootDirectory, language) }
    }
    // Keep items while the accumulated content length stays within the limit
    var currentContentLength = 0
    return contextItems
        .asSequence()
        .map { toJsonObject(it, rootDirectory, language) }
        .takeWhile { contextItem ->
            currentContentLength += contextItem.content.length
            currentContentLength <= contentLengthLimit
        }.toList()
}

private fun toJsonObject(
    collectedContext: CollectedContext<Path>,
    root: Path,
    language: Language,
): ContextItemJson {
    val path = root.relativize(collectedContext.path)
    return ContextItemJson(
        path = path.invariantSeparatorsPathString,
        content = collectedContext.content,
        language = language.name,
        origin = collectedContext.origin + collectedContext.type.name,
        picker = describePicker(
            collectedContext[PickerKey],
        ),
    )
}

private fun describePicker(picker: ContextPicker<*>?): String? =
    when (picker) {
        is ByContextTypePicker -> buildString {
            // For example, limit 5 gives "First 5 " plus the type name without a comparator and
            // "Top-5 " plus the type name with one.
            when (picker.comparator) {
                null -> when (picker.limit) {
                    null -> append("All ")
                    else -> append("First ${picker.limit} ")
                }

                else -> when (picker.limit) {
                    null -> append("Descending ")
                    else -> append("Top-${picker.limit} ")
                }
            }
            append(picker.type.name)
        }

        is MetricFilteringSortingPicker -> buildString {
            // For example, postSortLimit 3, preSortLimit 10 and threshold 0.5 give "Top-3 among
            // first 10 passed 0.5 by " followed by the metric name.
            when (picker.postSortLimit) {
                null -> append("Descending ")
                else -> append("Top-${picker.postSortLimit} ")
            }
            if (picker.preSortLimit != null) {
                append("among first ${picker.preSortLimit} ")
            }
            if (picker.threshold != null) {
                append("passed ${picker.threshold} ")
            }
            append("by ${describeMetricKey(picker.metricKey)}")
        }

        // This branch compares by equality and is reached only after both type checks fail.
        allContextPicker() -> "All"
        null -> null
        else -> error("Unexpected picker: $picker")
    }

/**
 * The label is the key's class simple name without a trailing "Key"; classes with no simple name,
 * such as anonymous ones, fall back to "UnknownMetric".
 */
private fun describeMetricKey(metricKey: MetricKey<*>): String =
    metricKey::class.simpleName?.removeSuffix("Key")
        ?: "UnknownMetric"
