/*
 * Finds the structural block around a text offset in a Kotlin syntax tree, and the scope inside
 * that block that holds the offset. A block is a class, object, function, loop, non-else `if`,
 * `when`, `try`, lambda, property with an accessor, or the root. A scope is a body, a branch, a
 * `when` entry or a `try`/`catch`/`finally` block. Each public check maps offsets to leaves with
 * findLeaf, climbs to a block with findEnclosingBlock and then picks a scope with
 * findEnclosingScope. findEnclosingBlockEnd uses that block to choose where a cut ends, and the
 * other two checks compare two offsets' block/scope pairs.
 */
package ai.grazie.code.features.kotlin.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.advanceBackThroughLineBreaks
import ai.grazie.code.features.common.cli.completion.splitting.advanceThroughLineBreaksIfEnabled
import ai.grazie.code.features.common.cli.completion.splitting.singleOrRandom
import ai.grazie.code.files.model.getCurrentLineBeginning
import ai.grazie.code.files.model.lineRanges
import ai.grazie.code.insight.psi.endOffsetAsInt
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.isInside
import ai.grazie.code.insight.psi.isRoot

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

import kotlin.random.Random

/**
 * Returns null when the offset has no leaf, or when the splitter yields no cut point. For a
 * non-root block, the end is that of one cut point from KotlinBlockBeginningSplitter, chosen with
 * the given random.
 */
internal fun findEnclosingBlockEnd(
    offset: Int,
    text: String,
    root: SyntaxNode,
    random: Random,
    fastForwardNewlines: Boolean,
): Int? =
    findEnclosingBlock(offset, root)?.let { block ->
        if (block.isRoot) {
            // At top level, looks for the first line starting at or after the offset whose start
            // lies inside a non-root block, and uses that line's start. With no such line, the
            // root's end offset is used.
            val nonRootBlockStart = text.lineRanges(true)
                .dropWhile { it.start < offset }
                .map { it to findEnclosingBlock(it.start, root) }
                .firstOrNull { (_, lineBlock) -> lineBlock != null && !lineBlock.isRoot }
                ?.first?.start
                ?: root.endOffsetAsInt

            // Without fast-forwarding, the offset is moved back over the line breaks that precede
            // it.
            if (fastForwardNewlines) nonRootBlockStart
            else advanceBackThroughLineBreaks(nonRootBlockStart, text)
        } else {
            val blockBeginningSplitter = KotlinBlockBeginningSplitter(text, random, fastForwardNewlines)
            blockBeginningSplitter.processNode(block).singleOrRandom(random)?.endExclusive
        }
    }

internal fun hasSameBlockAndScope(
    offset1: Int,
    offset2: Int,
    root: SyntaxNode,
): Boolean {
    // Swapping keeps offset1 ≤ offset2, so the result does not depend on argument order.
    if (offset1 > offset2) {
        return hasSameBlockAndScope(offset2, offset1, root)
    }

    val leaf1 = root.findLeaf(offset1) ?: return false
    val leaf2 = root.findLeaf(offset2) ?: return false

    val (block1, scope1) = findEnclosingBlockAndScope(leaf1) ?: return false
    val (block2, scope2) = findEnclosingBlockAndScope(leaf2) ?: return false

    return when {
        // This covers both offsets in the same scope of one block. It also covers an earlier
        // offset inside a scope while the later offset is in the same block but outside every
        // scope.
        block1 == block2 && (scope1 == scope2 || scope1 != null && scope2 == null) -> true
        // This covers the earlier offset's block nested directly in the later offset's block,
        // provided the later offset has no scope or its scope contains the earlier offset.
        findEnclosingBlock(block1) == block2 && (scope2 == null || offset1.isInside(scope2)) -> true
        else -> false
    }
}

/**
 * Checks whether the line following the cut starts in a child scope of some offset on the cut's current line.
 */
internal fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean {
    val currentLine = advanceBackThroughLineBreaks(cut.endExclusive, text)
    val nextLine = advanceThroughLineBreaksIfEnabled(cut.endExclusive, text, true)

    // Walks backward along the cut's current line and stops at the cut start or the line
    // beginning, whichever is later. Offsets before the cut are therefore never tested.
    for (offset in currentLine downTo maxOf(cut.start, getCurrentLineBeginning(text, currentLine))) {
        if (secondOffsetStartsInTheChildScope(offset, nextLine, root)) {
            return true
        }
    }

    return false
}

private fun secondOffsetStartsInTheChildScope(offset1: Int, offset2: Int, root: SyntaxNode): Boolean {
    val leaf1 = root.findLeaf(offset1) ?: return false
    val leaf2 = root.findLeaf(offset2) ?: return false

    val (block1, scope1) = findEnclosingBlockAndScope(leaf1) ?: return false
    val (block2, scope2) = findEnclosingBlockAndScope(leaf2) ?: return false

    return when {
        // This covers an offset in a block header with the next line inside one of that block's
        // scopes, such as `if (x) {` followed by the then branch.
        block1 == block2 && scope1 == null && scope2 != null -> true
        // This covers the second block nested directly in the first. The root is excluded, so
        // top-level blocks never count as children of the root.
        findEnclosingBlock(block2)?.takeIf { !it.isRoot } == block1 -> true
        else -> false
    }
}

private fun findEnclosingBlock(offset: Int, root: SyntaxNode): SyntaxNode? =
    root.findLeaf(offset)?.let(::findEnclosingBlock)

/**
 * The search starts at the parent, so for a node that is itself a block this returns the block
 * around it, not the node.
 */
private fun findEnclosingBlock(node: SyntaxNode): SyntaxNode? {
    var result = node.parent()
    while (result != null && !result.isBlock) {
        result = result.parent()
    }
    return result
}

private val SyntaxNode.isBlock: Boolean
    get() = isRoot || when (type) {
        KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> true

        KtNodeTypes.FUN -> true

        KtNodeTypes.FOR, KtNodeTypes.WHILE, KtNodeTypes.DO_WHILE -> true
        // An `if` that sits directly under `else` is not a block of its own, so a whole else-if
        // chain resolves to its outermost `if`.
        KtNodeTypes.IF -> parent()?.type != KtNodeTypes.ELSE

        KtNodeTypes.WHEN -> true

        KtNodeTypes.TRY -> true

        KtNodeTypes.LAMBDA_EXPRESSION -> true

        // A property counts as a block only when it has at least one accessor.
        KtNodeTypes.PROPERTY -> findFirstChild(KtNodeTypes.PROPERTY_ACCESSOR) != null

        else -> false
    }

private fun findEnclosingBlockAndScope(leaf: SyntaxNode): Pair<SyntaxNode, SyntaxNode?>? {
    // Only leaves are accepted; any node with children fails the requirement.
    require(leaf.children().none())
    val block = findEnclosingBlock(leaf) ?: return null
    val scope = findEnclosingScope(block, leaf)
    return block to scope
}

private fun findEnclosingScope(block: SyntaxNode, leaf: SyntaxNode): SyntaxNode? =
    when (block.type) {
        // singleOrNull yields null when zero or several children match, leaving the leaf without a
        // scope.
        KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION -> block.children().singleOrNull {
            it.type == KtNodeTypes.CLASS_BODY && leaf.isInside(it)
        }

        KtNodeTypes.FUN -> block.children().singleOrNull {
            it.type == KtNodeTypes.BLOCK && leaf.isInside(it)
        }

        KtNodeTypes.PROPERTY -> {
            block.children()
                .filter { it.type == KtNodeTypes.PROPERTY_ACCESSOR }
                .mapNotNull { it.findFirstChild(KtNodeTypes.BLOCK) }
                .singleOrNull { leaf.isInside(it) }
        }

        KtNodeTypes.FOR, KtNodeTypes.WHILE, KtNodeTypes.DO_WHILE -> block.children().singleOrNull {
            it.type == KtNodeTypes.BODY && leaf.isInside(it)
        }

        // A leaf in the condition matches no branch type, so it falls to the `else -> null` case
        // and gets no scope.
        KtNodeTypes.IF -> block.children().firstOrNull { leaf.isInside(it) }?.let { childContainingLeaf ->
            when (childContainingLeaf.type) {
                KtNodeTypes.THEN -> childContainingLeaf

                KtNodeTypes.ELSE -> {
                    val elseIf = childContainingLeaf.children().singleOrNull()?.takeIf { it.type == KtNodeTypes.IF }
                    if (elseIf != null) {
                        // Recursing into the nested `if` makes each branch of an else-if chain a
                        // separate scope of the outer block.
                        findEnclosingScope(elseIf, leaf)
                    } else {
                        childContainingLeaf
                    }
                }

                KtTokens.WHITE_SPACE -> {
                    // The leaf is in whitespace between children; resolve the scope by the child that follows it
                    val iterator = block.children().iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next() == childContainingLeaf && iterator.hasNext()) {
                            return findEnclosingScope(block, iterator.next())
                        }
                    }
                    null
                }

                else -> null
            }
        }

        KtNodeTypes.WHEN -> block.children().singleOrNull {
            it.type == KtNodeTypes.WHEN_ENTRY && leaf.isInside(it)
        }

        KtNodeTypes.TRY -> {
            // The try body is a direct BLOCK child, while catch and finally bodies are the first
            // BLOCK inside their clause. The leaf must be inside exactly one of them.
            val blockPredicate: (SyntaxNode) -> Boolean = { it.type == KtNodeTypes.BLOCK }
            val tryBlock = block.children().filter(blockPredicate)
            val catchBlocks = block.children()
                .filter { it.type == KtNodeTypes.CATCH }
                .mapNotNull { it.findFirstChild(blockPredicate) }
            val finallyBlock = block.children()
                .filter { it.type == KtNodeTypes.FINALLY }
                .mapNotNull { it.findFirstChild(blockPredicate) }
            (tryBlock + catchBlocks + finallyBlock).singleOrNull { leaf.isInside(it) }
        }

        else -> null
    }
