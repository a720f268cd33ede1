/*
 * Represents one token of a parsed sentence together with its place in the dependency tree: its
 * index in the tree's node list, its head's index (negative for the root) and the relation to that
 * head. Linear navigation (forward, back, neighbours, spacing) goes through the owning Tree's node
 * list by index. Tree navigation follows head indices upward and the dependents list downward.
 * Phrase bounds combine both: a subtree's leftmost and rightmost nodes are found recursively, then
 * clipped where an ancestor of the node lies between them. Standalone taggings, hint features and
 * flags are computed lazily and cached on the node.
 */
package ai.grazie.rules.tree;

import cloud.ellaza.sdk.ml.ner.client.model.Annotation;
import cloud.ellaza.sdk.ml.ner.client.model.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.NullUnmarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class Node extends Tree.Token {
  private final Tree tree;
  /**
   * Interned relation id, turned back into text by headRelation() through HeadRelations.
   */
  final short headRel;
  public final int index;
  /**
   * Index of the head in the tree's node list, negative for the root; head(), hierarchy and flag
   * calculation all rely on this.
   */
  final short headIndex;
  /**
   * Starts as an empty list and is package-writable; the subtree walks, sibling lookups, hint
   * features and flags all read it.
   */
  List<Node> dependents = List.of();
  /**
   * Lazily cached standalone taggings; concurrent first calls may each tag the form, and whichever
   * write lands last is kept.
   */
  private volatile Tree.@Nullable Token independently; 
  private volatile Tree.@Nullable Token independentlyLow;
  private volatile HintableFeature @Nullable[] features;
  /**
   * Zero means not yet computed; NodeFlags.calcFlags never returns zero, so the cache fills on the
   * first call.
   */
  private int flags;

  Node(Tree tree, Tree.Token token, short headRel, int index, short headIndex) {
    super(token);
    this.tree = tree;
    this.headRel = headRel;
    this.index = index;
    this.headIndex = headIndex;
  }

  /**
   * Returns the first node from this one onward, this one included, that fails the predicate, or
   * null if every remaining node matches.
   */
  public @Nullable Node skipForward(Predicate<Node> skipWhile) {
    return forward().dropWhile(skipWhile).findFirst().orElse(null);
  }

  public @Nullable Node skipBack(Predicate<Node> skipWhile) {
    return back().dropWhile(skipWhile).findFirst().orElse(null);
  }

  /**
   * The index arithmetic is unchecked: a delta leading outside the node list makes List.get throw.
   */
  public Node neighbor(int indexDelta) {
    return tree.nodes().get(index + indexDelta);
  }

  @NullUnmarked
  public StreamEx<Node> forward() {
    // The stream starts with this node and ends after the last node, where nextNode returns null.
    return StreamEx.iterate(this, Objects::nonNull, Node::nextNode);
  }

  /**
   * Yields the nodes strictly between the two, e.g. this at 2 and end at 5 gives the nodes at 3
   * and 4; empty when end is not after this.
   */
  public StreamEx<Node> nextUntil(Node end) {
    if (end.isAfter(this)) {
      return forward().skip(1).takeWhile(n -> n != end);
    }
    return StreamEx.empty();
  }

  @NullUnmarked
  public StreamEx<Node> back() {
    return StreamEx.iterate(this, Objects::nonNull, Node::prevNode);
  }

  /**
   * True when any lemma reading fully matches the pattern, ignoring case; the pattern is compiled
   * on every call.
   */
  public boolean hasLemma(@Language("RegExp") String regex) {
    Pattern pattern = compileCSRegexp(regex);
    return lemmaReadings().stream().anyMatch(l -> pattern.matcher(l).matches());
  }

  public boolean hasForm(@Language("RegExp") String regex) {
    // Without any of the metacharacters checked by isNonRegex, the argument is compared literally
    // but still ignoring case, so hasForm("the") matches "The"; otherwise it must match the whole
    // form.
    return isNonRegex(regex) ? this.form().equalsIgnoreCase(regex) : Node.compileCSRegexp(regex).matcher(this.form()).matches();
  }

  public Tree.Token tagIndependently() {
    Tree.Token result = this.independently;
    if (result == null) {
      this.independently = result = this.tree.treeSupport().tagToken(this.form());
    }
    return result;
  }

  public Tree.Token tagIndependentlyLowForm() {
    Tree.Token result = this.independentlyLow;
    if (result == null) {
      this.independentlyLow = result = this.tree.treeSupport().tagToken(lowForm());
    }
    return result;
  }

  static Pattern compileCSRegexp(@Language("RegExp") String regex) {
    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  public List<Node> allDependents() {
    return this.dependents;
  }

  /**
   * Null both when no dependent matches and when several do.
   */
  public @Nullable Node findSingleDependent(@Language("RegExp") String relations) {
    List<Node> matching = this.findDependents(relations);
    return matching.size() == 1 ? matching.getFirst() : null;
  }

  public List<Node> findDependents(@Language("RegExp") String relations) {
    // Leaf nodes return before a matcher is built.
    if (this.dependents.isEmpty()) return List.of();
    HeadRelations.Matcher matcher = HeadRelations.matcher(relations);
    return this.dependents.stream().filter(matcher::matches).toList();
  }

  /**
   * Collects direct dependents matching relations, then follows conj chains below each of them
   * recursively, e.g. for "obj" with an object A whose conj is B, whose conj is C, the result is
   * A, B, C. The conj results are gathered into a list before being added, so result is not
   * modified while it is streamed.
   */
  public List<Node> findDependentsWithConj(@Language("RegExp") String relations) {
    List<Node> result = new ArrayList<>();
    result.addAll(this.findDependents(relations));
    result.addAll(StreamEx.of(result).flatMap(dep -> StreamEx.of(dep.findDependentsWithConj("conj"))).toList());
    return result;
  }

  public boolean hasDependent(@Language("RegExp") String relations) {
    return !this.findDependents(relations).isEmpty();
  }

  @NullUnmarked
  public StreamEx<Node> hierarchy() {
    // Yields this node, its head, the head's head and so on up to the root; has(x) on this stream
    // therefore asks whether x is this node or one of its ancestors.
    return StreamEx.iterate(this, Objects::nonNull, Node::head);
  }

  public @Nullable Node head() {
    return this.headIndex < 0 ? null : this.tree.nodes().get(this.headIndex);
  }

  public String headRelation() {
    return HeadRelations.byId(this.headRel);
  }

  public TextRange textRange() {
    return new TextRange(this.startOffset(), this.endOffset());
  }

  /**
   * Starts from the leftmost node of the subtree and scans leftwards from just before this node;
   * the first non-punctuation ancestor of this node found there cuts the phrase, which then begins
   * right after it. The subtree start itself is not checked.
   */
  public Node phraseStart() {
    Node start = this.subTreeStart();
    List<Node> nodes = this.tree.nodes();

    for(int i = this.index - 1; i > start.index; --i) {
      if (this.breaksProjectivity(nodes.get(i))) {
        return nodes.get(i + 1);
      }
    }

    return start;
  }

  /**
   * Mirror of phraseStart to the right: the phrase ends right before the first such ancestor,
   * otherwise at the subtree's rightmost node.
   */
  public Node phraseEnd() {
    Node end = this.subTreeEnd();
    List<Node> nodes = this.tree.nodes();

    for(int i = this.index + 1; i < end.index; ++i) {
      if (this.breaksProjectivity(nodes.get(i))) {
        return nodes.get(i - 1);
      }
    }

    return end;
  }

  /**
   * Recursively picks the lowest index among this node and all of its descendants.
   */
  private Node subTreeStart() {
    Node result = this;
    for (Node dependent : result.dependents) {
      Node candidate = dependent.subTreeStart();
      if (candidate.isBefore(result)) {
        result = candidate;
      }
    }

    return result;
  }

  private Node subTreeEnd() {
    Node result = this;

    for (Node dependent : result.dependents) {
      Node candidate = dependent.subTreeEnd();
      if (candidate.isAfter(result)) {
        result = candidate;
      }
    }
    return result;
  }

  /**
   * True when each lies outside this node's subtree, is not punctuation and is an ancestor of this
   * node.
   */
  private boolean breaksProjectivity(Node each) {
    return !each.hierarchy().has(this) && !each.hasHeadRelation("punct") && this.hierarchy().has(each);
  }

  /**
   * Spans from the start offset of phraseStart to the end offset of phraseEnd in the sentence
   * text, so the spacing and punctuation inside are kept.
   */
  public String phraseText() {
    return this.tree.text().substring(this.phraseStart().startOffset(), this.phraseEnd().endOffset());
  }

  public @Nullable Label nerLabel() {
    Annotation annotation = this.nerAnnotation();
    return annotation == null ? null : annotation.getLabel();
  }

  /**
   * Picks the first named entity whose range covers the whole token, e.g. an entity spanning 10 to
   * 25 covers a token at 12 to 17; entities that only partly overlap are ignored.
   */
  public @Nullable Annotation nerAnnotation() {
    return StreamEx.of(this.tree.namedEntities.stream()).findFirst((entity) -> {
      return entity.getRange().getStart() <= this.startOffset() && entity.getRange().getEndExclusive() >= this.endOffset();
    }).orElse(null);
  }

  /**
   * Compares head, relation, start offset, form and readings, but not the node's own index or end
   * offset.
   */
  boolean structureEquals(Node another) {
    return this.headIndex == another.headIndex && this.headRel == another.headRel && this.startOffset() == another.startOffset() && this.form().equals(another.form()) && this.tokenReadings().equals(another.tokenReadings());
  }

  @Override
  public String toString() {
    Label ner = this.nerLabel();
    return super.toString() + (ner == null ? "" : "; " + ner);
  }

  @Contract(pure = true)
  public @Nullable Node nextNode() {
    // Null for the last node.
    return this.index >= this.tree.nodes().size() - 1 ? null : this.tree.nodes().get(this.index + 1);
  }

  @Contract(pure = true)
  public @Nullable Node prevNode() {
    return this.index < 1 ? null : this.tree.nodes().get(this.index - 1);
  }

  public String spaceBefore() {
    Node prev = this.prevNode();
    // Returns the exact text between the previous token's end and this token's start, e.g. one
    // space or nothing; empty for the first node.
    return prev == null ? "" : this.tree.text().substring(prev.endOffset(), this.startOffset());
  }

  public String spaceAfter() {
    Node next = this.nextNode();
    return next == null ? "" : this.tree.text().substring(this.endOffset(), next.startOffset());
  }

  public boolean isBefore(Node another) {
    return this.index < another.index;
  }

  public boolean isAfter(Node another) {
    return this.index > another.index;
  }

  public boolean isInPhraseOf(Node another) {
    Node head = this.head();
    // True when another is this node or one of its ancestors, found by walking up the heads.
    return this == another || head != null && head.isInPhraseOf(another);
  }

  public Tree tree() {
    return this.tree;
  }

  public org.languagetool.Language language() {
    return this.tree.language();
  }

  public boolean hasHeadRelation(String relations) {
    String rel = this.headRelation();
    // A relation without metacharacters is compared exactly; otherwise it must match the whole
    // relation name case-sensitively, e.g. "nsubj|obj".
    return isNonRegex(relations) ? rel.equals(relations) : rel.matches(relations);
  }

  /**
   * Only the listed characters count as regex syntax; anything else is treated as a literal name.
   */
  private static boolean isNonRegex(String regex) {
    for(int i = 0; i < regex.length(); ++i) {
      char c = regex.charAt(i);
      if (c == '|' || c == '.' || c == '*' || c == '?' || c == '(' || c == '[' || c == '\\') {
        return false;
      }
    }

    return true;
  }

  public @Nullable Node prevSibling() {
    Node prev = this.prevSiblingIncludingOtherSide();
    Node head = this.head();
    // Keeps the previous sibling only if it lies on the same side of the head as this node; e.g.
    // with the head at 5, this node at 6 and the previous entry at 3, the result is null.
    return prev != null && head != null && prev.isBefore(head) == this.isBefore(head) ? prev : null;
  }

  public @Nullable Node prevSiblingIncludingOtherSide() {
    Node head = this.head();
    if (head == null) {
      return null;
    }
 
    // Siblings are neighbours in the head's dependents list; the first entry has no previous one.
    List<Node> dependents = head.dependents;

    int i = dependents.indexOf(this);
    return i == 0 ? null : dependents.get(i - 1);
  }

  public @Nullable Node nextSibling() {
    Node next = this.nextSiblingIncludingOtherSide();
    Node head = this.head();
    return next != null && head != null && next.isBefore(head) == this.isBefore(head) ? next : null;
  }

  /**
   * Like prevSiblingIncludingOtherSide but takes the next entry; the last entry has none.
   */
  public @Nullable Node nextSiblingIncludingOtherSide() {
    Node head = this.head();
    if (head == null) {
      return null;
    }
 
    List<Node> dependents = head.dependents;
    int i = dependents.indexOf(this);
     
    return i == dependents.size() - 1 ? null : dependents.get(i + 1);
  }

  public Node copyWithForm(String newForm) {
    // Readings come from tagging the new form on its own, without sentence context.
    return this.copyWithForm(newForm, this.tree().treeSupport().tagToken(newForm).tokenReadings());
  }

  public Node copyWithForm(String newForm, List<Tree.Reading> readings) {
    // Returns the node at the same index in the Tree returned by replaceToken, not this node; the
    // new form is passed for both form arguments.
    return this.tree.replaceToken(this, readings, newForm, newForm).nodes().get(this.index);
  }

  public String presentableText() {
    // Lower-cased only when the tree support judges the word truly lower case, which the base
    // TreeSupport never does.
    return this.tree().treeSupport().isTrulyLowerCase(this) ? this.lowForm() : this.form();
  }

  public String quotedPresentableText() {
    return this.tree().treeSupport().quote(this.presentableText());
  }

  public StreamEx<String> similarWordsOfPos(@Language("RegExp") String pos) {
    TreeSupport support = this.tree().treeSupport();
    // Keeps similar words whose standalone tagging reports a part of speech matching pos.
    return StreamEx.of(support.similarWords(this.form())).filter((s) -> {
      return support.tagToken(s).hasPos(pos);
    });
  }

  @NullUnmarked
  HintableFeature[] hintableFeatures() {
    HintableFeature[] result = this.features;
    if (result == null) {
      this.features = result = this.calcHintableFeatures();
    }
    return result;
  }

  private HintableFeature[] calcHintableFeatures() {
    List<String> lemmas = this.lemmaReadings();
    // Exact count before deduplication: form, relation, one per lemma and one per dependent.
    int estimatedSize = 2 + lemmas.size() + this.dependents.size();
    Collection<HintableFeature> result;
    // Repeated entries can come from several lemmas that are equal after lower-casing or from
    // several dependents sharing a relation, so a set that keeps insertion order is used only
    // then; otherwise a plain list suffices.
    if (lemmas.size() > 1 || this.dependents.size() > 1) {
      result = new LinkedHashSet<>(estimatedSize);
    } else {
      result = new ArrayList<>(estimatedSize);
    }

    result.add(HintableFeature.create(1, this.lowForm()));
    result.add(HintableFeature.create(4, this.headRelation()));

    for (String lemma : lemmas) {
      // The root locale keeps the lower-casing independent of the default locale.
      result.add(HintableFeature.create(2, lemma.toLowerCase(Locale.ROOT)));
    }

    for (Node dependent : this.dependents) {
      result.add(HintableFeature.create(8, dependent.headRelation()));
    }

    return result.toArray(new HintableFeature[0]);
  }

  int flags() {
    int result = this.flags;
    if (result == 0) {
      this.flags = result = NodeFlags.calcFlags(this);
    }
    return result;
  }
}
