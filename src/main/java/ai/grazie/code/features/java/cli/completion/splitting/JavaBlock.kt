/*
 * Finds the nearest enclosing "block" node for an offset in a Java syntax tree, and the text range
 * of the body ("scope") inside it that holds that offset, to decide where completion cuts may end.
 * findEnclosingBlock climbs parents until isBlock accepts a node, and findEnclosingScope then
 * picks the body child that fits that block's type. findEnclosingBlockEnd picks a cut for the
 * block around an offset. hasSameBlockAndScope and suffixStartsInTheChildScope compare the block
 * and scope pairs of two offsets. Nodes are compared with == in some places and by type plus start
 * and end offsets (eqNode) in others.
 */
package ai.grazie.code.features.java.cli.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.advanceBackThroughLineBreaks
import ai.grazie.code.features.common.cli.completion.splitting.advanceThroughLineBreaksIfEnabled
import ai.grazie.code.features.common.cli.completion.splitting.singleOrRandom
import ai.grazie.code.files.model.getCurrentLineBeginning
import ai.grazie.code.files.model.lineRanges
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.findLeaf
import ai.grazie.code.insight.psi.getEndOffsetAsInt
import ai.grazie.code.insight.psi.getStartOffsetAsInt
import ai.grazie.code.insight.psi.isInside
import ai.grazie.code.insight.psi.isRoot
import ai.grazie.text.TextRange

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.findFirstChild

import kotlin.math.max
import kotlin.random.Random

/**
 * Returns null when no leaf or block exists at the offset. When the offset sits directly in the
 * root, the result is the start of the first line from the offset's line onward that lies in a
 * non-root block, or the root's end if there is none. Otherwise it is the end of one cut, chosen
 * at random, that JavaBlockBeginningSplitter produces for the enclosing block.
 */
fun findEnclosingBlockEnd(offset: Int, text: String, root: SyntaxNode, random: Random, fastForwardNewlines: Boolean): Int? {
  val block = findEnclosingBlock(offset, root)
  return if (block == null) null
  else if (isRoot(block)) {
    // find the first line after the offset that lies inside a non-root block
    // and return its beginning
    val nonRootBlockStart = text.lineRanges(true)
      .dropWhile { it.endExclusive < offset }
      .map { it to findEnclosingBlock(it.start, root) }
      .firstOrNull { (_, block) -> block != null && !isRoot(block) }
      ?.let { (lineRange, _) -> lineRange.start }
    val end = nonRootBlockStart ?: getEndOffsetAsInt(root)
    // Without fast-forwarding, the result is moved back before any line breaks just in front of
    // it, so the cut stays on the previous line.
    if (!fastForwardNewlines) advanceBackThroughLineBreaks(end, text) else end
  } else {
    val splitter = JavaBlockBeginningSplitter(text, random, fastForwardNewlines)
    // A null cut, when the splitter yields nothing usable, makes the whole result null.
    val cut = singleOrRandom(splitter.processNode(block), random)

    cut?.endExclusive
  }
}

/**
 * Passes ifWithoutElseOnly = false, so expression lists (such as array initializers) also count as
 * blocks here. A missing leaf or block for either offset gives false.
 */
fun hasSameBlockAndScope(offset1: Int, offset2: Int, root: SyntaxNode): Boolean {
  if (offset1 > offset2) return hasSameBlockAndScope(offset2, offset1, root) // symmetric

  val leaf1 = findLeaf(root, offset1) ?: return false
  val leaf2 = findLeaf(root, offset2) ?: return false
  val (block1, scope1) = findEnclosingBlockAndScope(leaf1, false) ?: return false
  val (block2, scope2) = findEnclosingBlockAndScope(leaf2, false) ?: return false

  // True when both offsets share an equal block and offset2's scope is equal, null, or contains
  // offset1's scope. It is also true when block2 is the parent block of block1 (checked in both
  // isBlock modes) and offset2's scope is null or contains offset1.
  return (eqNode(block1, block2) && (scope1 == scope2 || (scope1 != null && scope2 == null) || (scope1 != null && scope2 != null && scope2.contains(scope1))))
         ||
         // we need to also check a direct parent in 2 cases
         // example
         // public void foo() { a = {0, 1, 2};
         //                     b = 0; }
         ((eqNode(findEnclosingBlock(block1, true), block2) || eqNode(findEnclosingBlock(block1, false), block2)) && (scope2 == null || scope2.contains(offset1)))
}

/**
 * Checks every offset from the cut's end, moved back through line breaks, down to the later of the
 * cut start and that line's beginning. For example, with currentLine 19, line start 12 and
 * cut.start 15, offsets 19 through 15 are tested against the position after the following line
 * breaks.
 */
fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean {
  val currentLine = advanceBackThroughLineBreaks(cut.endExclusive, text)
  val nextLine = advanceThroughLineBreaksIfEnabled(cut.endExclusive, text, true)

  // check every offset from the end of the cut back to the start of its line
  var endOffset = currentLine
  val startOffset = max(cut.start, text.getCurrentLineBeginning(currentLine))
  while (endOffset >= startOffset) {
    if (secondOffsetStartsInTheChildScope(endOffset, nextLine, root)) return true
    endOffset--
  }

  return false
}

/**
 * The comparison uses ==, not eqNode, so both leaves must resolve to the same node objects. The
 * root never counts as a parent block here.
 */
private fun secondOffsetStartsInTheChildScope(offset1: Int, offset2: Int, root: SyntaxNode): Boolean {
  val leaf1 = findLeaf(root, offset1) ?: return false
  val leaf2 = findLeaf(root, offset2) ?: return false
  val (block1, scope1) = findEnclosingBlockAndScope(leaf1) ?: return false
  val (block2, scope2) = findEnclosingBlockAndScope(leaf2) ?: return false


  // the second leaf is in a scope of the same block, or in a block directly nested in the first one
  return if (block1 == block2 && scope1 == null && scope2 != null) true
  else {
    val parentBlock2 = findEnclosingBlock(block2)
    return parentBlock2 != null && !isRoot(parentBlock2) && parentBlock2 == block1
  }
}

/**
 * Two nulls are equal. Otherwise nodes match by element type and exact start and end offsets,
 * which also works for distinct node objects covering the same text.
 */
private fun eqNode(node1: SyntaxNode?, node2: SyntaxNode?): Boolean = when {
  node1 == null && node2 == null -> true
  node1 != null && node2 != null -> node1.type == node2.type
                                    && node1.startOffset == node2.startOffset
                                    && node1.endOffset == node2.endOffset
  else -> false
}

private fun findEnclosingBlock(offset: Int, root: SyntaxNode): SyntaxNode? {
  val leaf = findLeaf(root, offset)
  return if (leaf == null) null
  else findEnclosingBlock(leaf)
}


/**
 * Starts from the parent, so the given node is never returned as its own block. Because isBlock
 * accepts the root, climbing normally stops at the root rather than returning null.
 */
private fun findEnclosingBlock(node: SyntaxNode, ifWithoutElseOnly: Boolean = true): SyntaxNode? {
  var current = node.parent()
  while (current != null && !isBlock(current, ifWithoutElseOnly)) {
    current = current.parent()
  }
  return current
}

private fun isBlock(node: SyntaxNode, ifWithoutElseOnly: Boolean = true): Boolean {
  if (isRoot(node)) return true
  // Expression lists are blocks only when ifWithoutElseOnly is false.
  if (node.type == JavaElementType.BASIC_EXPRESSION_LIST) return !ifWithoutElseOnly // could be inside for(;;) { ) statement
  if (node.type == JavaElementType.BASIC_CLASS) return true
  if (node.type == JavaElementType.BASIC_ANONYMOUS_CLASS) return true
  if (node.type == JavaElementType.METHOD) return true
  if (node.type == JavaElementType.BASIC_FOR_STATEMENT) return true
  if (node.type == JavaElementType.FOREACH_STATEMENT) return true
  if (node.type == JavaElementType.BASIC_FOREACH_PATTERN_STATEMENT) return true
  if (node.type == JavaElementType.WHILE_STATEMENT) return true
  if (node.type == JavaElementType.DO_WHILE_STATEMENT) return true
  // An if nested as an else branch is skipped, so an else-if chain resolves to an outer if.
  if (node.type == JavaElementType.IF_STATEMENT) return !isInsideElse(node) // would be nice to check recursively all if statements
  if (node.type == JavaElementType.SWITCH_STATEMENT) return true
  if (node.type == JavaElementType.SWITCH_EXPRESSION) return true
  if (node.type == JavaElementType.TRY_STATEMENT) return true
  if (node.type == JavaElementType.SYNCHRONIZED_STATEMENT) return true
  if (node.type == JavaElementType.LAMBDA_EXPRESSION) return true

  return false
}

private fun findEnclosingBlockAndScope(leaf: SyntaxNode, ifWithoutElseOnly: Boolean = true): Pair<SyntaxNode, TextRange?>? {
  // Only leaves are accepted; a node with children throws IllegalArgumentException.
  require(leaf.children().none())

  val block = findEnclosingBlock(leaf, ifWithoutElseOnly) ?: return null
  val scope = findEnclosingScope(block, leaf)

  return block to scope
}

/**
 * Returns null when the leaf is in the block's header rather than a body, or when the block type
 * has no body rule.
 */
private fun findEnclosingScope(block: SyntaxNode, leaf: SyntaxNode): TextRange? = when (block.type) {
  JavaElementType.BASIC_CLASS, JavaElementType.BASIC_ANONYMOUS_CLASS -> {
    // The scope is the range between the braces when a child from the LBRACE onward contains the
    // leaf, so a leaf in the class header gets null.
    if (block.children()
        .dropWhile { it.type != JavaTokenType.LBRACE }
        .filter { isInside(leaf, it) }
        .takeWhile { it.type != JavaTokenType.RBRACE }
        .firstOrNull() != null) createFakeBodyNode(block) else null
  }

  JavaElementType.METHOD -> {
    block.children().firstOrNull { it.type == JavaElementType.BASIC_CODE_BLOCK && isInside(leaf, it) }.toTextRange()
  }

  JavaElementType.BASIC_FOR_STATEMENT,
  JavaElementType.FOREACH_STATEMENT,
  JavaElementType.BASIC_FOREACH_PATTERN_STATEMENT,
  JavaElementType.WHILE_STATEMENT,
  JavaElementType.DO_WHILE_STATEMENT -> {
    block.children().firstOrNull { it.elementTypeIn(ElementType.JAVA_STATEMENT_BIT_SET) && isInside(leaf, it) }.toTextRange()
  }

  JavaElementType.SYNCHRONIZED_STATEMENT -> {
    // The body of a synchronized statement is a code block, not a statement.
    block.children().firstOrNull { it.type == JavaElementType.BASIC_CODE_BLOCK && isInside(leaf, it) }.toTextRange()
  }

  JavaElementType.IF_STATEMENT -> {
    val ifOrElseStatement = block.children().firstOrNull { isInside(leaf, it) }
    if (ifOrElseStatement == null) null
    else {
      if (ifOrElseStatement == findThen(block)) ifOrElseStatement.toTextRange()
      else if (ifOrElseStatement == findElse(block)) {
        // An else-if recurses into the nested if, so the scope becomes that branch's then or else
        // body.
        if (ifOrElseStatement.type == JavaElementType.IF_STATEMENT) findEnclosingScope(ifOrElseStatement, leaf)
        else ifOrElseStatement.toTextRange()
      } else if (ifOrElseStatement.type == JavaTokenType.WHITE_SPACE) {
        val iterator = block.children().iterator()
        do {
          val child = iterator.next()
          if (child == ifOrElseStatement && iterator.hasNext()) return findEnclosingScope(block, iterator.next())
        } while (iterator.hasNext())
        null
      } else null
    }
  }

  JavaElementType.SWITCH_STATEMENT, JavaElementType.SWITCH_EXPRESSION -> {
    // Whitespace directly under the switch is replaced by the sibling after it, so the gap before
    // a case still maps to a case range.
    val trueLeaf = if (leaf.type == JavaTokenType.WHITE_SPACE) {
      val iterator = block.children().iterator()
      var trueLeaf: SyntaxNode = leaf
      do {
        val child = iterator.next()
        if (child == leaf && iterator.hasNext()) trueLeaf = iterator.next()
      } while (iterator.hasNext())
      trueLeaf
    } else leaf

    val scope = trueLeaf.toTextRange() ?: return null

    // The first range from getBlocksForSwitchWithOld that fully contains the leaf's range becomes
    // the scope.
    getBlocksForSwitchWithOld(block).firstOrNull { it.contains(scope) }
  }

  JavaElementType.TRY_STATEMENT -> {
    getBlocksForTry(block).firstOrNull { isInside(leaf, it) }.toTextRange()
  }

  else -> null
}

/**
 * Maps a null node to null, so firstOrNull results can be converted without a check.
 */
fun SyntaxNode?.toTextRange(): TextRange? {
  return if (this == null) null
  else TextRange(getStartOffsetAsInt(this), getEndOffsetAsInt(this))
}

/**
 * The range lies strictly inside the first LBRACE and first RBRACE children. For example, with "{"
 * at offset 8 and "}" at 17, it is 9 until 17. It is null when either brace is missing.
 */
private fun createFakeBodyNode(classNode: SyntaxNode): TextRange? {
  val lbrace = classNode.findFirstChild(JavaTokenType.LBRACE) ?: return null
  val rbrace = classNode.findFirstChild(JavaTokenType.RBRACE) ?: return null

  return TextRange(getEndOffsetAsInt(lbrace), getStartOffsetAsInt(rbrace))
}
