/*
 * Converts a Split to and from its JSON form, storing the path relative to a root and nesting
 * type, end type, language, engine version and postprocessing under the codeEngine payload.
 * Reading resolves the path against the root again but does not restore language or engine
 * version.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun Split.toJsonString(root: Path, language: Language): String {
    val dto = toJsonObject(root, language)
    return dto.toJsonStringBasic()
}

/**
 * The relative path uses forward slashes, so the JSON reads the same on every platform.
 */
private fun Split.toJsonObject(root: Path, language: Language): SplitJson = SplitJson(
    path = root.relativize(path).invariantSeparatorsPathString,
    prefix = parts.prefix,
    middle = parts.middle,
    suffix = parts.suffix,
    codeEngine = CodeEngineSplitPayloadJson(
        type = type,
        endType = endType,
        language = language.name,
        codeEngineVersion = CODE_ENGINE_VERSION,
        postprocessing = postprocessing
    )
)

inline fun <reified T> T.toJsonStringBasic(): String {
    // Default-valued fields are still written, so the output keeps every property.
    val format = Json { encodeDefaults = true }
    return format.encodeToString(this)
}

/**
 * The root should match the one used when writing, or the path will point elsewhere.
 */
fun SplitJson.toInternalObject(root: Path): Split = Split(
    path = root.resolve(path),
    type = codeEngine.type,
    endType = codeEngine.endType,
    parts = Split.Parts(
        prefix = prefix,
        middle = middle,
        suffix = suffix
    ),
    postprocessing = codeEngine.postprocessing
)
