/*
 * Supplies the Russian-language toolkit as one shared instance. It assembles the ordered rule
 * list, maps part-of-speech tags to highlighting categories, builds a structural wrapper from
 * Russian tree patterns, and exposes a Russian link label and setting groups. getSettings looks
 * rules up by id among publishedRules(), so the ids it names must match published rule ids.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.toolkit.StructuralWrapper;
import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class RussianToolkit extends LanguageToolkit {

  /**
   * Single shared instance; the private constructor keeps other code from creating more.
   */
  public static final RussianToolkit INSTANCE = new RussianToolkit();

  private RussianToolkit() {
    super(Language.RUSSIAN);
  }

  @Override
  protected List<Rule> createRules() {
    // Rule order comes from the append sequence: highest-priority punctuation first, then
    // spelling, priority grammar and priority punctuation, with general grammar, semantic,
    // punctuation, typography and style rules last.
    return StreamEx.of(PunctuationRules.highestPriorityRules())
      .append(SpellingRules.rules())
      .append(GrammarRules.priorityRules())
      .append(PunctuationRules.priorityRules())
      .append(GrammarRules.rules())
      .append(SemanticRules.rules())
      .append(PunctuationRules.rules())
      .append(TypographyRules.rules())
      .append(StyleRules.rules())
      .toList();
  }

  @Override
  public @Nullable PosHighlighting posHighlight(Node node) {
    // Patterns are tested in this order and the first match wins.
    if (node.hasPos("VB:.*")) {
      return PosHighlighting.VERB;
    }
    // D?PT.* matches tags starting with PT or DPT, so participles are highlighted as verbs just
    // like VB: tags.
    if (node.hasPos("D?PT.*")) {
      return PosHighlighting.VERB;
    }
    if (node.hasPos("ADV")) {
      return PosHighlighting.ADVERB;
    }
    if (node.hasPos("ADJ:.*")) {
      return PosHighlighting.ADJECTIVE;
    }
    if (node.hasPos("NN:.*")) {
      return PosHighlighting.NOUN;
    }
    if (node.hasPos("CONJ")) {
      return PosHighlighting.CONJUNCTION;
    }
    // A node matching none of the patterns gets no highlighting.
    return null;
  }

  @Override
  public Selectioner selectioner() {
    return new Selectioner();
  }

  @Override
  public @Nullable StructuralWrapper getStructuralWrapper() {
    // A new wrapper is built on each call; punctuation means a node matching commaOrStronger, and
    // clause boundaries come from the clause pattern.
    return new StructuralWrapper() {
      @Override
      protected boolean isPunctuation(Node node) {
        return RussianTreePatterns.commaOrStronger.matches(node);
      }

      @Override
      protected boolean isClauseLike(Node node) {
        return RussianTreePatterns.clause.matches(node);
      }
    };
  }

  @Override
  public String getRuleDescriptionLinkText() {
    return "Подробнее";
  }

  @Override
  public List<SettingGroup> getSettings(RuleClient client) {
    // Published rules are indexed by id; StreamEx toMap throws on duplicate ids.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    // The style group is added only when the client supports metadata-based document analysis;
    // otherwise its null entry is dropped by nonNull, leaving just the punctuation group.
    return StreamEx.of(
        new SettingGroup("Пунктуация", ruleSetting(map, "Typography.HYPHEN_TO_DASH"), ruleSetting(map, "Style.EXCLAMATION_MARK"), ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"), ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")),
        client.supportsMetadataBasedDocumentAnalysis() ? new SettingGroup("Стиль", ruleSetting(map, "Style.SENTENCE_CAPITALIZATION")) : null
        )
      .nonNull()
      .toList();
  }

}
