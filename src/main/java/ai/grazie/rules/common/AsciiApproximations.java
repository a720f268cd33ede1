package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Warn about using "ugly" ASCII representations of special characters.
 */
public class AsciiApproximations extends Rule {
  // don't allow "(c)" as copyright when the text has "(a)", "(b)", "(d)" etc
  private static final Pattern parenthesizedNonC = Pattern.compile("\\([abd-z]\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Each predicate is tested against the whole text, not the hit, so a positive result suppresses
   * every occurrence of that key. For example, "<=" is skipped in any text containing "<= 5", and
   * "(R)" is skipped when the text also has another parenthesized capital such as "(A)".
   */
  private static final Map<String, Predicate<String>> exceptions = Map.of(
    "-->", AsciiApproximations::containsHtmlComment,
    "<=", Pattern.compile("<=\\s*(\\d|max|min|less|[$£€¥₽])").asPredicate(),
    "(R)", Pattern.compile("\\([A-QS-Z]\\)").asPredicate(),
    "<-", Pattern.compile("<-[^>\\n]{0,200}>").asPredicate(), // HACK: ignore JSX etc.
    "=>", Pattern.compile("\\{.*?}\\s*\\)\\s*=>\\s*[({]|\\b([a-z_$][a-zA-Z0-9_$]*)\\s*=>\\s*\\1\\s*[(\\[.]", Pattern.DOTALL).asPredicate()
  );
  /**
   * Each resource line is split on a single space: the first field is the ASCII form and the
   * second is its replacement. A line with no space throws at class load.
   */
  private static final Map<String, String> replacements = StreamEx.of(WordSet.loadLines("international/ascii-approximations.txt"))
    .mapToEntry(s -> s.split(" ")[0], s -> s.split(" ")[1]).toMap();
  /**
   * Characters that chain into arrow-like runs; isBoundaryBefore never places a boundary between
   * two of them.
   */
  private static final String sameTokenChars = "<-=|>?";
  /**
   * These hits are still reported, but they are never marked auto-fixable.
   */
  private static final Set<String> programmingTokens = Set.of("->", "=>", "<=");
  private static final AhoCorasickDoubleArrayTrie<String> trie = new AhoCorasickDoubleArrayTrie<>();
  private static final NodePattern mightModifyWordStartingWithC = NodePattern.or(
    NodePattern.N.withHead("appos", NodePattern.N.form("c.+")),
    NodePattern.N.inFlatTree().after(NodePattern.N.form("c.+"))
  );

  static {
    // Runs once at class load, before any scan can use the shared trie.
    trie.build(replacements);
  }

  /**
   * Starting the search at open + 4 requires the "-->" to begin after the whole opener, so "<!-->"
   * alone does not count.
   */
  private static boolean containsHtmlComment(String text) {
    int open = text.indexOf("<!--");
    return open >= 0 && text.indexOf("-->", open + 4) >= 0;
  }

  private final String msgFormat;

  public AsciiApproximations(Language language, String displayName, String description, String url, String msgFormat) {
    super("Typography.ASCII_APPROXIMATIONS", displayName, description, url, arrowExample(language));
    this.msgFormat = msgFormat;
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  @Override
  public @NotNull MatchingResult match(Tree source) {
    // Falls back to the flat tree when the parsed tree has no nodes; if that is empty too, nothing
    // is reported.
    Tree tree = source.nodes().isEmpty() ? source.getFlatTree() : source;
    if (tree.nodes().isEmpty()) return MatchingResult.EMPTY;

    List<RuleMatch> result = new ArrayList<>();

    String text = tree.text();
    // Per-call cache, so each exception predicate runs at most once per distinct hit string in
    // this text.
    Map<String, Boolean> exceptionCache = new HashMap<>();
    trie.parseText(text, (start, end, replacement) -> {
      // Both ends must be boundaries. For example, in "<---" the hit "<-" at 0..2 fails because
      // '-' at index 1 and '-' at index 2 are both arrow characters.
      if (!(isBoundaryBefore(text, start) && isBoundaryBefore(text, end))) return;

      // A hit with a quote character directly on both sides, as in "'->'", is being mentioned
      // rather than used, so it is skipped.
      if (start > 0 && CharUtil.isAnyOf("'\"“”„«»‹›`‚‘’", text.charAt(start - 1)) && end < text.length() && CharUtil.isAnyOf("'\"“”„«»‹›`‚‘’", text.charAt(end))) return;

      String hit = text.substring(start, end);
      if (isException(hit, text, exceptionCache)) return;
      if (hit.equalsIgnoreCase("(c)") && !allowCopyright(start, end, tree)) return;

      TextRange range = new TextRange(start, end);
      // The match is anchored on the tree's first node but reports the hit's own character range.
      // The batch key groups fixes for the same hit text.
      NodeMatch match = NodeMatch.EMPTY.withAnchor(tree.nodes().getFirst())
        .withMessage(msgFormat.formatted(replacement))
        .withCorrector(NodeCorrector.rawReplace(range, replacement).batchCapable("AsciiApproximation:" + hit))
        .withReportedRange(range, tree);

      if (!programmingTokens.contains(hit)) {
        match = match.enableAutoFix();
      }
      result.add(new NodeRuleMatch(this, match));
    });

    return MatchingResult.from(result);
  }

  /**
   * Count approximation hits in {@code text} that are neither quoted nor suppressed by an exception.
   */
  static int countNonSuppressedHits(String text) {
    int[] count = {0};
    Map<String, Boolean> exceptionCache = new HashMap<>();
    trie.parseText(text, (start, end, replacement) -> {
      if (!(isBoundaryBefore(text, start) && isBoundaryBefore(text, end))) return;
      if (start > 0 && CharUtil.isAnyOf("'\"“”„«»‹›`‚‘’", text.charAt(start - 1))
        && end < text.length() && CharUtil.isAnyOf("'\"“”„«»‹›`‚‘’", text.charAt(end))) return;
      String hit = text.substring(start, end);
      if (isException(hit, text, exceptionCache)) return;
      count[0]++;
    });
    return count[0];
  }

  private static boolean isException(String hit, String text, Map<String, Boolean> cache) {
    // Caching by hit text alone holds because the predicate only depends on the text, which is
    // fixed for the cache's lifetime.
    return cache.computeIfAbsent(hit, k -> {
      Predicate<String> p = exceptions.get(k);
      return p != null && p.test(text);
    });
  }

  private static boolean isBoundaryBefore(String text, int i) {
    if (i == 0 || i == text.length()) return true;

    // don't match inside longer runs of arrow-like characters, e.g. <------
    if (sameTokenChars.indexOf(text.charAt(i - 1)) >= 0 && sameTokenChars.indexOf(text.charAt(i)) >= 0) return false;

    return ai.grazie.nlp.patterns.Pattern.isWordBoundaryBefore(text, i);
  }

  private static boolean allowCopyright(int start, int end, Tree tree) {
    String text = tree.text();
    if (parenthesizedNonC.matcher(text).find()) return false;

    String before = text.substring(0, start).trim();
    if (before.isEmpty()) return false;

    if (before.toLowerCase(Locale.ROOT).endsWith("copyright")) return true;

    // start + 1 is the offset of the "c" inside the parentheses.
    Node c = tree.findBestNodeAt(start + 1);
    if (mightModifyWordStartingWithC.matches(c)) return false;

    return !text.substring(end).isBlank();
  }

  private static Example arrowExample(Language language) {
    // Languages whose alphabet contains Cyrillic "А" get the example "А->Б"; all others get
    // "X->X".
    boolean cyrillic = language.getAlphabet().matchEntire("А");
    String x = cyrillic ? "А" : "X";
    String y = cyrillic ? "Б" : "X";
    return new Example(x + "<b>-></b>" + y, x + "<b>→</b>" + y);
  }
}
