/*
 * Finds where documentation belongs for the current selection by parsing the document with a
 * SyntaxHandler. The handler's member extensions locate the target node, its identifier and any
 * existing documentation nodes. Existing documentation is reported as the range it covers.
 * Otherwise an empty range marks where new documentation should go.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.files.model.Documents
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService

import fleet.com.intellij.psi.tree.IFileElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import org.eclipse.lsp4j.Range

class DocumentationTargetSearchingSupportHandler(
    val syntaxHandler: SyntaxHandler
) : BaseDocumentationSupportHandler() {
    override fun findNearestDocumentationTargetForCaret(documentationParams: DocumentationParams): DocumentationTarget? {
        val text = documentationParams.documentText

        // The whole text is reparsed on each call, and nothing is cached between calls.
        val documentSyntaxNode = syntaxHandler.parse(text)
        // Returns null when the handler finds no target for the selected range.
        val nearestDocTargetNode = with(syntaxHandler) { documentSyntaxNode.findDocumentationTarget(documentationParams.selectedRange) }
        return nearestDocTargetNode?.let { node ->
            node.toProtocolDocumentationTarget(syntaxHandler, text)
        }
    }

    private fun SyntaxNode.toProtocolDocumentationTarget(handler: SyntaxHandler, documentText: CharSequence): DocumentationTarget? {
        val node = this
        val symbolName = with(handler) { node.getIdentifierNode() }?.text?.toString()
        val docNodes = with(handler) { node.findDocumentationNodes() }
        // Existing documentation takes precedence over the default placement offset.
        if (docNodes.any()) {
            return DocumentationTarget(
                symbolName = symbolName,
                existingRange = Range(
                    CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(getStartOffsetAsInt(docNodes.first()), documentText)),
                    CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(getEndOffsetAsInt(docNodes.last()), documentText)),
                )
            )
        } else {
            // If the handler has no default offset for this node, no target is returned.
            val offset: Int = with(handler) { node.getDefaultDocumentationOffset() } ?: return null
            // Returns null as well when the offset cannot be mapped to a position in the text.
            val placePosition = Documents.toPosition(offset, documentText)?.let { CodeEngineTextDocumentService.toLspPosition(it) } ?: return null
            return DocumentationTarget(
                symbolName = symbolName,
                existingRange = Range(placePosition, placePosition),
                isFile = node.type is IFileElementType
            )
        }
    }
}
