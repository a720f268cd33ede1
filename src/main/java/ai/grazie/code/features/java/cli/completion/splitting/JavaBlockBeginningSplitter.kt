/*
 * Gathers the code blocks of Java switch and try statements and finds the then and else branches
 * of if statements in a syntax tree. The switch helpers return the block nodes of arrow-style
 * rules with the switch body last, and a range variant also adds text ranges for colon-style case
 * groups. Lookups go through private helpers that take the first child matching a token set,
 * optionally only after a given keyword token.
 */
package ai.grazie.code.features.java.cli.completion.splitting

import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.text.TextRange

import fleet.com.intellij.psi.impl.source.BasicElementTypes
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaDocElementType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.ParentAwareTokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Yields one entry per labeled rule, null when that rule has no block statement or inner block,
 * then the switch body itself as the last entry.
 */
fun getBlocksForSwitch(node: SyntaxNode): List<SyntaxNode?> {
    require(node.type == JavaElementType.SWITCH_EXPRESSION || node.type == JavaElementType.SWITCH_STATEMENT)
    // Without a body block there is nothing to split, so the result is empty.
    val mainBlock = node.findFirst(JavaElementType.BASIC_CODE_BLOCK) ?: return emptyList()
    return mainBlock.children().toList().filter {
        it.type == JavaElementType.BASIC_SWITCH_LABELED_RULE
    }.map {
        it.findFirst(JavaElementType.BLOCK_STATEMENT)
    }.map {
        it.findFirst(JavaElementType.BASIC_CODE_BLOCK)
    }.plus(mainBlock)
}


/**
 * Result order is rule blocks, then colon-style group ranges, then the body range.
 */
fun getBlocksForSwitchWithOld(node: SyntaxNode): List<TextRange> {
    val blocks = getBlocksForSwitch(node).filterNotNull().toMutableList()

    // The body is always last in getBlocksForSwitch's list and never null, so this splits it from
    // the rule blocks.
    val mainBlock = blocks.removeLastOrNull() ?: return emptyList()

    val current = mainBlock.children().toList()

    // Old-style `case X:` blocks span from the end of a label to the last non-whitespace node before the next label or brace
    val oldStyleSwitchBlocks = mutableListOf<TextRange>()
    // -1 means no label yet, so the first label or brace only records where the next range starts.
    var previousLabelEnd = -1

    for ((index, node) in current.withIndex()) {

        // Example: for `{ case 1: a(); case 2: b(); }` this yields two ranges, each from a label's
        // end to the end of its call. With only arrow rules, just the brace matches and nothing is
        // added. Adjacent labels yield an empty range.
        if (node.type == JavaElementType.SWITCH_LABEL_STATEMENT || node.type == JavaTokenType.RBRACE) {
            if (previousLabelEnd == -1) {
                previousLabelEnd = node.getEndOffsetAsInt()
            } else {
                var previousIndex = index - 1
                var multilineNode = current.getOrNull(previousIndex)
                // Trailing whitespace is skipped so the range ends at real code.
                while (multilineNode?.type == JavaTokenType.WHITE_SPACE) {
                    previousIndex--
                    multilineNode = current.getOrNull(previousIndex)
                }
                // Running off the start of the list discards every range collected so far.
                if (multilineNode == null) {
                    oldStyleSwitchBlocks.clear()
                    break
                }


                val endOffset = multilineNode.getEndOffsetAsInt()
                val range = TextRange(previousLabelEnd, endOffset)
                oldStyleSwitchBlocks.add(range)
                previousLabelEnd = node.getEndOffsetAsInt()
            }
        }
    }
    return blocks.mapNotNull(SyntaxNode::toTextRange) + oldStyleSwitchBlocks.toList() + listOfNotNull(mainBlock.toTextRange())
}




/**
 * Result order is the try body, each catch block in source order, then the finally block.
 */
fun getBlocksForTry(node: SyntaxNode): List<SyntaxNode> {
    require(node.type == JavaElementType.TRY_STATEMENT)
    val blocks = mutableListOf<SyntaxNode>()

    val body = node.findFirst(JavaElementType.BASIC_CODE_BLOCK) ?: return emptyList()
    blocks.add(body)

    blocks.addAll(
        node.children()
            .filter { it.type == JavaElementType.BASIC_CATCH_SECTION }
            .mapNotNull { it.findFirst(JavaElementType.BASIC_CODE_BLOCK) }
            .toList()
    )

    // The finally block is the first code block after the `finally` keyword; it is skipped when
    // absent.
    val finallyBlockSet = ParentAwareTokenSet.create(JavaElementType.BASIC_CODE_BLOCK)
    node.findFirstAfter(finallyBlockSet, JavaTokenType.FINALLY_KEYWORD)?.let { blocks.add(it) }

    return blocks
}

/**
 * True only when the node is the else branch of its parent if statement.
 */
fun isInsideElse(node: SyntaxNode): Boolean {
    val parent = node.parent()
    return parent != null
            && parent.type == JavaElementType.IF_STATEMENT
            && findElse(parent) == node
}

/**
 * Returns null when there is no `else` keyword or no statement after it.
 */
fun findElse(node: SyntaxNode): SyntaxNode? {
    return node.findFirstAfter(BasicElementTypes.BASIC_JAVA_STATEMENT_BIT_SET, JavaTokenType.ELSE_KEYWORD)
}

/**
 * The nullable receiver lets chained lookups pass a missing node through as null.
 */
private fun SyntaxNode?.findFirst(type: IElementType): SyntaxNode? = findFirst(ParentAwareTokenSet.create(type))

fun findThen(node: SyntaxNode): SyntaxNode? {
    require(node.type == JavaElementType.IF_STATEMENT)
    // The first statement child is the then branch, since any else branch comes after it.
    return node.findFirst(BasicElementTypes.BASIC_JAVA_STATEMENT_BIT_SET)
}

private fun SyntaxNode?.findFirst(set: ParentAwareTokenSet): SyntaxNode? {
    if (this == null) return null
    return findFirstChild { it.elementTypeIn(set) }
}

/**
 * Matching children before the marker token are ignored, and the result is null if the marker
 * never appears.
 */
private fun SyntaxNode.findFirstAfter(set: ParentAwareTokenSet, after: IElementType): SyntaxNode? {
    var afterFound = false
    for (child in children()) {
        when {
            child.type == after -> afterFound = true
            afterFound && child.elementTypeIn(set) -> return child
        }
    }
    return null
}

/**
 * The type check guards against node types that are not IElementType, which count as neither
 * comment nor doc.
 */
private fun SyntaxNode.isComment() = type.let { it is IElementType && it.isComment() }
private fun SyntaxNode.isJavaDoc() = type.let { it is IElementType && it.isJavaDoc() }

private fun IElementType.isComment() =
    this == JavaTokenType.C_STYLE_COMMENT || this == JavaTokenType.END_OF_LINE_COMMENT

private fun IElementType.isJavaDoc() = this == JavaDocElementType.DOC_COMMENT
