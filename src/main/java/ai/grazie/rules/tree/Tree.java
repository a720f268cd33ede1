/*
 * Holds one dependency-parsed sentence as a list of nodes, with a parallel structure of head
 * indices and relation ids. Trees are built from a service parse (`build`), from local
 * tokenization as a flat tree where every token hangs on the first non-punctuation token, or from
 * a serialized form. All of these go through the private constructor, which creates the nodes and
 * links each one into its head's dependents list. The `with*` methods return new trees that reuse
 * the text, tokens and structure. Derived data is cached per tree under `TreeCache` keys;
 * `withParameters` carries over the entries that depend only on structure and shares the
 * crazy-parse cell.
 */
package ai.grazie.rules.tree;

import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer;
import ai.grazie.nlp.tokenizer.Tokenizer;
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers;
import ai.grazie.rules.util.CharUtil;

import cloud.ellaza.sdk.ml.ner.client.model.Annotation;
import cloud.ellaza.sdk.ml.ner.client.model.Range;
import cloud.ellaza.sdk.ml.ner.client.model.SentenceWithNERAnnotations;
import cloud.ellaza.sdk.ml.tree.client.model.ConfidenceMetrics;
import cloud.ellaza.sdk.ml.tree.client.model.SentenceWithTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kotlin.ranges.IntRange;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.languagetool.Language;

@NullMarked
public class Tree {
  private final TreeSupport treeSupport;
  private final String sentenceText;
  /**
   * Parallel arrays indexed by node position; a head index of -1 marks the root, and relations are
   * stored as interned short ids.
   */
  private final TreeStructure structure;
  private final List<Node> nodes;
  /**
   * Absolute offset of the sentence in the whole document; `withStartOffset` adds to it rather
   * than replacing it.
   */
  private final int startOffset;
  @VisibleForTesting
  public final ParameterValues parameterValues;
  private final boolean flat;
  @VisibleForTesting
  public final @Nullable ConfidenceMetrics confidenceMetrics;
  /**
   * Entity ranges are relative to the sentence text; `build` subtracts `startOffset` when creating
   * them.
   */
  final List<Annotation> namedEntities;
  @ApiStatus.Internal
  public final @Nullable StubbedSentence stubbed;
  /**
   * Other parses of the same sentence; the constructor asserts that they share the text, offset,
   * node count, parameters and presence of a stubbed tree.
   */
  private final List<Tree> alternatives;

  /**
   * Guarded by synchronizing on this map, both in `getCached` and when `withParameters` copies
   * entries.
   */
  private final Map<TreeCache, TreeCache.CachedData> cache = new HashMap<>();
  /** A single cell that may become non-null; shared with trees derived via {@link #withParameters(ParameterValues)}. */
  private CrazyParseDetector.@Nullable CrazyParses [] crazyParses = {null};

  /**
   * Build a tree from a service-provided Conllu representation
   */
  static Tree build(TreeSupport treeSupport, SentenceWithTree conllu,
                    @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // The prepared list includes whitespace gap strings, so the tagger sees the spacing between
    // service tokens and not just the tokens themselves.
    List<String> tokens = prepareTokens(treeSupport, conllu.getTree(), conllu.getText());
    return build(treeSupport, conllu, ner, treeSupport.tagger.tagTokens(tokens, checkCancelled));
  }

  private static Tree build(TreeSupport treeSupport, SentenceWithTree conllu,
                            @Nullable SentenceWithNERAnnotations ner, List<Token> tagged) {
    String text = conllu.getText();
    List<cloud.ellaza.sdk.ml.tree.client.model.Node> tree = conllu.getTree();
    // The whole parse is dropped, not truncated, so an oversized sentence yields a tree with no
    // nodes.
    if (tree.size() > Short.MAX_VALUE) { // head indices are stored as shorts
      tree = List.of();
    }
    List<Token> tokens = new ArrayList<>(tree.size());
    TreeStructure structure = new TreeStructure(tree.size());
    // Maps the service's string ids to list positions so that head ids can be resolved to indices.
    Map<String, Integer> id2Index = new HashMap<>(tree.size());
    for (int i = 0; i < tree.size(); i++) {
      id2Index.put(tree.get(i).getId(), i);
    }
    // Walks the tagged list alongside the nodes; the tagged list is longer because it holds the
    // gap tokens added by `prepareTokens`, and the alignment relies on both lists keeping the same
    // order.
    int taggedIndex = 0;
    for (int i = 0; i < tree.size(); i++) {
      cloud.ellaza.sdk.ml.tree.client.model.Node arc = tree.get(i);
      String head = arc.getHeadId();
      if (arc.getId().equals(head)) throw new AssertionError("Cyclic tree!");
      // The head id "0" denotes the artificial root and becomes -1; any other unknown id is
      // rejected on the next line.
      Integer headIndex = "0".equals(arc.getHeadId()) ? Integer.valueOf(-1) : id2Index.get(arc.getHeadId());
      if (headIndex == null) throw new AssertionError("Unknown head id " + arc.getHeadId() + " among " + StreamEx.of(tree).map(n -> n.getId()).toList());
      cloud.ellaza.sdk.ml.tree.client.model.TextRange range = arc.getRange();
      int start = range.getStart();
      String raw = text.substring(start, range.getEndExclusive());
      // Skips the whitespace gap tokens. Example: nodes "a" [0,1) and "b" [2,3) give tagged "a", "
      // ", "b", so node 1 skips index 1 and takes index 2.
      while (isWhitespace(tagged.get(taggedIndex).form)) {
        taggedIndex++;
      }
      tokens.add(new Token(start, treeSupport.tagger.normalizeToken(raw), raw, tagged.get(taggedIndex++).readings));
      // Root arcs always get the known "root" relation, whatever label the service assigned to
      // them.
      structure.headRels[i] = headIndex == -1 ? HeadRelations.internKnown("root") : HeadRelations.internDynamic(arc.getDependency());
      // Unboxes, then narrows to short; the value fits because the size check above caps the node
      // count at `Short.MAX_VALUE`.
      structure.headIndices[i] = (short) (int) headIndex;
    }

    // A fresh parse starts at offset 0, with no parameters, no stub and no alternatives, and is
    // not flat.
    Tree result = new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), false, List.of(), null, conllu.getConfidenceMetrics(), List.of());
    if (ner != null) {
      assert (conllu.getText().equals(ner.getText()));
      return result.withNamedEntities(ner.getAnnotations().stream().map(annotation -> new Annotation(
        new Range(annotation.getRange().getStart() - result.startOffset(), annotation.getRange().getEndExclusive() - result.startOffset()),
        annotation.getLabel()
      )).toList());
    }
    else {
      return result;
    }
  }

  /**
   * Returns, for each node, its normalized text, preceded by the raw uncovered text between the
   * previous node's end and this node's start. `prevEnd` starts at the first node's start, so text
   * before the first node is never included. Example: nodes at [0,2) and [3,5) in "ab cd" give
   * "ab", " ", "cd".
   */
  private static List<String> prepareTokens(TreeSupport support, List<cloud.ellaza.sdk.ml.tree.client.model.Node> tree, String text) {
    List<String> result = new ArrayList<>();
    int prevEnd = tree.isEmpty() ? 0 : tree.getFirst().getRange().getStart();
    for (cloud.ellaza.sdk.ml.tree.client.model.Node node : tree) {
      int start = node.getRange().getStart();
      if (start > prevEnd) {
        // enclose spaces not covered by any node in a fake token for POS tagging purposes
        result.add(text.substring(prevEnd, start));
      }
      int end = node.getRange().getEndExclusive();
      result.add(support.tagger.normalizeToken(text.substring(start, end)));
      prevEnd = end;
    }
    return result;
  }

  /**
   * Computes the flat counterpart of a tree, mirrors its stub with the stub's own flat tree, and
   * then applies the source offset and parameters so that the flat tree lines up with the
   * original.
   */
  private static final TreeCache<Tree> flatTree = new TreeCache<>("flatTree", t -> {
    Tree tree = createFlatTree(t.treeSupport, t.sentenceText);
    if (t.stubbed != null) {
      // since flat trees are an approximation for the original one, better also stub their corresponding nodes and not the whole tree
      tree = tree.withStubbed(new StubbedSentence(t.stubbed.sentence(), t.stubbed.tree().getFlatTree()));
    }
    return tree.withStartOffset(t.startOffset).withParameters(t.parameterValues);
  });

  /**
   * @return a tree with no dependency structure, where each token is attached to the first non-punctuation token.
   */
  public Tree getFlatTree() {
    // A tree that is already flat, or text judged not worth flattening, returns this same tree.
    if (!flat && flatTreeMakesSense()) {
      return getCached(flatTree);
    }
    return this;
  }

  /**
   * Example: "::" has no letter or digit and only two non-space characters, so it gives false;
   * "..." has three and gives true.
   */
  private boolean flatTreeMakesSense() {
    // no point in making flat trees of strings like ':' without letters or digits and with at most two non-space characters
    return sentenceText.chars().anyMatch(Character::isLetterOrDigit) || sentenceText.chars().filter(c -> !CharUtil.isAnySpace((char)c)).count() > 2;
  }

  /**
   * Constructs a "flat tree" where all tokens are directly attached to the first non-punctuation token, considered the tree root.
   */
  public static Tree createFlatTree(TreeSupport treeSupport, String text) {
    return createFlatTree(treeSupport, text, null);
  }

  public static Tree createFlatTree(TreeSupport treeSupport, String text, @Nullable Runnable checkCancelled) {
    // Text longer than 1500 characters after trimming is not tokenized at all, so the result is a
    // flat tree with no nodes.
    List<String> tokenized = text.trim().length() > 1500 ? List.of() : createTokenizer(treeSupport).tokenize(text).stream().map(t -> t.getToken()).toList();
    List<Token> tagged = treeSupport.tagger.tagTokens(tokenized, checkCancelled);
    List<Token> normalized = new ArrayList<>(tagged.size());
    // Adds up the raw lengths of all tokens, whitespace included, so each kept token's offset
    // matches its position in the text; this relies on the tokens concatenating back to the text.
    int offset = 0;
    for (Token token : tagged) {
      String raw = token.rawForm;
      if (!isWhitespace(token.form)) {
        normalized.add(new Token(offset, treeSupport.tagger.normalizeToken(raw), raw, token.readings));
      }
      offset += raw.length();
    }

    List<Token> tokens = new ArrayList<>();
    TreeStructure structure = new TreeStructure(0);
    if (!normalized.isEmpty()) {
      Predicate<Token> isPunct = t -> CharUtil.onlyPunctuation.matcher(t.form).matches();
      // The first non-punctuation token becomes the root. If every token is punctuation, this is
      // -1, and the tree stays empty with a size-0 structure.
      short rootIndex = (short) StreamEx.of(normalized).indexOf(isPunct.negate()).orElse(-1);
      if (rootIndex >= 0) {
        structure = new TreeStructure(normalized.size());
        for (int i = 0; i < normalized.size(); i++) {
          Token token = normalized.get(i);
          // Example: for ", hello ." the root is index 1; "," and "." become "punct" and any words
          // become "flat_dep", all headed by index 1.
          String rel = i == rootIndex ? "root" : isPunct.test(token) ? "punct" : "flat_dep";
          tokens.add(token);
          structure.headRels[i] = HeadRelations.internKnown(rel);
          structure.headIndices[i] = i == rootIndex ? -1 : rootIndex;
        }
      }
    }

    return new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), true, List.of(), null, null, List.of());
  }

  /**
   * Matches the zero-width boundaries between an alphanumeric character and a hyphen or
   * non-breaking hyphen, so "well-known" splits into "well", "-" and "known".
   */
  private static final Pattern hyphenWordBoundary = Pattern.compile("(?<=\\p{Alnum})(?=[-‑])|(?<=[-‑])(?=\\p{Alnum})", Pattern.UNICODE_CHARACTER_CLASS);

  private static Tokenizer createTokenizer(TreeSupport treeSupport) {
    // Splits the language's word tokens further at hyphen boundaries and wraps the result in the
    // URL retokenizer.
    return new PatternRetokenizers.URL(new NonDestructiveTokenizer() {
      @Override
      public List<Tokenizer.Token> tokenize(String text) {
        int start = 0;
        List<Tokenizer.Token> result = new ArrayList<>();
        for (String ltToken : treeSupport.language().getWordTokenizer().tokenize(text)) {
          for (String token : hyphenWordBoundary.split(ltToken)) {
            // `IntRange` has an inclusive end, hence the -1; `start` is a running sum that assumes
            // the word tokenizer's pieces concatenate back to the text.
            result.add(new Tokenizer.Token(token, new IntRange(start, start + token.length() - 1)));
            start += token.length();
          }
        }
        return result;
      }
    });
  }

  /**
   * Also true for the empty string, since `allMatch` holds vacuously on an empty stream.
   */
  private static boolean isWhitespace(String s) {
    return s.chars().allMatch(c -> CharUtil.isAnySpace((char)c));
  }

  /**
   * The `with*` methods pass existing nodes as tokens; each call creates new `Node` objects bound
   * to this tree instance.
   */
  private Tree(TreeSupport treeSupport, String sentenceText, List<? extends Token> tokens, TreeStructure structure,
               int startOffset, ParameterValues values, boolean flat, List<Annotation> namedEntities,
               @Nullable StubbedSentence stubbed, @Nullable ConfidenceMetrics confidenceMetrics, List<Tree> alternatives) {
    assert startOffset >= 0;
    this.treeSupport = treeSupport;
    this.sentenceText = sentenceText;
    this.startOffset = startOffset;
    parameterValues = values;
    this.flat = flat;
    this.structure = structure;
    this.namedEntities = namedEntities;
    this.confidenceMetrics = confidenceMetrics;

    List<Node> nodes = new ArrayList<>(tokens.size());
    List<ArrayList<Node>> dependents = new ArrayList<>(tokens.size());
    for (int i = 0; i < tokens.size(); i++) {
      dependents.add(new ArrayList<>());
    }
    // The first pass collects dependents per head in index order. The second pass trims each list
    // and swaps empty ones for the shared `List.of()`.
    for (int i = 0; i < tokens.size(); i++) {
      short headIndex = structure.headIndices[i];
      Node node = new Node(this, tokens.get(i), structure.headRels[i], i, headIndex);
      if (headIndex >= 0) {
        dependents.get(headIndex).add(node);
      }
      nodes.add(node);
    }
    for (int i = 0; i < nodes.size(); i++) {
      ArrayList<Node> deps = dependents.get(i);
      deps.trimToSize();
      nodes.get(i).dependents = deps.isEmpty() ? List.of() : deps;
    }
    this.nodes = nodes;
    this.stubbed = stubbed;

    // These checks run only when assertions are enabled.
    for (Tree alternative : alternatives) {
      assert alternative.sentenceText.equals(sentenceText);
      assert alternative.startOffset == startOffset;
      assert alternative.nodes.size() == nodes.size();
      assert alternative.parameterValues.equals(parameterValues);
      assert (alternative.stubbed != null) == (stubbed != null);
    }
    this.alternatives = alternatives.isEmpty() ? List.of() : alternatives;
  }

  /**
   * Keeps the earliest known readings: if the node has no recorded initial readings, its current
   * readings become them, so repeated replacements still report the first set.
   */
  Tree replaceToken(Node node, List<Reading> newReadings, String newForm, String newRawForm) {
    Token token = new Token(node.startOffset(), newForm, newRawForm, newReadings, node.initialReadings == null ? node.tokenReadings() : node.initialReadings);
    List<Token> newTokens = new ArrayList<>(nodes);
    newTokens.set(node.index, token);
    return new Tree(treeSupport, sentenceText, newTokens, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  /** Change the head indices and relations of the given nodes. */
  public Tree withReorganizedStructure(Map<Integer, NodeDependency> transformations) {
    // An empty map returns this same tree, which keeps its cache.
    if (transformations.isEmpty()) return this;

    // Clones the arrays because the current structure object is shared with the other trees
    // derived from the same source.
    TreeStructure newStructure = new TreeStructure(structure.headRels.clone(), structure.headIndices.clone());
    for (Map.Entry<Integer, NodeDependency> entry : transformations.entrySet()) {
      int nodeIndex = entry.getKey();
      if (nodeIndex < 0 || nodeIndex >= nodes.size()) throw new IllegalArgumentException("Invalid node index: " + nodeIndex);

      NodeDependency newDep = entry.getValue();
      newStructure.headRels[nodeIndex] = HeadRelations.internDynamic(newDep.headRelation);
      // A head index of -1 makes the node a root, following the same convention as `build`.
      newStructure.headIndices[nodeIndex] = (short) newDep.headIndex;
    }
    return new Tree(treeSupport, sentenceText, nodes, newStructure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  public record NodeDependency(int headIndex, String headRelation) {}

  public Tree withStartOffset(int startOffset) {
    // Shifts relative to the current offset; for example, a tree at 10 given 5 moves to 15. The
    // stub and the alternatives are shifted by the same amount.
    return new Tree(treeSupport, sentenceText, nodes, structure, this.startOffset + startOffset, parameterValues, flat, namedEntities, stubbed == null ? null : stubbed.withStartOffset(startOffset), confidenceMetrics,
                    alternatives.stream().map(t -> t.withStartOffset(startOffset)).toList());
  }

  public Tree withStubbed(StubbedSentence stubbed) {
    // Pairs alternatives with the stub's alternatives aligned from the end. With 2 here and 3 in
    // the stub, delta is 1, so alternative 0 gets stub alternative 1 and alternative 1 gets stub
    // alternative 2. With 1 in the stub, delta is -1 and both indices clamp to 0. With none, the
    // stub's main tree is used.
    List<Tree> stubAlternatives = stubbed.tree().alternatives;
    List<Tree> alternatives = new ArrayList<>();
    int delta = stubAlternatives.size() - this.alternatives.size();
    for (int i = 0; i < this.alternatives.size(); i++) {
      Tree eachStubbed = stubAlternatives.isEmpty() ? stubbed.tree() : stubAlternatives.get(Math.clamp(i + delta, 0, stubAlternatives.size() - 1));
      alternatives.add(this.alternatives.get(i).withStubbed(new StubbedSentence(stubbed.sentence(), eachStubbed)));
    }
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  public Tree withReadings(Node node, List<Reading> readings) {
    // Appends to the existing readings without removing duplicates; an empty list returns this
    // same tree.
    return readings.isEmpty()? this : replaceToken(node, Stream.concat(node.tokenReadings().stream(), readings.stream()).toList(), node.form(), node.rawForm());
  }

  public Tree withoutReadings(Node node, List<Reading> readings) {
    if (readings.isEmpty()) return this;
    // The set keeps the order of the readings and also collapses any duplicates already present in
    // them.
    LinkedHashSet<Reading> copy = new LinkedHashSet<>(node.tokenReadings());
    readings.forEach(copy::remove);
    return replaceToken(node, new ArrayList<>(copy), node.form(), node.rawForm());
  }

  public String text() {
    return sentenceText;
  }

  public List<Tree> alternatives() {
    return alternatives;
  }

  public Language language() {
    return treeSupport().language();
  }

  public TreeSupport treeSupport() {
    return treeSupport;
  }

  /** Find the "best" node at the given offset, meaning a non-punctuation node if possible, otherwise some punctuation node.
   * @return the found node or null, if none of the nodes are at this offset
   */
  public @Nullable Node findBestNodeAt(int offset) {
    List<Node> all = findNodesAt(offset);
    if (all.isEmpty()) return null;

    Node first = all.getFirst();
    return all.size()==1 ? first : all.stream().filter(n -> !NodePattern.PUNCT.matches(n)).findFirst().orElse(first);
  }

  /**
   * Find all nodes at the given offset. This includes all nodes whose range contains it, both boundaries included
   */
  public List<Node> findNodesAt(int offset) {
    // The end check is inclusive while `endOffset` is exclusive, so at the boundary between
    // adjacent tokens both match; for "a" [0,1) and "b" [1,2) at offset 1, both are returned.
    return nodes().stream().filter(n -> n.startOffset() <= offset && offset <= n.endOffset()).toList();
  }

  /**
   * Find some node at the given offset. If multiple nodes overlap at that offset, the first of them is returned.
   * @param offset an offset in characters from the start of this tree
   * @return the found node or null, if none of the nodes are at this offset
   */
  public @Nullable Node findNodeAt(int offset) {
    List<Node> list = findNodesAt(offset);
    return list.isEmpty() ? null : list.getFirst();
  }

  /** @return list of nodes in the order of their appearance in text */
  public List<Node> nodes() {
    return nodes;
  }

  /** @return true if this tree is "flat", that is there are no known dependencies between tokens */
  public boolean isFlat() {
    return flat;
  }

  /** The absolute start offset of the tree in the full document. */
  public int startOffset() {
    return startOffset;
  }

  /** Get some previously cached data by the given cache.
   * In order for {@link TreeCache} to work, make sure that {@link TreeCache.CachedData#value()} doesn't close over the {@link Tree} object or any of its methods.
   */
  public <T> T getCached(TreeCache<T> cache) {
    // The computation runs while the lock is held, so each cache key is computed at most once per
    // tree.
    synchronized (this.cache) {
      TreeCache.CachedData<T> data = this.cache.get(cache);
      if (data == null) {
        this.cache.put(cache, data = cache.compute(this));
      }
      return data.value();
    }
  }

  /** Detect weird-looking parses within the tree. The result is cached. */
  public CrazyParseDetector.CrazyParses crazyParseNodes() {
    // A one-element array, so trees from `withParameters` share this cell, and a result computed
    // through any of them is seen by all of them.
    CrazyParseDetector.CrazyParses result = crazyParses[0];
    if (result == null) {
      // Parameter reads are marked as prohibited while detection runs, and the tracking token is
      // always finished in `finally`, even if detection throws.
      AccessedParameters token = AccessedParameters.start();
      token.prohibitAccess = true; // the detection heuristics shouldn't depend on parameter values
      try {
        crazyParses[0] = result = treeSupport.crazyParseDetector().findCrazyParses(this);
      }
      finally {
        token.finish();
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Ignores the start offset, the flat flag, the stub, the alternatives and the confidence
    // metrics; the nodes are compared pairwise with `structureEquals`.
    return o instanceof Tree t &&
           sentenceText.equals(t.sentenceText) && parameterValues.equals(t.parameterValues) &&
           namedEntities.equals(t.namedEntities) &&
           t.nodes.size() == nodes.size() &&
           IntStream.range(0, nodes.size()).allMatch(i -> nodes.get(i).structureEquals(t.nodes.get(i)));
  }

  @Override
  public int hashCode() {
    // Hashes the text, the parameters and the list of node head relations.
    return Objects.hash(sentenceText, parameterValues, StreamEx.of(nodes).map(Node::headRelation).toList());
  }

  @Override
  public String toString() {
    // Pads each form so that the relation labels end in one common column, then appends that
    // node's row of the drawn tree and the bracketed part of the node's string. Example:
    // "I"/"nsubj" needs 7 and "run"/"root" needs 8, so the column is 8 and "I" gets 2 spaces.
    int leftColumn = 0;
    StringBuilder[] lines = StreamEx.of(nodes).map(n -> new StringBuilder(n.form())).toArray(StringBuilder[]::new);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      leftColumn = Math.max(leftColumn, visibleLength(lines[i]) + 1 + node.headRelation().length()); // +1 to ensure at least a single space between word and label
    }
    for (int i = 0; i < nodes.size(); i++) {
      Node node = nodes.get(i);
      lines[i].repeat(" ", leftColumn - visibleLength(lines[i]) - node.headRelation().length()).append(node.headRelation());
    }

    char[][] tree = TreePainter.drawTree(nodes);
    for (int i = 0; i < nodes.size(); i++) {
      String suffix = nodes.get(i).toString();
      // Node.toString starts with the form followed by '['; the part from that '[' on is appended
      // after the drawn tree.
      int afterForm = suffix.indexOf('[', nodes.get(i).form().length());
      lines[i].append(tree[i]).append("  ").append(suffix.substring(afterForm));
    }
    String result = "\n" + StreamEx.of(lines).joining("\n");
    if (!parameterValues.isEmpty()) {
      result += "\n// parameters: " + parameterValues.map;
    }
    if (confidenceMetrics != null) {
      result += "\n// " + confidenceMetrics;
    }
    if (stubbed != null) {
      result += "\n// Tree with stubbed exclusions:" + stubbed.tree().toString().replace("\n", "\n  ");
    }
    return result;
  }

  private static int visibleLength(CharSequence line) {
    // Combining marks take no column of their own, so they are left out of the padding width.
    return (int)line.chars().filter(c -> Character.getType(c) != Character.NON_SPACING_MARK).count();
  }

  private Tree withNamedEntities(List<Annotation> namedEntities) {
    if (namedEntities.isEmpty()) return this;
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics,
                    alternatives.stream().map(t -> t.withNamedEntities(namedEntities)).toList());
  }

  public Tree withParameters(Map<Parameter, String> values) {
    return withParameters(ParameterValues.fromMap(values));
  }

  public Tree withParameters(ParameterValues parameters) {
    // Equal parameters return this same tree, which keeps its whole cache.
    if (parameters.equals(parameterValues)) return this;
    Tree result = new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameters, flat, namedEntities, stubbed, confidenceMetrics,
                           alternatives.stream().map(t -> t.withParameters(parameters)).toList());
    synchronized (cache) {
      // Only entries whose key reports a dependence on structure alone are copied; the others are
      // recomputed lazily under the new parameters.
      for (Map.Entry<TreeCache, TreeCache.CachedData> entry : cache.entrySet()) {
        if (entry.getKey().dependsOnlyOnStructure()) {
          result.cache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    result.crazyParses = crazyParses; // no need to recompute as parameters are not used in analysis

    // The tree may be replaced by the support's parameter-based disambiguation, and the stub is
    // synced afterwards on whatever tree that returns.
    result = treeSupport.disambiguateWithParameters(result);

    // keep the stubbed tree's parameters in sync with the enclosing ones, as well as its alternatives
    if (stubbed != null) {
      result = result.withStubbed(new StubbedSentence(stubbed.sentence(), stubbed.tree().withParameters(parameters)));
    }

    return result;
  }

  /**
   * The list is used as given; its consistency is checked only by the constructor's assertions.
   */
  public Tree withAlternatives(List<Tree> alternatives) {
    return new Tree(treeSupport, sentenceText, nodes, structure, startOffset, parameterValues, flat, namedEntities, stubbed, confidenceMetrics, alternatives);
  }

  public record SerializedTree(List<SerializedToken> tokens, List<Annotation> namedEntities, boolean flat) {}
  public record SerializedToken(int start, int end, String headRel, short headIndex, List<Reading> readings) {}

  public SerializedTree serialize() {
    // Stores offsets, relation, head index and readings, but not forms, parameters, the start
    // offset, the stub or confidence metrics; `deserialize` rebuilds the forms from the text.
    List<SerializedToken> serializedTokens = nodes.stream().map(n -> new SerializedToken(n.startOffset(), n.endOffset(), n.headRelation(), n.headIndex, n.tokenReadings())).toList();
    return new SerializedTree(serializedTokens, namedEntities, flat);
  }

  public static Tree deserialize(SerializedTree serialized, TreeSupport treeSupport, String text) {
    int size = serialized.tokens.size();
    List<Token> tokens = new ArrayList<>(size);
    TreeStructure structure = new TreeStructure(size);
    for (int i = 0; i < size; i++) {
      SerializedToken st = serialized.tokens.get(i);
      // The stored offsets must be relative to the given text; the rebuilt tree starts at offset 0
      // with no parameters.
      String rawForm = text.substring(st.start(), st.end());
      String form = treeSupport.tagger.normalizeToken(rawForm);
      tokens.add(new Token(st.start(), form, rawForm, st.readings()));
      structure.headRels[i] = HeadRelations.internDynamic(st.headRel());
      structure.headIndices[i] = st.headIndex();
    }
    return new Tree(treeSupport, text, tokens, structure, 0, new ParameterValues(Map.of()), serialized.flat, serialized.namedEntities, null, null, List.of());
  }

  /**
   * The derived values in the volatile fields are computed lazily without locking, so concurrent
   * callers may each compute them, and every computation yields an equal value.
   */
  public static class Token {
    private final int offset;
    private final String form;
    private final String rawForm;
    private @Nullable String lowForm;
    private final List<Reading> readings;
    protected final @Nullable List<Reading> initialReadings;
    private volatile @Nullable List<String> posReadings;
    private volatile @Nullable List<String> lemmaReadings;
    private volatile short @Nullable [] sortedPosIds;

    /**
     * Copies the lazily derived values as well, so a copy does not recompute them.
     */
    protected Token(Token token) {
      this(token.offset, token.form, token.rawForm, token.readings, token.initialReadings);
      lowForm = token.lowForm;
      lemmaReadings = token.lemmaReadings;
      posReadings = token.posReadings;
      sortedPosIds = token.sortedPosIds;
    }

    public Token(int offset, String form, String rawForm, List<Reading> readings) {
      this(offset, form, rawForm, readings, null);
    }

    private Token(int offset, String form, String rawForm, List<Reading> readings,
                  @Nullable List<Reading> initialReadings) {
      if (offset < 0) {
        throw new IllegalArgumentException("Negative offset " + offset);
      }
      this.offset = offset;
      this.form = form;
      this.rawForm = rawForm;
      this.readings = readings;
      this.initialReadings = initialReadings;
    }

    public String rawForm() { return rawForm; }

    public String form() { return form; }

    public List<Reading> tokenReadings() { return readings; }

    public int startOffset() { return offset; }
    /**
     * The end is exclusive and is measured on the raw form, not the normalized one.
     */
    public int endOffset() { return startOffset() + rawForm.length(); }

    @Override
    public String toString() {
      return form + readings + (initialReadings == null ? "" : " (originally " + initialReadings + ")");
    }

    public boolean hasPos(String regex) {
      // The regex is compiled on each call and must match a whole PoS value.
      Pattern pattern = Pattern.compile(regex);
      return posReadings().stream().anyMatch(p -> pattern.matcher(p).matches());
    }

    /** A list of unique PoS values of this token. Pos pattern matching should be preferred when feasible. */
    public List<String> posReadings() {
      List<String> result = posReadings;
      if (result == null) {
        posReadings = result = extractFromReadings(r -> r.pos());
      }
      return result;
    }

    public List<String> lemmaReadings() {
      List<String> result = lemmaReadings;
      if (result == null) {
        lemmaReadings = result = extractFromReadings(r -> r.lemma());
      }
      return result;
    }

    /**
     * The ids are cached on the first call and reused on later calls whatever support is passed;
     * they are sorted in ascending order.
     */
    short[] sortedPosIds(TreeSupport support) {
      short[] result = sortedPosIds;
      if (result == null) {
        short[] ids = PosEnumerator.forLanguage(support.getGrazieLanguage()).enumerate(posReadings());
        Arrays.sort(ids);
        result = ids;
        sortedPosIds = ids;
      }
      return result;
    }

    /**
     * Returns the distinct non-null values in first-seen order, with shortcuts for zero and one
     * reading; the set is allocated only once a second distinct value appears. Example: PoS values
     * [NN, null, NN, VB] give [NN, VB]; [null, A] gives [A].
     */
    private List<String> extractFromReadings(Function<Reading, @Nullable String> extractor) {
      int size = readings.size();
      if (size == 0) return List.of();

      String single = extractor.apply(readings.getFirst());
      if (size == 1) {
        return single == null ? List.of() : List.of(single);
      }

      LinkedHashSet<String> set = null;
      for (int i = 1; i < size; i++) {
        String value = extractor.apply(readings.get(i));
        if (value != null) {
          if (single != null && !value.equals(single)) {
            if (set == null) {
              set = new LinkedHashSet<>(2);
              set.add(single);
            }
            set.add(value);
          }
          else {
            single = value;
          }
        }
      }

      return set != null ? new ArrayList<>(set) : single != null ?  List.of(single) : List.of();
    }

    public String lowForm() {
      String result = lowForm;
      if (result == null) {
        // `Locale.ROOT` avoids locale-specific case mappings such as the Turkish dotted and
        // dotless i.
        lowForm = result = form.toLowerCase(Locale.ROOT);
      }
      return result;
    }

    @VisibleForTesting
    public boolean hasInitialReadings() {
      return initialReadings != null;
    }
  }

  /**
   * At least one of PoS and lemma must be present, and a present value must be non-empty; these
   * are checked only with assertions. `toString` prints "null" for a missing part.
   */
  public record Reading(@Nullable String pos, @Nullable String lemma) {
    public Reading {
      assert pos != null || lemma != null;
      assert pos == null || !pos.isEmpty();
      assert lemma == null || !lemma.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      return o instanceof Reading reading &&
             Objects.equals(pos, reading.pos) &&
             Objects.equals(lemma, reading.lemma);
    }

    @Override
    public String toString() {
      return lemma + "/" + pos;
    }

    /**
     * Matches the whole PoS value against the regex, and is false when the reading has no PoS.
     */
    public boolean hasPos(@org.intellij.lang.annotations.Language("RegExp") String pattern) {
      //noinspection MagicConstant
      return pos != null && pos.matches(pattern);
    }
  }

  private record TreeStructure(short[] headRels, short[] headIndices) {
    TreeStructure(int size) {
      this(new short[size], new short[size]);
    }
  }

  /**
   * Maps parameter ids to value ids; `fromMap` converts `Parameter` keys to their ids.
   */
  public static final class ParameterValues {
    private final Map<String, String> map;

    public ParameterValues(Map<String, String> map) {
      this.map = map;
    }

    public static ParameterValues fromMap(Map<Parameter, String> parameters) {
      return new ParameterValues(EntryStream.of(parameters).mapKeys(p -> p.id()).toMap());
    }

    public @Nullable String getValueId(Parameter parameter) {
      // Records the read with the active access tracker, if there is one, which lets cached
      // analysis learn which parameters it depends on; the untracked lookup skips that step.
      AccessedParameters current = AccessedParameters.current();
      if (current != null) current.accessed(parameter);
      return getValueIdUntracked(parameter.id());
    }

    @TestOnly
    public @Nullable String getValueIdUntracked(String id) {
      return map.get(id);
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this || obj instanceof ParameterValues pv && Objects.equals(map, pv.map);
    }

    public boolean isEmpty() {
      return map.isEmpty();
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }
}
