/*
 * Defines named writing-style presets, each holding parameter values plus explicit sets of enabled
 * and disabled rule ids, and answers whether a rule runs under a given style. Presets are built
 * once in static fields by chaining private copy-and-modify steps from an empty base or from
 * another preset, so later presets inherit everything earlier ones set. Static fields initialise
 * in declaration order, so a preset may only build on fields declared above it. styles() exposes
 * the common presets and, when the client asks for them, the IDE-only ones.
 */
package ai.grazie.rules.settings;

import ai.grazie.rules.RuleClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

/**
 * A named style preset: parameter values plus the rules it explicitly enables or disables.
 */
public record TextStyle(String id, Map<String, String> paramValues, Set<String> enabledRules, Set<String> disabledRules) {
  /**
   * Rule names here are unprefixed because enableRules and disableRules add the global prefix;
   * Informal and CodeDocumentation disable all of these, while Public enables three of them.
   */
  private static final String[] hyphenToDash = {
    "En.Typography.HYPHEN_IN_RANGES",
    "En.Typography.LEADING_HYPHEN_TO_DASH",
    "De.Typography.LEADING_HYPHEN_TO_DASH",
    "En.Typography.HYPHEN_TO_DASH",
    "De.Typography.HYPHEN_TO_DASH",
    "Ru.Typography.HYPHEN_TO_DASH",
    "Uk.Typography.HYPHEN_TO_DASH",
  };

  /**
   * Invariant: no rule id may sit in both sets; any overlap fails construction with an
   * AssertionError listing the overlapping ids.
   */
  public TextStyle {
    var duplicate = enabledRules.stream().filter(disabledRules::contains).toList();
    if (!duplicate.isEmpty()) {
      throw new AssertionError("Rules both enabled and disabled: " + duplicate);
    }
  }

  private TextStyle withId(String id) {
    return new TextStyle(id, paramValues, enabledRules, disabledRules);
  }

  /**
   * Copies the current parameters and overlays the new ones, so a key given again replaces the
   * inherited value; for example Formal turns Public's "consistently" contraction setting into
   * "never".
   */
  private TextStyle withParams(Map<String, String> params) {
    Map<String, String> newParams = new HashMap<>(paramValues);
    newParams.putAll(params);
    return new TextStyle(id, Collections.unmodifiableMap(newParams), enabledRules, disabledRules);
  }

  /**
   * Adds the prefixed ids to the enabled set and removes them from the disabled set, which keeps
   * the constructor invariant when a preset re-enables an inherited disabled rule.
   */
  private TextStyle enableRules(String... enabledRules) {
    var enabled = addRules(enabledRules, this.enabledRules);
    return new TextStyle(id, paramValues, enabled, StreamEx.of(disabledRules).filter(id -> !enabled.contains(id)).toSet());
  }

  /**
   * Mirror of enableRules: the prefixed ids join the disabled set and are removed from the enabled
   * set.
   */
  private TextStyle disableRules(String... disabledRules) {
    var disabled = addRules(disabledRules, this.disabledRules);
    return new TextStyle(id, paramValues, StreamEx.of(enabledRules).filter(id -> !disabled.contains(id)).toSet(), disabled);
  }

  /**
   * Prefixes each name with "Grazie.RuleEngine." so stored ids match the global ids passed to
   * isRuleEnabled; merging into a set drops duplicates.
   */
  private static Set<String> addRules(String[] toAdd, Set<String> set) {
    return StreamEx.of(toAdd).map(it -> "Grazie.RuleEngine." + it).append(set).toSet();
  }
  /**
   * Base for the other presets: empty id, no parameters, no explicit rules.
   */
  private static final TextStyle Empty = new TextStyle("", Map.of(), Set.of(), Set.of());
  public static final TextStyle Unspecified = Empty
    .withId("Unspecified")
    .withParams(Map.of("En.useSerialComma", "consistently"));
  private static final TextStyle Informal = Unspecified
    .withId("Informal")
    .withParams(Map.of("En.contractionUse", "always"))
    .disableRules(
      "De.Punctuation.QUOTE_PUNCTUATION",
      "De.Style.SEHR_RULE",
      "En.Style.VERY_ABUSE",
      "De.Style.IMPERSONAL_PRONOUNS",
      "En.Style.TAUTOLOGY",
      "En.Style.OF_CHAIN",
      "En.Style.LOOKS_LIKE",
      "En.Style.SUBJECT_PRONOUNS",
      "En.Style.FAULTY_PARALLELISM",
      "En.Style.SPELLING_OUT_NUMBERS_SENT_START",
      "En.Style.SPELLING_OUT_NUMBERS",
      "En.Style.SPELL_OUT_AND_SYMBOLS",
      "En.Spelling.MISSING_DIACRITICS",
      "En.Typography.NUMBERS_WITH_UNITS",
      "De.Typography.NUMBERS_WITH_UNITS",
      "Uk.Style.PLEONASM"
    )
    .disableRules(hyphenToDash);
  /**
   * Built from Empty, not Unspecified, so it sets the serial-comma parameter itself, to "always"
   * instead of "consistently".
   */
  private static final TextStyle Public = Empty
    .withId("Public")
    .withParams(Map.of(
        "En.contractionUse", "consistently",
        "En.useSerialComma", "always"
    ))
    .enableRules(
      "De.Style.MAN_CLAUSES",
      "De.Style.CONTRACTIONS",
      "De.Style.DISCRIMINATORY_LANGUAGE",
      "De.Style.GENDERN_STYLE",
      "En.Style.NOUN_VERB_GENDER_BIAS",
      "En.Style.PRONOUN_GENDER_BIAS",
      "En.Style.NONVIOLENT_LANGUAGE",
      "En.Style.DISCRIMINATORY_LANGUAGE",
      "En.Style.ABLEISM",
      "En.Typography.VARIANT_QUOTE_PUNCTUATION",
      "De.Style.COLLOQUIAL_SPEECH",
      "En.Style.COLLOQUIAL_SPEECH",
      "En.Style.ENFORCE_CONTRACTION_USE",
      "En.Style.SERIAL_COMMA",
      "En.Spelling.MISSING_DIACRITICS",
      "En.Style.OR_SUBJECT_AGREEMENT",
      "De.Style.EXPRESSIVE_PUNCTUATION",
      "En.Style.EXPRESSIVE_PUNCTUATION",
      "Ru.Style.EXPRESSIVE_PUNCTUATION",
      "Uk.Style.EXPRESSIVE_PUNCTUATION",
      "De.Style.GROUP_DESCRIPTIONS",
      "De.Style.PASSIVE_VOICE",
      "En.Typography.HYPHEN_IN_RANGES",
      "En.Typography.LEADING_HYPHEN_TO_DASH",
      "De.Typography.LEADING_HYPHEN_TO_DASH"
    );
  /**
   * The trailing disableRules call pulls the two German rules that Public enabled out of the
   * enabled set, so construction does not fail.
   */
  private static final TextStyle Formal = Public
    .withId("Formal")
    .withParams(Map.of("En.contractionUse", "never"))
    .enableRules(
      "De.Style.VERB_FORMATION_COLLOQUIALISMS",
      "En.Style.INFORMAL_SHORT_FORMS",
      "En.Style.HONORIFIC",
      "De.Style.EXCLAMATION_MARK",
      "En.Style.EXCLAMATION_MARK",
      "Ru.Style.EXCLAMATION_MARK",
      "Uk.Style.EXCLAMATION_MARK",
      "De.Style.SMILEY_OR_EMOJI_USE",
      "En.Style.SMILEY_OR_EMOJI_USE",
      "Ru.Style.SMILEY_OR_EMOJI_USE",
      "Uk.Style.SMILEY_OR_EMOJI_USE"
    )
    .disableRules("De.Style.GROUP_DESCRIPTIONS", "De.Style.PASSIVE_VOICE");
  private static final TextStyle Academic = Formal.withId("Academic").disableRules("En.Style.SPELLING_OUT_LARGE_NUMBERS");

  private static final List<TextStyle> commonStyles = List.of(Informal, Unspecified, Public, Formal, Academic);

  public static final TextStyle CodeDocumentation = Empty
    .withId("CodeDocumentation")
    .disableRules(
      "De.Punctuation.QUOTE_PUNCTUATION",
      "De.Style.SEHR_RULE",
      "En.Style.VERY_ABUSE",
      "De.Style.IMPERSONAL_PRONOUNS",
      "De.Style.NAZI_ASSOCIATIONS",
      "En.Style.OF_CHAIN",
      "En.Style.SPELLING_OUT_NUMBERS_SENT_START",
      "En.Style.SPELLING_OUT_NUMBERS",
      "En.Typography.NUMBERS_WITH_UNITS",
      "De.Typography.NUMBERS_WITH_UNITS",
      "En.Typography.ASCII_APPROXIMATIONS",
      "De.Typography.ASCII_APPROXIMATIONS",
      "Ru.Typography.ASCII_APPROXIMATIONS",
      "Uk.Typography.ASCII_APPROXIMATIONS")
    .disableRules(hyphenToDash);
  public static final TextStyle CodeComment = CodeDocumentation
    .withId("CodeComment")
    .disableRules(
      "De.Style.DISCRIMINATORY_LANGUAGE",
      "De.Style.GENDERN_STYLE",
      "De.Style.GROUP_DESCRIPTIONS",
      "En.Style.SERIAL_COMMA",
      "En.Style.TAUTOLOGY",
      "En.Style.LOOKS_LIKE",
      "En.Style.SUBJECT_PRONOUNS",
      "En.Style.FAULTY_PARALLELISM",
      "En.Style.SPELL_OUT_AND_SYMBOLS",
      "En.Style.CONDESCENDING",
      "En.Style.NOUN_VERB_GENDER_BIAS",
      "En.Style.PRONOUN_GENDER_BIAS",
      "En.Style.NONVIOLENT_LANGUAGE",
      "En.Style.DISCRIMINATORY_LANGUAGE",
      "En.Style.ABLEISM",
      "En.Spelling.MISSING_DIACRITICS",
      "Uk.Style.PLEONASM"
    );
  public static final TextStyle Commit = CodeComment
    .withId("Commit")
    .disableRules("En.Grammar.MISSING_ARTICLE");
  /**
   * Turns back on a rule that CodeComment disabled; enableRules also removes it from the inherited
   * disabled set.
   */
  public static final TextStyle AIPrompt = Commit
    .withId("AIPrompt")
    .enableRules("En.Style.SPELL_OUT_AND_SYMBOLS");

  private static final List<TextStyle> ideOnlyStyles = List.of(Commit, CodeComment, CodeDocumentation, AIPrompt);

  /**
   * Returns a new mutable list: the common presets first, then the IDE-only ones appended when the
   * client reports showIdeStyles().
   */
  public static List<TextStyle> styles(RuleClient service) {
    List<TextStyle> result = new ArrayList<>(commonStyles);
    if (service.showIdeStyles()) {
      result.addAll(ideOnlyStyles);
    }

    return result;
  }

  /**
   * Whether a rule should run under this style. A rule is enabled if the style explicitly enables
   * it, or if it is enabled by default and not explicitly disabled.
   *
   * @param defaultEnabledSupplier a supplier of whether the rule is enabled by default
   */
  public boolean isRuleEnabled(String globalId, Supplier<Boolean> defaultEnabledSupplier) {
    // An explicit enable wins; otherwise an explicit disable gives false without calling the
    // supplier, and only a rule in neither set consults it, e.g. Formal returns false for the
    // prefixed De.Style.PASSIVE_VOICE whatever the default.
    return enabledRules.contains(globalId) || (!disabledRules.contains(globalId) && defaultEnabledSupplier.get());
  }
}
