package ai.grazie.code.lsp.server.features

import org.eclipse.lsp4j.Range

/** Wire types of the `code/`, `vcs/`, `data/`, `models/` and `cancel` requests. */
data class CodeDocumentParams(val uri: String, val selectedRange: Range)

/** [newSelectedRange] is where the streamed documentation goes; an empty [elementId] means none is generated. */
data class CodeDocumentResponse(val elementId: String, val newSelectedRange: Range)

/** With [isRewrite] the selection is widened to whole statements or declarations before it is rewritten. */
data class CodeRewriteParams(val uri: String, val selectedRange: Range, val instructions: String, val isRewrite: Boolean = true)

/** [range] is the part of the document that the streamed text replaces. */
data class CodeRewriteResponse(val id: String, val range: Range)

/**
 * Finding errors, explaining, generating and converting stream their text and answer only with a
 * [BaseStreamingResponse] id.
 */
data class CodeFindErrorsParams(val uri: String, val selectedRange: Range)

data class CodeExplainParams(val uri: String, val selectedRange: Range)

/** [selectedRange] is where the generated code goes, [instructions] what it should do. */
data class CodeGenerateParams(val uri: String, val selectedRange: Range, val instructions: String)

/**
 * The snippet comes inline, so no document or range is involved. Both languages are plain strings.
 */
data class CodeConvertSnippetParams(val snippet: String, val sourceLanguage: String, val targetLanguage: String)

/** [repositoryUri] names the git work tree whose uncommitted changes the message describes. */
data class GenerateCommitMessageParams(val repositoryUri: String)

/**
 * Both dataframe requests take only this one string as input.
 */
data class DefaultDataframeOnlyParams(val dataframeInfo: String)

/** A chat model the gateway offers. */
data class Model(val id: String, val name: String)

/** The id that a streaming request returned. */
data class CancelParams(val id: String)
