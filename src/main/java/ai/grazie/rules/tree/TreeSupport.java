/*
 * Base for per-language helpers used by the tree rules: it holds a LanguageTool language, a tagger
 * created during construction, and an optional word list with frequencies that is loaded on first
 * use. Nodes call back into it to tag single forms and to judge case and quoting. Rules use it to
 * inflect words through the tagger's synthesis and to check words against the word list or, when
 * none is supplied, against LanguageTool's default spelling rule. Subclasses supply quoting and
 * parse checks and may override hooks that return neutral defaults here, such as false, an empty
 * list or the unchanged tree.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.spell.lists.WordListWithFrequency;

import cloud.ellaza.sdk.ml.ner.client.model.SentenceWithNERAnnotations;
import cloud.ellaza.sdk.ml.tree.client.model.SentenceWithTree;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.Language;
import org.languagetool.rules.patterns.CaseConversionHelper;
import org.languagetool.rules.patterns.Match;
import org.languagetool.rules.spelling.SpellingCheckRule;
import org.languagetool.tools.StringTools;

@NullMarked
public abstract class TreeSupport {
  /**
   * Read from a system property when the class loads, 32 when unset.
   */
  public static final int CLOUD_BATCH_SIZE = Integer.getInteger("grazie.parsing.batch.size", 32);
  protected static final String CLOUD_MODEL_NAME = "gml-all-trf-v4-exp";
  public static final String EXPERIMENTAL_MODEL_NAME = "exp-model-test";
  protected static final List<String> CLOUD_PARSER_OPTIONS = List.of("ensure_proj", "use_v2_tokenizer");
  public static final String CLOUD_NER_VERSION = "v2";
  final Tagger tagger;
  private final Language ltLanguage;
  protected final Supplier<@Nullable WordListWithFrequency> hunspell;
  private final ai.grazie.nlp.langs.Language grazieLanguage;

  protected TreeSupport(Language ltLanguage) {
    this(ltLanguage, () -> {
      return null;
    });
  }

  /**
   * The word-list supplier is memoized, so it runs only on first use; createTagger is called here,
   * so an override runs before any subclass constructor body and must not rely on subclass fields.
   */
  protected TreeSupport(Language ltLanguage, Supplier<@Nullable WordListWithFrequency> hunspell) {
    this.ltLanguage = ltLanguage;
    this.hunspell = Suppliers.memoize(hunspell::get);
    this.tagger = this.createTagger();
    // Fails with a NullPointerException at construction when the language's short code cannot be
    // parsed.
    this.grazieLanguage = Objects.requireNonNull(ai.grazie.nlp.langs.Language.Companion.parse(ltLanguage.getShortCode()));
  }

  public ai.grazie.nlp.langs.Language getGrazieLanguage() {
    return this.grazieLanguage;
  }

  public String getCloudTreeModelName() {
    // The system property can override the default model name.
    return System.getProperty("grazie.tree.model", CLOUD_MODEL_NAME);
  }

  public List<String> getCloudParserOptions() {
    return CLOUD_PARSER_OPTIONS;
  }

  public boolean needsNer() {
    return false;
  }

  protected Tagger createTagger() {
    return new LTTagger(this.ltLanguage);
  }

  /**
   * Tree building is delegated to Tree.build with this support, through which nodes later call
   * back here for tagging and case decisions.
   */
  public Tree buildTree(SentenceWithTree conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    return Tree.build(this, conllu, ner, checkCancelled);
  }

  public abstract CrazyParseDetector crazyParseDetector();

  public abstract String quote(String text);

  public abstract Quotes getAllQuotes();

  /**
   * Looks at the nearest quote-like token on each side, skipping other tokens: the node is inside
   * when the left one can open and sits in an opening position, or the right one can close and
   * sits in a closing position. The first quote-like token on a side ends the search on that side,
   * even when it fails.
   */
  public boolean isInsideQuotes(Node node) {
    Quotes quotes = this.getAllQuotes();

    Iterator<Node> backward = node.back().skip(1L).iterator();
    while (backward.hasNext()) {
      Node each = backward.next();
      if (!quotes.canBeAnyQuote(each.form())) {
        continue;
      }
      if (quotes.canBeOpeningQuote(each.form()) && Quotes.openingPosition.matches(each)) {
        return true;
      }
      break;
    }

    Iterator<Node> forward = node.forward().skip(1L).iterator();
    while (forward.hasNext()) {
      Node each = forward.next();
      if (!quotes.canBeAnyQuote(each.form())) {
        continue;
      }
      if (quotes.canBeClosingQuote(each.form()) && Quotes.closingPosition.matches(each)) {
        return true;
      }
      break;
    }

    return false;
  }

  protected boolean shouldPreserveCase(TextChange.Replacement change, Tree tree, String prevText) {
    // Case is kept when the replaced text starts uppercase, or is longer than one character and
    // fully uppercase, e.g. "Word" or "NASA"; change and tree are not consulted here.
    return StringTools.startsWithUppercase(prevText) || prevText.length() > 1 && StringTools.isAllUppercase(prevText);
  }

  /**
   * True only when every letter word starts uppercase and at least one of them is truly lower case
   * and not at the sentence start; with the base isTrulyLowerCase this is always false, and a
   * sentence without letter words also gives false.
   */
  public boolean hasAllCapitalizedStyle(Tree tree) {
    boolean hasTrulyLowerCase = false;

    for (Node node : tree.nodes()) {
      if (!CommonPatterns.letterWord.matches(node)) {
        continue;
      }
      if (!Character.isUpperCase(node.form().charAt(0))) {
        return false;
      }
      if (!hasTrulyLowerCase) {
        hasTrulyLowerCase = this.isTrulyLowerCase(node) && !TreeSupport.hasOnlyPunctuationBefore(tree.text(), node.startOffset());
      }
    }

    return hasTrulyLowerCase;
  }

  public boolean isTrulyLowerCase(Node node) {
    return false;
  }

  public final Language language() {
    return this.ltLanguage;
  }

  public List<String> inflectNode(Node node, @org.intellij.lang.annotations.Language("RegExp") String posRegex, String posReplacement) {
    Pattern posPattern = Pattern.compile(posRegex);
    Set<String> result = new LinkedHashSet<>();
    // Readings come from tagging the form out of context; a reading's tag must match posRegex
    // entirely, and replaceAll builds the target tag, so group references such as $1 in
    // posReplacement work. The set drops duplicate forms across readings while keeping their
    // order.
    for (Tree.Reading reading : this.tagToken(node.form()).tokenReadings()) {
      String posTag = reading.pos();
      String lemma = reading.lemma();
      if (posTag != null && lemma != null) {
        Matcher matcher = posPattern.matcher(posTag);
        if (matcher.matches()) {
          String targetPos = matcher.replaceAll(posReplacement);
          result.addAll(this.synthesize(node.form(), lemma, posTag, targetPos));
        }
      }
    }

    return new ArrayList<>(result);
  }

  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = this.tagger.synthesize(form, lemma, srcPos, targetPos);
    // Drops all-uppercase candidates that have a differently cased twin, e.g. Paris and PARIS
    // leaves Paris, while a lone USA stays. removeIf needs the tagger to return a modifiable list
    // whenever an uppercase candidate occurs.
    if (result.stream().anyMatch(StringTools::isAllUppercase)) {
      result.removeIf((candidate) -> {
        return StringTools.isAllUppercase(candidate) && result.stream().anyMatch((other) -> {
          return other.equalsIgnoreCase(candidate) && !other.equals(candidate);
        });
      });
    }

    return result;
  }

  public boolean hasFrequencyAtLeast(String word, int minFrequency) {
    // Without a word list every word passes; with one, words of unknown frequency fail.
    WordListWithFrequency h = this.hunspell.get();
    if (h == null) {
      return true;
    } else {
      Integer frequency = h.getFrequency(word);
      return frequency != null && frequency >= minFrequency;
    }
  }

  public boolean isAcceptedBySpellchecker(String word) {
    WordListWithFrequency hunspell = this.hunspell.get();
    if (hunspell != null) {
      return hunspell.contains(word, true);
    } else {
      try {
        // Falls back to LanguageTool's default spelling rule; without a rule the word is not
        // accepted, and an IOException is rethrown unchecked.
        SpellingCheckRule rule = this.ltLanguage.getDefaultSpellingRule();
        return rule != null && !rule.isMisspelled(word);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean isSuggestedBySpellchecker(String word) {
    WordListWithFrequency hunspell = this.hunspell.get();
    if (hunspell != null) {
      return hunspell.isSuggestible(word);
    } else {
      try {
        // The fallback is the same check as in isAcceptedBySpellchecker.
        SpellingCheckRule rule = this.ltLanguage.getDefaultSpellingRule();
        return rule != null && !rule.isMisspelled(word);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public List<String> similarWords(String form) {
    return List.of();
  }

  public Tree.Token tagToken(String form) {
    return this.tagger.tagSingleToken(form);
  }

  protected Tree disambiguateWithParameters(Tree tree) {
    return tree;
  }

  /**
   * Start 0 gives true; e.g. in "— Hello" offset 2 passes, since only a dash and a space precede
   * it.
   */
  public static boolean hasOnlyPunctuationBefore(CharSequence sentence, int start) {
    for(int i = 0; i < start; ++i) {
      if (!isIgnorableStartPunctuation(sentence.charAt(i))) {
        return false;
      }
    }

    return true;
  }

  private static boolean isIgnorableStartPunctuation(char c) {
    return CharUtil.isAnyOf("-–—\"«„“»", c) || CharUtil.isAnySpace(c) || Character.getType(c) == Character.OTHER_SYMBOL;
  }

  public static boolean isCapitalizedSentenceStart(Node node) {
    return isCapitalizedSentenceStart(node.tree().text(), node.startOffset());
  }

  /**
   * The length check covers an offset at the very end of the text.
   */
  public static boolean isCapitalizedSentenceStart(CharSequence sentence, int offset) {
    return hasOnlyPunctuationBefore(sentence, offset) && offset < sentence.length() && Character.isUpperCase(sentence.charAt(offset));
  }

  /**
   * Delegates to LanguageTool's PRESERVE case conversion, which adapts replacement to the casing
   * of prevText.
   */
  public static String preserveCase(String prevText, String replacement, @Nullable Language language) {
    return CaseConversionHelper.convertCase(Match.CaseConversion.PRESERVE, replacement, prevText, language);
  }
}
