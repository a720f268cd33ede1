/*
 * Flags misused adjectives in English dependency trees: predicative-only adjectives that modify a
 * noun, attributive-only adjectives that stand without one, and adjectives sitting where a noun is
 * expected. The shared patterns surelyAdj, anAdjectivePattern and adjsMissingNounPosTag feed
 * adjectivePosition and unexpectedAdj. Both combine alternatives with or and attach a message.
 * Replacement words come from maps in UnexpectedVerb and Articles, or from nouns similar to the
 * flagged word.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

class Adjectives {

  static final String UNEXPECTED_ADJ_MSG = "An adjective seems to be used instead of a noun";
  /**
   * A word tagged JJ or VBN is rejected if it could also be a noun, gerund or determiner, so
   * ambiguous words never count as sure adjectives.
   */
  static final NodePattern surelyAdj = N.pos("JJ|VBN").noPotentialPos("NN.*|VBG|DT"); // participles in "the written word"

  /**
   * The a/an determiner must precede the head and is marked "An" and highlighted with its trailing
   * space. Coordinated adjectives, capitalized mid-sentence words and words right before
   * quotations are excluded.
   */
  static final NodePattern anAdjectivePattern = surelyAdj
    .withDependent("det", N.form("an?").markAs("An").beforeHead().and(CommonPatterns.highlightWithTrailingSpace()))
    .noDependents("conj")
    .andNot(CommonPatterns.capitalizedMiddle)
    .andNot(N.directlyBefore(EnglishTreePatterns.quotations));

  /**
   * unexpectedAdj rejects these lemmas twice, once inside anAdjective and again on the combined
   * pattern.
   */
  static final NodePattern adjsMissingNounPosTag = N.lemma(
    "pomodoro|boolean|parenthetical|antivirus|implicit|mock|runnable|disposable|callable|serializable|frontline|composable|ombré");
  static final NodePattern nounsMissingAdjPosTag = N.form("nonprofit");

  /**
   * Each alternative carries its own message, so the reported text depends on which branch
   * matched.
   */
  static NodePattern adjectivePosition() {
    return or(predicativeOnlyAdj(), attributiveOnlyAdj());
  }

  private static NodePattern predicativeOnlyAdj() {
    // The word must be a key of the predicative-only map and come before a noun it modifies as
    // amod, or be "well" as a compound. The head noun must have no amod or compound after the
    // adjective, and no xcomp, acl or advcl dependent placed before that noun.
    return N.form(UnexpectedVerb.predicativeOnlyAdjectives.keySet()).beforeHead().markAs("Adj")
      .andOr(N.withHead("amod", N.pos("NNS?").markAs("HeadNoun")),
             N.form("well").withHead("compound", N.pos("NNS?").markAs("HeadNoun")))
      .withHead(N.noDependents("amod|compound", N.after("Adj")))
      .noDependents("xcomp|acl|advcl", N.before("HeadNoun"))
      .andNot(or(
        N.directlyBefore(CommonPatterns.HYPHEN_NODE), // "open-source"
        N.directlyAfter(CommonPatterns.HYPHEN_NODE.noSpaceAfter()),
        N.form("a.*").withDependent("compound|advmod|obl:npmod"),
        N.form("glad").withHead("amod", N.form("tidings*|rags|news|heart|eyes*|hand|things")), // glad tidings, glad rags
        N.form("well").withHead("amod|compound", or(
          N.lemma("woman|girl(friend)?|dudette|lady|princess|queen|man|boy(friend)?|dude|guy|(lord|prince)(ling)?|king|c[sz]ar|tzar|mind|being"),
          Semantics.abstractHuman)),
        N.form("aware").directlyAfter(CommonPatterns.parenthesis).noSpaceBefore()
      ))
      .and((node, match) -> {
        // A map entry survives only if SemCompatibility does not rate it Unlikely with the marked
        // head noun, so the replacement list can end up empty.
        List<String> replacements = UnexpectedVerb.predicativeOnlyAdjectives.get(node.lowForm()).stream()
          .filter(s -> SemCompatibility.forSubject(node.copyWithForm(s), match.getMarkedNode("HeadNoun")) != SemCompatibility.Unlikely)
          .toList();
        return match.withCorrector(NodeCorrector.replace(node, replacements));
      })
      .message("The adjective '$_' cannot modify a noun");
  }

  private static NodePattern attributiveOnlyAdj() {
    // An adjective with a noun-phrase dependent such as det, nummod or case is excluded unless its
    // lemma is "only".
    return Semantics.attributiveOnlyAdj.and(EnglishTreePatterns.adjInPredicativePosition)
      .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE))
      .andNot(N.withDependent("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case").noLemma("only"))
      .message("The adjective '$_' cannot be used without a noun");
  }

  static NodePattern unexpectedAdj() {
    String ofTheResponsibility = "part|share|understanding|awareness|description|lot|bulk|weight|principle|none|majority|overview|portion|sense|recognition|nature|" +
                                 "acceptance|assumption|question|term|transfer|scope|area|concept|aspect|definition|deal|idea|level|range|division";
    // "responsible" with "of" plus either "the" or a possessor, attached as nmod to a head outside
    // the listed lemmas, is corrected by inserting "person " before it.
    NodePattern ofTheResponsiblePerson = N.lemma("responsible")
      .withDependent("case", N.form("of"))
      .andOr(
        N.withDependent("det", N.form("the")),
        N.withDependent("nmod:poss"))
      .withHead("nmod", N.noLemma(ofTheResponsibility));

    NodePattern replaceAdjWithNouns = custom((adj, match) -> {
      if (ofTheResponsiblePerson.matches(adj)) {
        return match.withCorrector(NodeCorrector.insertBefore(adj, "person "));
      }

      // A missing map entry falls back to at most two similar words tagged NN.
      List<String> suggestions = Articles.adjsToNouns.get(adj.lowForm());
      if (suggestions == null) {
        suggestions = adj.similarWordsOfPos("NN").limit(2).toList();
      }
      NodeCorrector corrector = NodeCorrector.replace(adj, suggestions);

      // For "new", a preceding a/an determiner is replaced with an empty string as part of the
      // same correction, so the article disappears along with the adjective.
      if (adj.lowForm().equals("new")) {
        Node determiner = adj.findSingleDependent("det");
        if (determiner != null && determiner.hasForm("an?")) {
          corrector = corrector.join(NodeCorrector.replace(determiner, ""));
        }
      }

      return match.withCorrector(corrector);
    });

    // Superlatives, -most directional forms and words with untagged compounds may legitimately
    // head a noun phrase, so they are never flagged.
    NodePattern allowAdjAsNominalHead = or(
      CommonPatterns.capitalizedMiddle,
      N.form("(inner|outer|northern|southern|eastern|western)most"), // the southernmost part
      N.withDependent("advmod", N.form("most|more|least|less")), // She is the most beautiful
      N.withDependent("compound", N.noPos()));

    // A preceding space is also required, plus a numeric compound or a pre-head modifier with no
    // compound, and no advmod.
    NodePattern anAdjective = anAdjectivePattern.spaceBefore()
      .andOr(N.withDependent("compound", N.potentialPos("CD")), N.withDependent("amod|nummod", N.beforeHead()).noDependents("compound"))
      .noDependents("advmod")
      .andNot(adjsMissingNounPosTag);

    // The adjective needs a determiner or possessor before it and must be followed directly by
    // "of" in an nmod or obl after it. Looking past conjunctions, its own relation must be
    // nominal, such as subject, object or root.
    NodePattern detAdjectiveOf = surelyAdj.and(CommonPatterns.letterWord).markAs("Adj")
      .withDependent("det|nmod:poss", N.beforeHead().markAs("Det").and(CommonPatterns.highlightWithTrailingSpace()))
      .andNot(allowAdjAsNominalHead)
      .and(CommonPatterns.skipConjUp(N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|root")))
      .withDependent("nmod|obl", N.afterHead().withDependent("case", N.form("of").directlyAfter("Adj").markAs("Of")));

    // Besides a preceding possessor, the adjective needs a copula before it or a next sibling
    // headed by "what" as cop, and it must have no dependents after it.
    NodePattern copNmodPossAdjective = surelyAdj.withDependent("nmod:poss", N.beforeHead().and(CommonPatterns.highlightWithTrailingSpace()))
      .andOr(N.withDependent("cop", N.beforeHead()), N.withNextSibling(N.withHead("cop", N.form("what"))))
      .noForm("own")
      .andNot(Semantics.adjectivesPossiblyDenotingGroups) // China's major is English
      .noDependents(N.afterHead());

    // An adjective at the last token is never reported.
    return or(anAdjective, detAdjectiveOf, copNmodPossAdjective)
      .and(replaceAdjWithNouns).onlyWithSuggestions().includeIntoReport()
      .andNot(adjsMissingNounPosTag)
      .andNot(CommonPatterns.lastToken)
      .message(UNEXPECTED_ADJ_MSG);
  }
}
