/*
 * Builds the Ukrainian spelling rules, each pairing an id, title, description and NodePattern with
 * an example of an error and its correction. The patterns are passed as suppliers, so the private
 * helpers run only when a supplier is invoked. The helpers cover three areas: similar words
 * confused in one grammatical context, Latin and Cyrillic look-alike letters, and letters typed as
 * a base plus a combining mark. The first two rules also call enableInFlatTrees, and
 * WordSeparation adds its own rule at the end of the list.
 */
package ai.grazie.rules.uk;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static ai.grazie.rules.common.ProperNames.fixFritzProducts;
import static ai.grazie.rules.common.ProperNames.linkedIn;
import static ai.grazie.rules.common.ProperNames.openAI;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

class SpellingRules {

  /**
   * Message for the first alternative in latinLetters, where Latin look-alikes inside a word are
   * swapped for the Cyrillic letters.
   */
  private static final String LATIN_MSG = "Змінити літеру на українську?";
  private static final String DIACRITIC_MSG = "Змінити літеру з діакритикою на звичайну літеру?";

  /**
   * List.of gives a fixed, unmodifiable order, and UkrainianToolkit appends this list right after
   * the priority punctuation rules; the similar-word rule also drops any word that
   * CommonPatterns.quotedWord matches.
   */
  static List<Rule> rules() {
    return List.of(
      new PatternRule("Spelling.MISPLACED_SPACE", "Пробіл у неправильному місці",
        "Пробіл між словами не потрібен або знаходиться в неправильному місці.",
        null,
        () -> CommonPatterns.misplacedSpace("Ви мали на увазі «%s»?"),
        new Example("Пробіл <b>бу впоставлений</b> невірно", "Пробіл <b>був поставлений</b> невірно")
      ).enableInFlatTrees(),

      new PatternRule("Spelling.MULTI_WORD", "Правопис декількох слів",
        "Використання великих літер та друкарські помилки в різних висловлюваннях, що складаються з декількох слів.",
        null,
        () -> or(
          CommonPatterns.googleProducts("Ви мали на увазі «%s»?"),
          fixFritzProducts.message("Продукти «Fritz!» пишуться зі знаком оклику"),
          openAI.message("Ви мали на увазі компанію «OpenAI»?"),
          linkedIn.message("Ви мали на увазі «LinkedIn»?"),
          new MultiWordSpelling(KnownPhrases.forLanguage(Language.UKRAINIAN))
            .allowTypoFixes(NodePattern.N.form("матер.*"))
            .pattern("Ви мали на увазі «%s»?",
              "Стандартне написання – «%s»")
            .noForm("г\\.").andNot(NodePattern.N.inFormSequence(0, 1, new String[]{"Amazon", "and"}))
        ),
        new Example("Я з <b>Іванофранківська</b>.", "Я з <b>Івано-Франківська</b>.")
      ).enableInFlatTrees(),

      new PatternRule("Spelling.SIMILAR_WORD_CONFUSION", "Помилкове вживання схожих слів",
        "Імовірно вжито схоже слово, яке не підходить у цьому контексті.",
        null,
        () -> similarWordConfusion().andNot(CommonPatterns.quotedWord),
        new Example("Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житі</b> відіграють канцелярські прилади.",
          "Безсумнівно, кожний з нас розуміє ту величезну роль, яку в нашому <b>житті</b> відіграють канцелярські прилади.")
      ),

      new PatternRule("Spelling.NON_UKRAINIAN_LETTERS", "Латинські літери замість українських та навпаки",
        "Латинські літери замість відповідних українських та англійські слова, написані українськими літерами.",
        null,
        () -> or(latinLetters(), diacriticLetters()),
        new Example("системи керування на хімічних <b>i </b>нафтопереробних виробництвах.",
          "системи керування на хімічних <b>\u0456 </b>нафтопереробних виробництвах."),
        new Example("календар <b>под\u0456\u0438\u0306</b>", "календар <b>под\u0456\u0439</b>")
      ),

      WordSeparation.rule()
    );
  }

  /**
   * Each wrong form is fixed only in a context that its own check allows. For example, "тон"
   * becomes "тонн" only directly after a token whose POS starts with "num", and "від" becomes
   * "він" only when the word's head relation is nsubj.
   */
  private static NodePattern similarWordConfusion() {
    return or(
      similarWordReplacement("житі", "житті")
        .withDependent("det").withDependent("case", N.form("[\u0443\u0432]")),
      similarWordReplacement("від", "він").withHeadRelation("nsubj"),
      similarWordReplacement("зо", "що").withHeadRelation("mark"),
      similarWordReplacement("тон", "тонн").directlyAfter(N.pos("num.*")),
      similarWordReplacement("підчас", "під час").withHeadRelation("case")
    );
  }

  /**
   * Matches the bare word and replaces the whole node form, so ("зо", "що") gives the message "Ви
   * мали на увазі «що»?" and the text "що"; callers narrow it by context.
   */
  private static NodePattern similarWordReplacement(String word, String replacement) {
    return N.form(word).message("Ви мали на увазі «" + replacement + "»?")
      .correct(NodeCorrector.replace(replacement));
  }

  /**
   * Three alternatives: Latin look-alikes inside Cyrillic words, abbreviations typed in Cyrillic
   * that go back to Latin, and a lone case-marker "e" that becomes the third alternative's letter.
   */
  private static NodePattern latinLetters() {
    // Tokens next to comparison or arithmetic signs or parentheses are left alone, so formula
    // variables are not flagged.
    NodePattern allowLatinMath = N.form("[<>=+)(]");
    // These two strings are aligned by index: replaceChars maps the character at index i of the
    // first to index i of the second. They must keep the same length and order because they are
    // also used the other way round.
    String latinLetters = "ABCEHIKMOPTXaceiopxy";
    String ukrainianLetters = "\u0410\u0412\u0421\u0415\u041d\u0406\u041a\u041c\u041e\u0420\u0422\u0425\u0430\u0441\u0435\u0456\u043e\u0440\u0445\u0443";
    // Case-sensitive abbreviations that the second alternative turns back into Latin, unless a
    // hyphen with no spaces and a number follow them.
    NodePattern latinAbbrevsUK = N.formCaseSensitive("([\u0412\u0421]2[\u0412\u0421]|\u0412\u0412\u0421|\u0440\u041d|\u0410\u0406|\u0406\u0420\u041e?|\u041c\u0410\u0421|\u0406\u0412\u041c|\u041c\u0406\u0422)");
    // Left out of the first alternative so that only the third one fixes it, with its own message.
    NodePattern eInsteadOfU = N.form("e").withHeadRelation("case");
    // A form with a Latin look-alike and no POS qualifies if the tagger finds a POS once its
    // letters are converted, or if it is p, pp, c or o before a dot. The exclusions then keep
    // foreign names, Latin acronyms and capitalised words, quoted or hyphen-joined words,
    // formulas, "i" or "y" between Latin words, "Me," and pH.
    return or(
      N.form(".*[" + latinLetters + "].*").noPos().andOr(
        custom(node -> node.tree().treeSupport()
          .tagToken(StringUtils.replaceChars(node.form(), latinLetters, ukrainianLetters)).hasPos(".*")),
        N.form("pp?|c|o").directlyBefore(CommonPatterns.dot)
      ).noHeadRelation("flat:foreign")
        .andNot(CommonPatterns.latin.andOr(CommonPatterns.upperCase, CommonPatterns.capitalizedMiddle).noHeadRelation("discourse"))
        .andNot(N.directlyAfter(UkrainianTreePatterns.anyQuotation))
        .andNot(N.directlyBefore(UkrainianTreePatterns.anyQuotation))
        .andNot(N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceBefore()))
        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter()))
        .andNot(or(
          N.directlyBefore(allowLatinMath),
          N.directlyAfter(allowLatinMath)
        ))
        .andNot(N.noFormCaseSensitive("[iy]").directlyBefore(CommonPatterns.latin).andOr(
          N.directlyAfter(or(CommonPatterns.latin, N.form("&"), PUNCT)),
          CommonPatterns.firstWord
        ))
        .andNot(eInsteadOfU)
        .andNot(N.form("Me").directlyBefore(CommonPatterns.comma))
        .andNot(N.form("[aei]").directlyBefore(CommonPatterns.dot))
        .noForm("pH")
        .and((node, match) -> {
          // Every look-alike in the form is converted, not just the first one.
          match = match.withCorrector(NodeCorrector.replace(node,
            StringUtils.replaceChars(node.form(), latinLetters, ukrainianLetters)));
          // For one-letter tokens the highlight is widened by one character, as the highlighted "i
          // " in the rule's example shows.
          if (node.form().length() == 1) {
            return CommonPatterns.highlightPlusOneChar.match(node, match);
          }
          return match;
        })
        .message(LATIN_MSG),
      latinAbbrevsUK.andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen.directlyBefore(N.form("\\d.*"))))
        .and((node, match) -> match.withCorrector(
          NodeCorrector.replace(node, StringUtils.replaceChars(node.form(), ukrainianLetters, latinLetters))))
        .andOptionally(N.formCaseSensitive("\u0412\u0412\u0421").noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_NODE)
          .correct(NodeCorrector.replace("Бі-Бі-Сі")))
        .message("Змінити літери на латиницю?"),
      eInsteadOfU.correct(NodeCorrector.replace("\u0443")).and(CommonPatterns.highlightPlusOneChar)
        .message("Ви мали на увазі «\u0443»?")
    );
  }

  /**
   * Each decomposed pair is replaced by its single precomposed letter; regexReplace changes only
   * that pair, and the rest of the word stays as it was.
   */
  private static NodePattern diacriticLetters() {
    return or(
      N.form(".*(\u0438\u0306|\u0439\u0306).*").correct(NodeCorrector.regexReplace("(\u0438\u0306|\u0439\u0306)", "\u0439")),
      N.form(".*\u0456\u0308.*").correct(NodeCorrector.regexReplace("\u0456\u0308", "\u0457"))
    ).message(DIACRITIC_MSG);
  }
}
