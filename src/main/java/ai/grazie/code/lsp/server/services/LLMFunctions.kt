/*
 * Answers function calls from a chat model by turning each call into the text result of a
 * TasksChatFunctionResponseMessage. respondToFunctionCall picks a handler by function name.
 * get_file reads a local file or asks the client for it, and get_current_code and unmatched names
 * go to the client. get_object asks the client first, then falls back to scanning opened files
 * with per-language symbol collectors. Handlers block on client futures with fixed timeouts and
 * bracket their work with "Search started" and "Found"/"Not found" progress notifications keyed by
 * the context uuid, while the tool descriptors are serialized as JSON into llmToolsAttributes.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.lsp.server.features.CurrentCodeRequestParams
import ai.grazie.code.lsp.server.features.CurrentCodeRequestResult
import ai.grazie.code.lsp.server.features.CustomCallRequestParams
import ai.grazie.code.lsp.server.features.FileRequest
import ai.grazie.code.lsp.server.features.FileRequestParams
import ai.grazie.code.lsp.server.features.FileRequestResult
import ai.grazie.code.lsp.server.features.FileRequestUtil
import ai.grazie.code.lsp.server.features.LLMFunctionResultNotificationParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.ObjectRequestParams
import ai.grazie.code.lsp.server.features.PARSEABLE_LANGUAGES
import ai.grazie.code.lsp.server.features.WorkDoneProgressNotification
import ai.grazie.code.lsp.server.features.textByPath
import ai.grazie.code.lsp.server.features.toCETextRange
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.tool.LLMTool
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionCallMessage
import ai.grazie.model.task.library.v2.chat.TasksChatFunctionResponseMessage
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.jetbrains.code.prompt.executor.clients.grazie.koog.converters.toLLMTool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType

import com.google.gson.Gson

import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import java.net.URI
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.services.LanguageClient

/**
 * respondToFunctionCall compares call.functionName to these strings exactly: get_file,
 * get_current_code and get_object have their own branches, and every other name, including
 * find_references and get_opened_files, reaches the client through the else branch.
 */
const val GET_FILE_LLM_FUNCTION_NAME = "get_file"
const val GET_CURRENT_CODE_LLM_FUNCTION_NAME = "get_current_code"
const val GET_OBJECT_LLM_FUNCTION_NAME = "get_object"
const val FIND_USAGES_LLM_FUNCTION_NAME = "find_usages"
const val FIND_REFERENCES_LLM_FUNCTION_NAME = "find_references"
const val LIST_OPENED_FILES_LLM_FUNCTION_NAME = "get_opened_files"

/**
 * These three texts are the first entry of each notification's params list; the entries after it
 * carry the filename, uri, entity or content for that step.
 */
private const val SEARCH_STARTED_MESSAGE = "Search started"
private const val FOUND_MESSAGE = "Found"
private const val NOT_FOUND_MESSAGE = "Not found"

/**
 * Passed as the method of every WorkDoneProgressNotification built by
 * sendLLMFunctionResultNotification.
 */
private const val llmFunctionNotificationMethod = "chat/LLMFunctionNotification"

/**
 * Descriptors offered to the model; get_current_code and get_opened_files declare no parameters,
 * and get_file makes only filename required, so calls may arrive without a uri.
 */
private val llmFunctions = listOf(
    ToolDescriptor(
        name = GET_FILE_LLM_FUNCTION_NAME,
        description = "Get file content. You MUST specify fileUri if you know it",
        requiredParameters = listOf(ToolParameterDescriptor("filename", "File name", ToolParameterType.String)),
        optionalParameters = listOf(ToolParameterDescriptor("uri", "File URI (MUST be set if known)", ToolParameterType.String)),
    ),
    ToolDescriptor(
        name = GET_CURRENT_CODE_LLM_FUNCTION_NAME,
        description = "Get current code",
    ),
    ToolDescriptor(
        name = GET_OBJECT_LLM_FUNCTION_NAME,
        description = "Searches for a symbol (class, method, variable, operator, constructor, etc.) across the project",
        requiredParameters = listOf(
            ToolParameterDescriptor("entityName", "Entity name", ToolParameterType.String),
            ToolParameterDescriptor("entityType", "Entity type", ToolParameterType.String),
        ),
    ),
    ToolDescriptor(
        name = FIND_REFERENCES_LLM_FUNCTION_NAME,
        description = """
            Find all references and usages of a specific code symbol (class, method, variable, operator, constructor, etc.) across the project.
            Returns code fragments showing how the symbol is used in different contexts.
        """.trimIndent(),
        requiredParameters = listOf(
            ToolParameterDescriptor(
                "fileUri",
                "URI of file with symbol declaration",
                ToolParameterType.String
            ),
            ToolParameterDescriptor(
                "snippet",
                "A unique code snippet from the file containing the symbol",
                ToolParameterType.String
            ),
            ToolParameterDescriptor(
                "targetSymbol",
                "The exact text to search for within the snippet that identifies the symbol (can be an identifier, \n" +
                    "keyword like 'constructor', 'operator', etc.). Must be present in the snippet",
                ToolParameterType.String
            ),
        ),
    ),
    ToolDescriptor(name = LIST_OPENED_FILES_LLM_FUNCTION_NAME, description = "List opened files"),
).map {
    // When the converted tool has no parameters, the LLMFunction is built with null parameters
    // rather than an empty schema.
    val tool = it.toLLMTool()
    LLMFunction(tool.name, tool.description, tool.parameters?.let { LLMFunctionParameters(it.schema) })
}

/**
 * Holds the whole descriptor list as one JSON string under the key named by
 * LLMParameters.functions.fqdn.
 */
val llmToolsAttributes = Attributes.build {
    json(LLMParameters.functions.fqdn, JSON.Default.string(llmFunctions))
}

private val logger: MPPLogger = LoggerFactory.create(LLMTool::class.qualifiedName!!)

/**
 * One provider shared by every collector built in getObjectFromCollectors; each language maps to a
 * lambda that creates its parser.
 */
private val syntaxNodeProvider = CachedSyntaxNodeProvider(
    languageProvider = JVMLanguageProvider,
    documentProvider = JVMDocumentProvider,
    parserMapping = mapOf(
        Language.kotlin to { KotlinPsiParser() },
        Language.java to { JavaPsiParser() },
        Language.python to { PythonPsiParser() },
    )
)

/**
 * Runs on the caller's thread and blocks until the chosen handler finishes, since every handler
 * waits through runBlocking or a future's get(). The response repeats call.functionName so it can
 * be matched to its call.
 */
fun LLMFunctionContext.respondToFunctionCall(
    call: TasksChatFunctionCallMessage
): TasksChatFunctionResponseMessage {
    logger.info { "Calling $call" }
    val executionResults = when (call.functionName) {
        GET_FILE_LLM_FUNCTION_NAME -> getResolvedFileContents(this, call.content)
        GET_CURRENT_CODE_LLM_FUNCTION_NAME -> {
            getCodeFromClient(this)
        }
        GET_OBJECT_LLM_FUNCTION_NAME -> {
            getObject(this, call.content)
        }

        else -> {
            callClientSideFunction(this, call.functionName, call.content)
        }
    }

    return TasksChatFunctionResponseMessage(
        functionName = call.functionName,
        result = executionResults
    )
}

/**
 * Every handler reports through this one path, so the client sees a start notification and then a
 * found or not-found one for the same contextId.
 */
private fun sendLLMFunctionResultNotification(client: LanguageClient, params: LLMFunctionResultNotificationParams) {
    client.notifyProgress(
        WorkDoneProgressNotification(
            llmFunctionNotificationMethod,
            params
        )
    )
}

private fun getResolvedFileContents(
    ctx: LLMFunctionContext,
    jsonFile: String
): String = runBlocking {
    // Bad JSON or a malformed uri throws here; the model then gets a fixed error text, and no
    // progress notification is sent for this call.
    val fileRequest = try {
        parseRequestParams(FileRequestUtil.gson.fromJson(jsonFile, FileRequest::class.java))
    } catch (e: Exception) {
        logger.error(e) { "Failed to resolve file content for the request: $jsonFile" }
        return@runBlocking "File content was not resolved for provided data."
    }

    sendLLMFunctionResultNotification(
        client = ctx.client,
        params = LLMFunctionResultNotificationParams(
            functionName = GET_FILE_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = listOf(SEARCH_STARTED_MESSAGE, fileRequest.filename)
        )
    )

    // May block for up to 5 seconds when the file must come from the client.
    val fileRequestResult = fetchFile(ctx, fileRequest)

    sendLLMFunctionResultNotification(
        client = ctx.client,
        params = LLMFunctionResultNotificationParams(
            functionName = GET_FILE_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = if (fileRequestResult.uri.isEmpty()) {
                listOf(NOT_FOUND_MESSAGE, fileRequest.filename)
            } else {
                listOf(FOUND_MESSAGE, fileRequestResult.uri)
            }
        )
    )

    fileRequestResult.content
}

private suspend fun fetchFile(ctx: LLMFunctionContext, params: FileRequestParameters): FileRequestResult {
    val fileURI = params.fileURI
    val filename = params.filename
    return when {
        params.isClientRequestRequired -> {
            // orTimeout fails the future with TimeoutException after 5 seconds; handle turns that
            // or any other error into a "not found" result, so get() returns a value instead of
            // throwing in those cases.
            ctx.clientService.getFile(FileRequestParams(ctx.uuid, filename, fileURI?.toString()))
                .orTimeout(5, TimeUnit.SECONDS)
                .handle { result, throwable -> resolveFileResult(params, result, throwable) }
                .get()
        }

        else -> {
            // fileURI is non-null here, because parseRequestParams sets isClientRequestRequired to
            // false only when a local uri was resolved, and getObject always passes a uri built
            // from the client's answer.
            val localFileURI = fileURI!!
            FileRequestResult(
                content = LSPDocumentProvider.textByPath(Path.of(localFileURI)),
                uri = localFileURI.toString()
            )
        }
    }
}

private fun parseRequestParams(fileRequest: FileRequest): FileRequestParameters =
    when (fileRequest) {
        is FileRequest.WithUri -> {
            val fileURI = URI.create(fileRequest.uri)
            val filename = fileURI.path.substringAfterLast("/")
            FileRequestParameters(
                fileURI = fileURI,
                filename = filename,
                isClientRequestRequired = true
            )
        }

        is FileRequest.WithFilename -> {
            // A partial name with no local match leaves fileURI null, which sends the request to
            // the client without a uri.
            val fileURI = LSPDocumentProvider.resolvePartialFileName(fileRequest.filename)

            if (fileURI == null) {
                logger.info { "File ${fileRequest.filename} was not found locally. Sending request to client." }
            }

            FileRequestParameters(
                fileURI = fileURI,
                filename = fileRequest.filename,
                isClientRequestRequired = fileURI == null
            )
        }
    }

/**
 * The raw JSON argument is forwarded unchanged, so the client must parse it for whichever function
 * name arrives here.
 */
private fun callClientSideFunction(
    ctx: LLMFunctionContext,
    functionName: String,
    argument: String,
): String = runBlocking {
    sendLLMFunctionResultNotification(
        client = ctx.client,
        params = LLMFunctionResultNotificationParams(
            functionName = functionName,
            contextId = ctx.uuid,
            params = listOf(SEARCH_STARTED_MESSAGE, argument)
        )
    )
    try {
        // Waits at most 10 seconds; a timeout, a failed future or an error from get() all land in
        // the catch below.
        val result = ctx.clientService.callCustomFunction(
            CustomCallRequestParams(
                uuid = ctx.uuid,
                function = functionName,
                params = argument
            )
        ).orTimeout(10, TimeUnit.SECONDS).get()

        sendLLMFunctionResultNotification(
            client = ctx.client,
            params = LLMFunctionResultNotificationParams(
                functionName = functionName,
                contextId = ctx.uuid,
                params = listOf(FOUND_MESSAGE, result.content)
            )
        )
        result.content
    } catch (e: Exception) {
        // The not-found notification carries the function name and argument, and the model
        // receives a generic unsupported-call text whatever the cause was.
        sendLLMFunctionResultNotification(
            client = ctx.client, params = LLMFunctionResultNotificationParams(
                functionName = functionName,
                contextId = ctx.uuid,
                params = listOf(NOT_FOUND_MESSAGE, functionName, argument)
            )
        )
        "Unsupported function call $functionName"
    }
}

/**
 * Gson fills the local Entity class by field name, so the argument must use the keys entityName
 * and entityType. A malformed argument throws outside any try, and the exception leaves
 * respondToFunctionCall.
 */
private fun getObject(ctx: LLMFunctionContext, jsonEntityName: String): String = runBlocking {
    data class Entity(val entityName: String, val entityType: String)

    val entity = Gson().fromJson(jsonEntityName, Entity::class.java)

    sendLLMFunctionResultNotification(
        client = ctx.client, params = LLMFunctionResultNotificationParams(
            functionName = GET_OBJECT_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = listOf(SEARCH_STARTED_MESSAGE, entity.entityName, entity.entityType)
        )
    )

    // Stays null until one source yields a snippet; if it is still null after both sources, the
    // not-found branch runs.
    var foundObject: String? = null
    // A client that fails or does not answer in time has found nothing.
    val clientSideObject = try {
        ctx.clientService.getObject(
            ObjectRequestParams(
                uuid = ctx.uuid,
                entityName = entity.entityName,
                entityType = entity.entityType
            )
        ).orTimeout(5, TimeUnit.SECONDS).get().objects.firstOrNull()
    } catch (e: Exception) {
        null
    }
    // Only the first object the client returns is used; any others are ignored.
    if (clientSideObject != null) {
        val url = URI.create(clientSideObject.uri)
        // The file is read from local disk when it exists there, and is otherwise requested from
        // the client with the same 5-second limit.
        val fileRequestResult = fetchFile(
            ctx,
            FileRequestParameters(
                fileURI = url,
                filename = url.path.substringAfterLast("/"),
                isClientRequestRequired = !LSPDocumentProvider.doExist(Path.of(url))
        ))

        val documentText = fileRequestResult.content
        // toCETextRange turns the client's range into character offsets in documentText, which
        // substring takes as start and exclusive end.
        val range = clientSideObject.range.toCETextRange(documentText)
        foundObject = documentText.substring(range.start, range.endExclusive).trim()

        // A client hit is returned as a JSON object with uri and content, while a collector hit is
        // returned as the plain snippet.
        foundObject = Gson().toJson(mapOf("uri" to url.toString(), "content" to foundObject))
    }

    if (foundObject == null) {
        // The collector fallback runs both when the client answered with no object and when its
        // request failed or timed out.
        foundObject = getObjectFromCollectors(ctx, entity.entityName, entity.entityType)
    }

    if (foundObject == null) {
        logger.warning { "${entity.entityType} ${entity.entityName} not found." }

        sendLLMFunctionResultNotification(
            client = ctx.client, params = LLMFunctionResultNotificationParams(
                functionName = GET_OBJECT_LLM_FUNCTION_NAME,
                contextId = ctx.uuid,
                params = listOf(NOT_FOUND_MESSAGE, entity.entityName, entity.entityType)
            )
        )

        return@runBlocking "Entity '${entity.entityName}' of type '${entity.entityType}' not found"
    }

    sendLLMFunctionResultNotification(
        client = ctx.client, params = LLMFunctionResultNotificationParams(
            functionName = GET_OBJECT_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = listOf(FOUND_MESSAGE, foundObject)
        )
    )

    foundObject
}

/**
 * Scans opened files in their listed order. It returns the body of the first symbol whose name
 * equals entityName exactly, or null if nothing matches or the entity type is not recognized.
 */
private suspend fun getObjectFromCollectors(
    ctx: LLMFunctionContext,
    entityName: String,
    entityType: String
): String? {
    val openedFiles = LSPDocumentProvider.openedFiles.map { Path.of(it) }
    var symbol: SymbolDefinition? = null
    var fileContent: String? = null

    for (file in openedFiles) {
        val language = JVMLanguageProvider.language(file)

        // Files outside PARSEABLE_LANGUAGES are skipped before any collector is built.
        if (language !in PARSEABLE_LANGUAGES) continue

        val collector: CommonSymbolCollector<Path> = when (language) {
            Language.kotlin -> {
                // entityType is upper-cased before matching, so "function" and "Function" behave
                // alike. For Java and Python, "OBJECT" falls back to the CLASS kind, and any other
                // type string yields an empty symbol set.
                val symbolType = when (entityType.uppercase()) {
                    "FUNCTION" -> setOf(KotlinSymbolCollector.SymbolType.FUNCTION)
                    "OBJECT" -> setOf(KotlinSymbolCollector.SymbolType.OBJECT)
                    "CLASS" -> setOf(KotlinSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                KotlinSymbolCollector(
                    languageProvider = JVMLanguageProvider,
                    documentProvider = LSPDocumentProvider,
                    syntaxNodeProvider = syntaxNodeProvider,
                    symbolsToCollect = symbolType,
                )
            }

            Language.java -> {
                val symbolType = when (entityType.uppercase()) {
                    "FUNCTION" -> setOf(JavaSymbolCollector.SymbolType.METHOD)
                    "OBJECT" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                    "CLASS" -> setOf(JavaSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                JavaSymbolCollector(
                    languageProvider = JVMLanguageProvider,
                    documentProvider = LSPDocumentProvider,
                    syntaxNodeProvider = syntaxNodeProvider,
                    symbolsToCollect = symbolType
                )
            }

            Language.python -> {
                val symbolType = when (entityType.uppercase()) {
                    "FUNCTION" -> setOf(PythonSymbolCollector.SymbolType.FUNCTION)
                    "OBJECT" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                    "CLASS" -> setOf(PythonSymbolCollector.SymbolType.CLASS)
                    else -> emptySet()
                }
                PythonSymbolCollector(
                    languageProvider = JVMLanguageProvider,
                    documentProvider = LSPDocumentProvider,
                    syntaxNodeProvider = syntaxNodeProvider,
                    symbolsToCollect = symbolType
                )
            }

            else -> continue
        }

        // Each file gets a fresh collector, because the symbol set depends on that file's
        // language.
        val symbols = collector.collectSymbols(file)

        // Only the first match in the first file that has one is kept; the remaining files are not
        // parsed.
        val matching = symbols.filter { it.name == entityName }

        if (matching.isNotEmpty()) {
            symbol = matching.first()
            fileContent = LSPDocumentProvider.textByPath(file)
            break
        }
    }

    // Both values are set together on a match, so either one being null means no opened file held
    // the symbol.
    if (symbol == null || fileContent == null) return null

    // Extend the snippet from the symbol start to the brace closing its first block
    val startOffset = symbol.offset
    var endOffset = startOffset
    var braceCount = 0
    var foundFirstBrace = false

    // Trace for "fun f() { if (x) { } } val y": the first '{' sets the count to 1, the inner pair
    // raises it to 2 and back to 1, and the last '}' brings it to 0. The extra increment then
    // keeps that brace in the snippet before the loop stops. Braces inside strings or comments are
    // counted like any other.
    while (endOffset < fileContent.length) {
        when (fileContent[endOffset]) {
            '{' -> {
                braceCount++
                foundFirstBrace = true
            }
            '}' -> braceCount--
        }

        if (foundFirstBrace && braceCount == 0) {
            endOffset++
            break
        }
        endOffset++
    }

    // With no '{' after the symbol, endOffset reaches the end of the text, so the snippet runs to
    // the end of the file.
    val foundObject = fileContent.substring(startOffset, endOffset).trim()

    // This FOUND notification carries the bare snippet, and getObject then sends its own FOUND
    // notification with the value returned here.
    sendLLMFunctionResultNotification(
        client = ctx.client,
        params = LLMFunctionResultNotificationParams(
            functionName = GET_OBJECT_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = listOf(FOUND_MESSAGE, foundObject)
        )
    )

    return foundObject
}

/**
 * Always returns text: on success it is the client's code, and on failure it is an error message
 * the model reads as the function result.
 */
private fun getCodeFromClient(
    ctx: LLMFunctionContext,
): String {
    sendLLMFunctionResultNotification(
        client = ctx.client, params = LLMFunctionResultNotificationParams(
            functionName = GET_CURRENT_CODE_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = listOf(SEARCH_STARTED_MESSAGE)
        )
    )


    // handle runs before get() returns, so this value becomes FOUND plus the code only on success,
    // and it is read after the wait ends.
    var notificationParams = listOf(NOT_FOUND_MESSAGE)
    val currentCode = ctx.clientService.getCurrentCode(
        CurrentCodeRequestParams(uuid = ctx.uuid)
    ).orTimeout(5, TimeUnit.SECONDS)
    .handle { result, throwable ->
        if (throwable == null && result != null) {
            notificationParams = listOf(FOUND_MESSAGE, result.content)
            result
        } else {
            // A timeout, a null result without an error, and any other exception each log
            // differently and produce their own error text inside a CurrentCodeRequestResult.
            val errorMsg = when {
                throwable is TimeoutException -> {
                    logger.error {
                        "Timeout while getting current code from client"
                    }
                    "Error: Timeout while retrieving current code"
                }
                throwable == null -> {
                    logger.error {
                        "Current code retrieving result is null"
                    }
                    "Current code retrieving result is null"
                }
                else -> {
                    logger.error {
                        "Error getting current code from client"
                    }
                    "Error retrieving current code: ${throwable.message}"
                }
            }
            CurrentCodeRequestResult(errorMsg)
        }
    }.get()

    sendLLMFunctionResultNotification(
        client = ctx.client, params = LLMFunctionResultNotificationParams(
            functionName = GET_CURRENT_CODE_LLM_FUNCTION_NAME,
            contextId = ctx.uuid,
            params = notificationParams
        )
    )

    return currentCode.content
}

/**
 * Success needs no error, a non-null result and a non-empty uri. Anything else yields a message
 * naming the requested file with an empty uri, which getResolvedFileContents reports as not found.
 */
private fun resolveFileResult(
    params: FileRequestParameters,
    result: FileRequestResult?,
    throwable: Throwable?
): FileRequestResult {
    return if (throwable == null && result != null && !result.uri.isNullOrEmpty()) {
        result
    } else {
        logger.error {
            "Error retrieving file content: ${throwable?.message ?: "result is null"}"
        }
        FileRequestResult("File ${params.filename} not found.", "")
    }
}
