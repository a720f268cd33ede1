/*
 * Document-level rule: match reports nothing, and checkDocument does the work. It infers document
 * structure, splits consistency-enabled sentences into fragments, and checks each fragment of two
 * or more sentences. A lowercase first word is reported only if another sentence in the same
 * fragment starts uppercase. All reports from one fragment share a single fix that capitalizes
 * every unsuppressed lowercase start at once, plus hover ranges covering every examined start.
 */
package ai.grazie.rules.common;

import ai.grazie.gec.model.problem.ProblemFix;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.nlp.patterns.standard.LikelyPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.text.exclusions.Exclusion;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * Warn about sentences starting with a lowercase letter in fragments where other sentences start with an uppercase one.
 */
public class SentenceCapitalizationRule extends Rule implements DocumentRule {
  /**
   * A lowercase identifier with no part of speech and a hyphen glued after it, e.g. "foo-".
   */
  private static final NodePattern looksLikeProductName = NodePattern.N.formCaseSensitive("[a-z][a-z_0-9]+").noPos().noSpaceAfter()
    .directlyBefore(CommonPatterns.HYPHEN_NODE);
  private static final Pattern snakeKebabName = LikelyPatterns.INSTANCE.snakeKebabName(1);
  private static final NodePattern allowedPunctuation = NodePattern.or(
    NodePattern.N.form("['\"“”„«»‹›`‚‘’]"),
    CommonPatterns.HYPHEN_LIKE_NODE,
    CommonPatterns.listItemStart
  );
  /**
   * A token glued to a following slash, or a drive-like path such as "c:/x".
   */
  private static final NodePattern pathPart = NodePattern.or(
    NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.anySlash),
    NodePattern.N.form("[a-z]:[/\\\\][a-z].*")
  );
  /**
   * If the first word matches any of these, findFirstWord gives up on the sentence.
   */
  private static final NodePattern ignoreFirstWord = NodePattern.or(
    looksLikeProductName,
    NodePattern.custom(n -> snakeKebabName.matches(n.form())),
    pathPart,
    NodePattern.N.directlyAfter(NodePattern.N.form("[\\[{<(`]")),
    NodePattern.N.form("\\p{L}{1,2}\\d+"), // short alphanumeric like b2 or mp3
    CommonPatterns.inCodeContext,
    NodePattern.N.formCaseSensitive("[a-z][a-z_0-9]*").noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_NODE).trace("flag/option like -it")
  );
  private final String message;
  private final String capitalizeFix;

  public SentenceCapitalizationRule(String displayName, String description, @Nullable String url, String example, String message, String capitalizeFix) {
    super("Style.SENTENCE_CAPITALIZATION", displayName, description, url, createExample(example));
    this.message = message;
    this.capitalizeFix = capitalizeFix;
  }

  private static Example createExample(String example) {
    // The example must start lowercase and have at least two characters. The first two are bolded
    // and capitalized, so "hello" becomes "<b>he</b>llo" and "<b>He</b>llo".
    assert StringTools.startsWithLowercase(example);

    return new Example("<b>" + example.substring(0, 2) + "</b>" + example.substring(2), "<b>" + StringTools.uppercaseFirstChar(example.substring(0, 2)) + "</b>" + example.substring(2));
  }

  @Override
  public @NotNull MatchingResult match(Tree tree) {
    return MatchingResult.EMPTY;
  }

  /**
   * True for a capitalized word that has part-of-speech readings when its lowercase form gets
   * none, i.e. a word known only capitalized. Such starts are never treated as candidates.
   */
  private static boolean mustBeUpperCase(Node node) {
    return Character.isUpperCase(node.form().charAt(0)) &&
      !node.posReadings().isEmpty() &&
      node.tree().treeSupport()
        .tagToken(node.lowForm())
        .tokenReadings().stream()
        .noneMatch(r -> r.pos() != null);
  }

  @Override
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    sentences = DocumentSentence.inferStructure(sentences);

    List<RuleMatch> matches = new ArrayList<>();
    for (List<DocumentSentence.Analyzed> fragment : DocumentSentence.fragments(ConsistencyChecker.onlyConsistencyEnabledDomains(sentences))) {
      // A single sentence has no other start to be inconsistent with.
      if (fragment.size() <= 1) continue;

      matches.addAll(checkFragment(fragment));
    }
    return MatchingResult.from(matches);
  }

  private List<RuleMatch> checkFragment(List<DocumentSentence.Analyzed> fragment) {
    // Shared by every problem in this fragment and filled as the loop runs. The anonymous matches
    // read these lists later, so each problem's fix capitalizes all reported starts.
    List<ProblemFix.Part.Change> correctors = new ArrayList<>();
    List<TextRange> hoverRanges = new ArrayList<>();
    List<RuleMatch> problems = new ArrayList<>();
    boolean hasCaps = false;
    for (DocumentSentence.Analyzed sentence : fragment) {
      Tree tree = sentence.tree;
      if (tree == null || sentence.language != language()) continue;

      Node node = findFirstWord(tree);
      if (node == null) continue;
      // Unknown exclusions before the word make its position unreliable, so the sentence is
      // skipped.
      if (hasUnknownExclusionsBefore(sentence, node.startOffset())) continue;

      boolean capitalized = Character.isUpperCase(node.form().charAt(0));
      Node marker = tree.nodes().getFirst();
      // A lowercase list item is skipped unless its marker is a hyphen; capitalized list items
      // still count toward hasCaps.
      if (!capitalized && CommonPatterns.listItemStart.matches(marker) && !CommonPatterns.HYPHEN_NODE.matches(marker)) {
        continue;
      }

      // The first two characters of the word are used both for the suppression lookup (sentence
      // offsets) and for reporting (document offsets).
      TextRange highlightInSentence = TextRange.fromLength(node.startOffset(), 2);
      TextRange highlightInDoc = highlightInSentence.shiftRight(tree.startOffset());
      hoverRanges.add(highlightInDoc);
      if (capitalized) {
        hasCaps = true;
        continue;
      }

      if (!sentence.suppressions.contains(highlightInSentence)) {
        correctors.add(new ProblemFix.Part.Change(new ai.grazie.text.TextRange(node.startOffset(), node.endOffset())
          .shift(tree.startOffset()), StringTools.uppercaseFirstChar(node.form())));

        problems.add(new RuleMatch(SentenceCapitalizationRule.this, message) {
          @Override
          public NodeMatch.SuppressableKind suppressableKind() {
            return NodeMatch.SuppressableKind.UPPERCASE_SENTENCE_START;
          }

          @Override
          public List<ProblemFix> problemFixes() {
            return List.of(new ProblemFix(correctors.toArray(ProblemFix.Part[]::new), null, capitalizeFix));
          }

          @Override
          public List<TextRange> reportedRanges() {
            return List.of(highlightInDoc);
          }

          @Override
          public List<TextRange> hoverReportedRanges() {
            return hoverRanges;
          }
        });
      }
    }
    // Reports appear only if some sentence was capitalized. For "foo. Bar. baz.", two problems are
    // returned, and each fix capitalizes both "foo" and "baz".
    return hasCaps ? problems : List.of();
  }

  /**
   * Whether the sentence has exclusions of unknown kind at or before the given offset.
   */
  public static boolean hasUnknownExclusionsBefore(DocumentSentence sentence, int offset) {
    // Uses <=, so an exclusion starting exactly at the word also counts.
    return sentence.exclusions.stream().anyMatch(e -> e.getOffset() <= offset && e.getKind() == Exclusion.Kind.Unknown);
  }

  private static @Nullable Node findFirstWord(Tree tree) {
    // Texts with fewer than 3 non-blank characters are skipped.
    if (tree.text().trim().length() < 3) return null;

    // Only allowed leading punctuation is passed over; the first other node decides, being
    // returned if it qualifies and giving null otherwise.
    for (Node node : tree.nodes()) {
      if (CommonPatterns.nonWordPunct.matches(node)) {
        if (allowedPunctuation.matches(node)) continue;

        return null;
      }

      String form = node.form();
      if (Character.isLetter(form.charAt(0)) &&
        !CommonPatterns.isCustomCase(form) &&
        !mustBeUpperCase(node) &&
        !LikelyPatterns.IsURL.matches(node.lowForm()) &&
        !ignoreFirstWord.matches(node)) {
        return node;
      }
      return null;
    }
    return null;
  }
}
