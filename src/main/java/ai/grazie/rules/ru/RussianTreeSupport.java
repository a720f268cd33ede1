/*
 * Provides Russian-specific tree building, tagging and word-form generation on top of the shared
 * TreeSupport. Parsed trees pass through RussianTreeDisambiguator before they are returned, and
 * the tagger adds ё-spelled readings for tokens tagged MayMissingYO. Inflection and synthesis
 * post-filter the inherited results: pronoun forms with or without a leading н are chosen by
 * whether a case dependent is present, and listed or archaic-looking forms are removed unless the
 * source form itself looks that way. Quoting uses «» and quote data comes from
 * RussianTreePatterns.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.LTTagger;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tagger;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.spell.lists.WordListWithFrequency;

import cloud.ellaza.sdk.ml.ner.client.model.SentenceWithNERAnnotations;
import cloud.ellaza.sdk.ml.tree.client.model.SentenceWithTree;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NullMarked;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.tools.StringTools;

@NullMarked
public class RussianTreeSupport extends TreeSupport {
  /**
   * Archaic noun endings such as знанья or рукою; used both to test the source form and to filter
   * candidates.
   */
  private static final Pattern oldNounForm = Pattern.compile(".+[нтр]ь[яеюи][хм]?|.+[оё]ю|.+иею");
  /**
   * Lemma shapes that can yield archaic variants, such as lemmas ending in -ние, -а or -ий.
   */
  private static final Pattern newNounForm = Pattern.compile(".+[нтр]ие|.*а|.+(ий|ия[мх]?|.+мья|ией|ию)");
  /**
   * Archaic adjective endings -ою and -ею, as in новою.
   */
  private static final Pattern oldAdjForm = Pattern.compile(".+[ое]ю");
  private static final Pattern oldPronounForm = Pattern.compile(".+оею");

  public RussianTreeSupport(Language language) {
    // Without a word list, the supplier yields null.
    this(language, () -> null);
  }

  public RussianTreeSupport(Language language, Supplier<@Nullable WordListWithFrequency> hunspell) {
    super(language, hunspell);
    // The check runs only when assertions are enabled.
    assert language.getShortCode().equals("ru");
  }

  @Override
  public List<String> getCloudParserOptions() {
    return List.of("ensure_proj", "use_v2_1_tokenizer");
  }

  @Override
  public Tree buildTree(SentenceWithTree conllu, @Nullable SentenceWithNERAnnotations ner, @Nullable Runnable checkCancelled) {
    // Every built tree is disambiguated before it is returned.
    return new RussianTreeDisambiguator(super.buildTree(conllu, ner, checkCancelled)).disambiguateByTree();
  }

  @Override
  public CrazyParseDetector crazyParseDetector() {
    return RussianCrazyParseDetector.INSTANCE;
  }

  @Override
  public String quote(String text) {
    return "«" + text + "»";
  }

  @Override
  public boolean isTrulyLowerCase(Node node) {
    // Only name nouns count as not truly lowercase; every other node is treated as lowercase.
    return !node.hasPos("NN:Name:.*"); //Катя
  }

  @Override
  protected Tagger createTagger() {
    return createTagger(language());
  }

  static LTTagger createTagger(Language language) {
    return new LTTagger(language) {
      @Override
      public List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
        List<Tree.Reading> normal = super.toReadings(token);
        // A token with the MayMissingYO chunk tag is also tagged with its first е replaced by ё,
        // for example все becoming всё, and those readings are appended to the normal ones.
        if (token.getChunkTags().stream().anyMatch(t -> t.getChunkTag().equals("MayMissingYO"))) {
          String form = token.getToken();
          int i = form.indexOf('е');
          if (i >= 0) {
            String withYo = form.substring(0, i) + "ё" + form.substring(i + 1);
            try {
              var tagged = this.language.getTagger().tag(List.of(withYo));
              // Anything other than exactly one tagged token falls back to the normal readings.
              if (tagged.size() != 1) return normal;

              return StreamEx.of(normal).append(super.toReadings(tagged.getFirst())).toList();
            }
            catch (IOException e) {
              // The I/O failure is rethrown unchecked because this override cannot declare checked
              // exceptions.
              throw new RuntimeException(e);
            }
          }
        }
        return normal;
      }
    };
  }

  @Override
  public List<String> inflectNode(Node node, String posRegex, String posReplacement) {
    List<String> result = super.inflectNode(node, posRegex, posReplacement);
    // For lemmas он, оно, она and они the plain and н-prefixed pronoun variants are narrowed by
    // chooseImNim.
    if (node.hasLemma("он[оаи]?")) {
      return chooseImNim(node, result);
    }
    return result;
  }

  private static final Set<String> optionalNPronouns = Set.of("его", "ему", "ее", "её", "ей", "ею", "их", "им", "ими");

  /**
   * With a case dependent (a preposition) plain forms such as его are dropped, keeping него;
   * without one, н-prefixed forms whose remainder is in the set are dropped. Example without a
   * case dependent: [его, него] becomes [его].
   */
  static List<String> chooseImNim(Node node, List<String> pronounSuggestions) {
    if (node.hasDependent("case")) {
      return pronounSuggestions.stream().filter(s -> !optionalNPronouns.contains(s)).toList();
    }
    else {
      return pronounSuggestions.stream().filter(s -> !s.startsWith("н") || !optionalNPronouns.contains(s.substring(1))).toList();
    }
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    List<String> result = super.synthesize(form, lemma, srcPos, targetPos);

    // Plural targets lose the forms listed below.
    if (targetPos.contains("PL")) {
      //молодёжь и молодежь не имеют множественного числа
      result.remove("молодёжи");
      result.remove("молодежи");
      result.remove("голоды"); //голод
    }
    // Targets whose tag contains R lose ей and ней.
    if (targetPos.contains("R")) {
      result.remove("ей"); //она
      result.remove("ней");
    }
    result.remove("самоё"); //само
    result.remove("нидерланд"); //нидерланды
    if (!StringTools.startsWithUppercase(form)) {
      //«любови» только у имени собственного
      result.remove("любови");
    }
    // Short plural adjective targets drop any candidate ending in нны.
    if (targetPos.contains("ADJ:Short:PL")) {
      result.removeIf(s -> s.matches(".*нны"));
    }
    // друзь is removed only when the source form is entirely lowercase.
    if (form.toLowerCase(Locale.ROOT).equals(form)) {
      result.remove("друзь");
    }
    // This applies only when the lemma has a newer shape and the source form is not itself
    // archaic, so a writer using an archaic form keeps archaic candidates. Example: lemma знание
    // with form знание passes both tests, so the candidate знанья is removed.
    if (targetPos.startsWith("NN:") && newNounForm.matcher(lemma).matches() && !oldNounForm.matcher(form).matches()) {
      //не предлагаем устаревшие формы существительных
      result.removeIf(s -> oldNounForm.matcher(s).matches());
    }
    // Participle and positive-adjective targets drop -ою and -ею candidates unless the source form
    // ends that way too.
    if ((targetPos.startsWith("PT:") || targetPos.startsWith("ADJ:Posit")) && !oldAdjForm.matcher(form).matches()) {
      result.removeIf(s -> oldAdjForm.matcher(s).matches());
    }
    if (targetPos.startsWith("ADJ:MPR:") && !oldPronounForm.matcher(form).matches()) {
      result.removeIf(s -> oldPronounForm.matcher(s).matches());
    }
    return result;
  }

  @Override
  public Quotes getAllQuotes() {
    return RussianTreePatterns.quotes;
  }
}
