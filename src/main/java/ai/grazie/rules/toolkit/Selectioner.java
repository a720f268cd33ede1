/*
 * Produces the chain of ever larger text ranges for repeatedly extending a selection in a parsed
 * sentence. Starting from the tree node at the selection start, it walks up through each head,
 * collects candidate phrase ranges from the dependency relations, punctuation and named-entity
 * annotation around that head, then keeps only ranges that strictly grow outward from the current
 * selection.
 */
package ai.grazie.rules.toolkit;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import cloud.ellaza.sdk.ml.ner.client.model.Annotation;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Computes nested selection ranges for extending a selection.
 */
public class Selectioner {

  public List<TextRange> calcExtendSelectionRanges(Tree tree, int startOffset, int endOffset) {
    Node node = tree.findNodeAt(startOffset);
    if (node == null) {
      return Collections.emptyList();
    }

    // Insertion order is kept so ranges stay ordered from inner heads to outer heads, and a range
    // seen twice is kept only once.
    Set<TextRange> allRanges = new LinkedHashSet<TextRange>();
    allRanges.add(node.textRange());

    // walk up the dependency tree, collecting each head's ranges from smallest to largest
    while (node != null) {
      List<TextRange> forHead = calcRangesForHead(node);
      // Within one head the candidates are ordered by length, shortest first, so the outward
      // filter below sees them from smallest to largest.
      forHead.sort(Comparator.comparing(r -> r.end() - r.start()));
      allRanges.addAll(forHead);
      node = node.head();
    }

    // Keeps a range only if it encloses the last kept range and differs from it; each kept range
    // becomes the new reference, so later ranges that no longer enclose it are skipped.
    var last = new TextRange(startOffset, endOffset);
    var result = new ArrayList<TextRange>();
    for (var r : allRanges) {
      if (r.encloses(last) && !r.equals(last)) {
        result.add(r);
        last = r;
      }
    }

    return result;
  }

  @NotNull
  protected List<TextRange> calcRangesForHead(Node head) {
    var currentStart = head.phraseStart();
    var currentEnd = head.phraseEnd();
    // Leading punctuation attached to the head is dropped; if nothing remains, the head yields no
    // ranges.
    currentStart = currentStart.skipForward(n -> "punct".equals(n.headRelation()));
    if (currentStart == null || currentStart.isAfter(currentEnd)) {
      return Collections.emptyList();
    }

    List<TextRange> result = new ArrayList<TextRange>();
    // The first candidate still includes trailing punctuation; every later one ends before it.
    result.add(new TextRange(currentStart.startOffset(), currentEnd.endOffset()));

    currentEnd = currentEnd.skipBack(n -> "punct".equals(n.headRelation()));
    if (currentEnd == null || currentStart.isAfter(currentEnd)) {
      return result;
    }

    List<Node> dependents = head.findDependents("case|cc|cop");
    for (Node dependent : dependents) {
      if (dependent.isBefore(head)) {
        // The new start persists, so flat/appos ranges and all later ranges begin after the last
        // preceding case, cc or cop dependent; throws NullPointerException if that dependent has
        // no next node.
        currentStart = Objects.requireNonNull(dependent.nextNode());
        result.add(new TextRange(currentStart.startOffset(), currentEnd.endOffset()));
      }
    }

    dependents = head.findDependents("flat|appos");
    for (Node dependent : dependents) {
      if (dependent.isAfter(head)) {
        result.add(new TextRange(currentStart.startOffset(), dependent.phraseEnd().endOffset()));
      }
    }

    Annotation ner = head.nerAnnotation();
    if (ner != null) {
      result.add(new TextRange(ner.getRange().getStart(), ner.getRange().getEndExclusive()));
    }

    // Each clause or conjunct dependent whose phrase starts after the current start cuts the end
    // back to the node just before it, and that shorter end carries into the next iteration and
    // into the advmod range.
    dependents = head.findDependents("acl:relcl|advcl|conj");
    for (Node dependent : dependents) {
      var end = dependent.phraseStart().prevNode();
      if (end != null && end.isAfter(currentStart)) {
        currentEnd = end;
        result.add(new TextRange(currentStart.startOffset(), currentEnd.endOffset()));
      }
    }

    List<Node> advmods = head.findDependents("advmod").stream().filter(n -> n.isBefore(head)).collect(Collectors.toList());
    if (!advmods.isEmpty()) {
      // Takes the last preceding advmod from findDependents and starts a range just after its
      // phrase, if that node comes before the current end.
      Node advmodstart = Iterables.getLast(advmods).phraseEnd().nextNode();
      if (advmodstart != null && advmodstart.isBefore(currentEnd)) {
        result.add(new TextRange(advmodstart.startOffset(), currentEnd.endOffset()));
      }
    }

    return result;
  }
}
