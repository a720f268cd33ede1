/*
 * Provides Ukrainian language support as a single shared instance. It joins the rule lists from
 * the rule classes in a fixed order, turns off POS highlighting and uses the default Selectioner.
 * It also groups some published rules by id into settings pages.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.settings.SettingGroup;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.toolkit.PosHighlighting;
import ai.grazie.rules.toolkit.Selectioner;
import ai.grazie.rules.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class UkrainianToolkit extends LanguageToolkit {

  /**
   * The constructor is private, so every caller shares this one instance.
   */
  public static final UkrainianToolkit INSTANCE = new UkrainianToolkit();

  private UkrainianToolkit() {
    super(Language.UKRAINIAN);
  }

  @Override
  protected List<Rule> createRules() {
    // Priority punctuation rules come first, then spelling and the other categories; the order of
    // the lists decides the order of the rules.
    return StreamEx.of(PunctuationRules.priorityRules())
      .append(SpellingRules.rules())
      .append(GrammarRules.rules())
      .append(PunctuationRules.rules())
      .append(SemanticRules.rules())
      .append(TypographyRules.rules())
      .append(StyleRules.rules()).toList();
  }

  @Nullable
  @Override
  public PosHighlighting posHighlight(Node node) {
    // Returning null turns off POS highlighting for Ukrainian.
    return null;
  }

  @Override
  public Selectioner selectioner() {
    return new Selectioner();
  }

  @Override
  public String getRuleDescriptionLinkText() {
    return "Детальніше";
  }

  @Override
  public List<SettingGroup> getSettings(RuleClient client) {
    // Index of rules by id; StreamEx toMap throws if two published rules share an id.
    Map<String, Rule> map = StreamEx.of(publishedRules()).toMap(r -> r.id, Function.identity());
    // The "Стиль" group is built only for clients that support metadata-based analysis; otherwise
    // it is null and nonNull removes it, leaving two groups.
    return StreamEx.of(
        new SettingGroup("Пунктуація",
          ruleSetting(map, "Typography.HYPHEN_TO_DASH"),
          ruleSetting(map, "Style.EXCLAMATION_MARK"),
          ruleSetting(map, "Style.EXPRESSIVE_PUNCTUATION"),
          ruleSetting(map, "Style.SMILEY_OR_EMOJI_USE")),
        new SettingGroup("Читабельність",
          ruleSetting(map, "Style.PLEONASM")),
        client.supportsMetadataBasedDocumentAnalysis()
          ? new SettingGroup("Стиль",
          ruleSetting(map, "Style.SENTENCE_CAPITALIZATION")) : null)
      .nonNull().toList();
  }
}
