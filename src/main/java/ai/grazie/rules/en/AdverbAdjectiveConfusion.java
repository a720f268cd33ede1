/*
 * Builds an English grammar rule that flags two confusions between adverbs and adjectives. In one,
 * an -ly adverb, "often", "mostly" or "well" stands where an adjective is expected; in the other,
 * an adjective stands where an adverb is expected. pattern() joins the two builders with shared
 * exclusions and one message. Both builders draw on the static patterns declared between them. The
 * corrections come from suffix rules (adjToAdv, advToAdj), and each candidate is kept only if the
 * tagger gives it the wanted tag. Each builder excludes matches of the other through a custom
 * lambda, so building one never builds the other; the other is rebuilt only while matching.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;

/**
 * Package-private holder of static patterns and builders; it has no instance state.
 */
class AdverbAdjectiveConfusion {
  static NodePattern pattern() {
    // Both directions share the exclusions below, so capitalized words inside a sentence, quoted
    // words and the final token are never flagged by either branch.
    return NodePattern.or(wrongAdjective(), wrongAdverb())
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(CommonPatterns.quotedWord)
      .andNot(CommonPatterns.lastToken)
      .message("An adverb possibly confused with an adjective");
  }

  /**
   * A word tagged RB or UH that the tagger could not also read as an adjective or verb, is not a
   * negation, and is not attached in a noun-like role (subject, object, obl, nmod, compound). It
   * is the adverb base for clauseAdjAdverb, and in wrongAdjective it is the head required by the
   * "conj on adverb" branch.
   */
  private static final NodePattern surelyAdverb = N.pos("RB|UH").andNot(N.potentialPos("JJ.*|VB.*"))
    .andNot(EnglishTreePatterns.negation).noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");
  /**
   * Adverb candidates for an adjective replacement: only -ly forms, minus "only" and "likely".
   * Excluded are a phrase-initial adverb attached as advmod to a word that itself precedes its
   * head as a subject, and "nearly", "barely" or "hardly" modifying a noun. Because of the ".*ly"
   * form check, advToAdj always receives an -ly word on this path.
   */
  static final NodePattern clauseAdjAdverb =
    surelyAdverb.form(".*ly")
      .noForm("only|likely")
      .andNot(CommonPatterns.firstChildPhrase.beforeHead()
        .withHead("advmod", N.beforeHead()
          .withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")))
      .andNot(N.form("nearly|barely|hardly").withHead("advmod", N.pos("NN.*")));
  /**
   * True when the word is not tagged NN, or when it matches the shared unlikely-to-be-noun
   * pattern.
   */
  private static final NodePattern probablyNonNoun = or(N.noPos("NN"), EnglishTreePatterns.unlikelyToBeNoun);
  /**
   * Holds for a word directly before a possible adjective that is probably not a noun and not
   * tagged as a verb, and not right after "not". wrongAdjective uses it as an optional extra
   * correction that inserts " and" after the flagged adjective, so that the two adjectives become
   * coordinated.
   */
  final static NodePattern suggestAdjAnd = N.directlyBefore(probablyNonNoun.potentialPos("JJ").noPos("VB.*"))
    .directlyAfter(not(N.lemma("not")));

    /**
     * Could be an adjective, can never be a preposition, adverb or gerund, and has no determiner,
     * possessive or clausal-subject dependents. It is the starting point of wrongAdjective and
     * also serves as the conjunct check in wrongAdverb.
     */
    private static final NodePattern surelyAdj = N.potentialPos("JJ").noPotentialPos("IN|RB.*|VBG").noDependents("det|nmod:poss|csubj");

  /**
   * Linking-type verbs whose complement is expected to be an adjective. An adverb attached to one
   * of them is suspect in wrongAdverb, and "well" under one is replaced with "good".
   */
  static final NodePattern adjRequiringVerbs = N.lemma("remain|seem|become|smell|sound|taste|stay|prove|feel|look");
  /**
   * Verbs that may take an adjective after them. "go" counts only without an obl dependent and
   * without a particle or advmod tagged IN. Only wrongAdjective uses this, to avoid flagging such
   * complements.
   */
  static final NodePattern adjAllowingVerbs = or(
    N.lemma("make|come|grow|start|finish|test|get|label"),
    N.lemma("go").noDependents("obl").noDependents("compound:prt|advmod", N.pos("IN")));
  /**
   * Any nominal argument or modifier relation except obl:tmod. It is shared by the noun-head check
   * in wrongAdverb, by allNoun, and by the exclusion at the end of nonAdvContext.
   */
  private static final NodePattern nounPosition = N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                                .noHeadRelation("obl:tmod");
  /**
   * "all" in a noun position; an adjective attached to it as amod or advmod is flagged by
   * wrongAdjective.
   */
  private static final NodePattern allNoun = N.form("all").and(nounPosition);

  /**
   * Returns the adverb-where-adjective-expected pattern; the four alternatives at its end each
   * carry their own correction.
   */
  private static NodePattern wrongAdverb() {
    // Tags an adverb could legitimately modify. The amod-before-noun branch rejects a match when
    // such a word or a quotation lies between the marked adverb and its noun head.
    NodePattern advModifiable = N.pos("VB.*|NN.*|JJ.*");

    // Legitimate adverbs next to linking verbs. These are "remain indefinitely"; "feel strongly"
    // or "feel badly" when the verb, possibly via advmod, has a clausal complement; an advmod of
    // feel/stay/look that has an obl dependent or where the marked adjective is "well"; and
    // "looking" with a human-like subject.
    NodePattern allowAdverbWithLinkingVerb = or(
      N.form("indefinitely").withHead(N.lemma("remain")),
      N.form("strongly|badly").withHead(N.form("feel")).and(CommonPatterns.possiblySkipUp("advmod", N.withDependent("ccomp|advcl"))),
      N.withHead("advmod",
                 or(
                   N.lemma("feel|stay|look")
                     .andOr(N.withDependent("obl|obl:npmod"), markedNodeMatches("Adjective", N.form("well"))),
                   N.form("looking").withDependent(
                     "nsubj(:pass|:outer)?|csubj(:pass)?", Semantics.Animacy.humanLike.pattern))));

    // Applied to the adverb itself, this matches when the parser made the adverb the predicate of
    // a copula. Comparisons ("than" or "not" right after), "@" forms, elided clauses marked by
    // than/as/whether or a wh-adverb, it-clefts with a "that" clause, and quote punctuation are
    // excluded, because in those the adverb reading can be correct.
    NodePattern copulaClause = N.withDependent("cop", not(N.directlyAfter(PunctuationRules.incompleteOptionalPluralParen)))
      .noDependents("conj", N.pos("JJ.*").withDependent("advmod"))
      .noDependents("advmod", N.form("so|only"))
      .noDependents("nmod:poss")
      .andNot(
        N.directlyBefore(or(N.inFormSequence(0, "than", "not"),
                            N.form("@.+"))))
      .andNot(N.withHeadRelation("advcl|acl(:relcl)?|ccomp")
                .withDependent("mark", or(N.form("than|as|whether"), N.pos("WRB")))
                .trace("elided copula head with adverb"))
      .andNot(N.withDependent("nsubj|expl", N.form("it"))
                .and(CommonPatterns.possiblySkipDown("conj", N.withDependent("advcl:relcl|acl(:relcl)?", N.withDependent("mark", N.form("that")))))
                .trace("it-cleft focus"))
      .andNot(CommonPatterns.possiblySkipDown("dep", N.withDependent("punct", EnglishTreePatterns.aposOrQuote)));

    // Marks the candidate as "Adverb" so later branches can compare positions against it, then
    // lists the parses where an adjective belongs; each trace names its case. The trailing
    // exclusions then drop adverbs fronted with a comma, a first word before a comma, words before
    // no/without/than or a number, words next to hyphens or after a comma, "look more", and
    // advmods that precede a case or mark dependent.
    NodePattern nonAdvContext = N.markAs("Adverb").andOr(
      copulaClause.trace("copulaClause"),
      N.withHead("conj", copulaClause.markAs("HeadCopula"))
        .withDependent("cc", not(N.inFormSequence(1, ",", "but")))
        .trace("copulaClause conj"),

      N.withHead("conj",
                 surelyAdj.withHeadRelation("amod")
                          .andNot(custom(n -> wrongAdjective().matches(n)))
                          .noDependents("obl", N.after("Adverb")))
        .andNot(N.form("preferably").directlyBefore(N.withHeadRelation("case"))),
      N.inFormSequence(2, "the", "more|less", "probably"),
      N.form("normally").withHead("advmod", N.pos("NN.*").andNot(N.pos("JJ.*|RB.*"))
                                .withDependent("cop", N.before("Adverb"))
                                .withDependent("case", N.after("Adverb")))
        .directlyAfter(N.withHeadRelation("advmod").noForm("very|also")),
      possiblyConj(or(
        N.beforeHead()
          .withHead("amod", N.pos("NN.*")
                            .noMatchUntil("Adverb", or(advModifiable, EnglishTreePatterns.quotations))
                            .noHeadRelation("obl:npmod")
                            .andNot(N.withDependent("conj", N.withDependent("cc", N.form("/")))))
          .andNot(CommonPatterns.firstChildPhrase.withHead(N.withHeadRelation("nsubj.*").beforeHead()))
          .trace("adverb as amod before head"),
        N.withHead(N.markAs("Head")).and(N.withPhraseStart(N.directlyAfter("Head")))
                  .withHead("advmod|xcomp", adjRequiringVerbs
                    .noDependents("xcomp|obj", N.after("Adverb"))
                    .noDependents("mark|advmod", N.form("how"))
                    .andNot(N.withHead("advcl:relcl", N.form("how"))))
                  .andNot(allowAdverbWithLinkingVerb)
                  .andNot(N.withNextSibling(N.anyMatchUntil("Adverb", NodePattern.PUNCT)))
                  .noForm("well")
                  .trace("adverb with adj requiring head"),
        N.withHead("advmod", N.pos("VB")
                               .withDependent("mark", N.form("to").after("Adverb"))
                               .withDependent("nsubj", N.before("Adverb")).noHeadRelation("ccomp|root"))
                  .trace("advmod with base verb head"),

        N.withHead("advmod", N.lemma("be").before("Adverb").markAs("Verb")
                  .noDependents("xcomp|advcl")
                  .noDependents("advmod|expl", N.after("Adverb"))
                  .noDependents("ccomp", or(N.withDependent(".*", Questions.whPhrase), N.withDependent( "mark", N.form("to"))))
                  .noDependents("mark", N.form("than|as|like"))
                  .noDependents("nsubj", N.after("Verb"))
                  .andNot(N.withHead("a(dv)?cl:relcl", or(Questions.whWord, N.form("ones?"))))
        ).andNot(CommonPatterns.beforeSkipping(CommonPatterns.comma, N.form("that")))
         .trace("advmod with be as head"),

        N.withHead("advmod|amod", N.pos("NN.*").noPos("PRP").withDependent("cop", N.before("Adverb")))
          .withDependent("conj", surelyAdj)
          .trace("adverb and adj on copula"),

        N.withHead("advmod", N.pos("NN.*").noPos("PRP|W.*").noPotentialPos("VBN|JJ.*")
                          .andNot(EnglishTreePatterns.someAnyEveryNoX)
                          .andOr(nounPosition.directlyAfter("Adverb").andNot(allNoun).noHeadRelation("compound")
                                   .noDependents("case", N.directlyBefore(N.form("essentially|basically").alreadyMarkedAs("Adverb"))
                                     .trace("with [what are] essentially placeholders"))
                                   .andNot(N.label(".*"))
                                   .andNot(N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion").directlyBefore(N.form("of"))),
                                 N.after("Adverb").withDependent("det", N.before("Adverb")).andNot(CommonPatterns.severalDependents("det"))).noForm("small"))
          .andNot(N.form("mostly|primarily|mainly|largely|principally").withHead("advmod", N.noDependents("det|case|nmod:poss")).trace("clausal mostly-like"))
          .trace("advmod modifying a noun")
      )))
        .andNot(N.withHead("conj",
          N.beforeHead().withHeadRelation("amod").withNextSibling(N.withHeadRelation("amod").potentialPos("VBN"))).trace("misattached adverb (Recent/Recently Edited Files)"))
        .andNot(Commas.adverbsToFrontWithComma)
        .andNot(CommonPatterns.firstWord.directlyBefore(CommonPatterns.comma))
        .andNot(N.directlyBefore(N.form("no|without|than")))
        .andNot(N.directlyAfter(CommonPatterns.HYPHEN_NODE))
        .andNot(N.directlyBefore(CommonPatterns.noSpaceHyphen))
        .andNot(N.directlyAfter(CommonPatterns.comma))
        .andNot(N.directlyBefore(N.pos("CD")))
        .andNot(N.directlyBefore(EnglishTreePatterns.kinda.directlyBefore(N.form("of"))))
        .andNot(N.withHead("advmod", N.lemma("look")).withDependent("advmod", N.form("more")))
        .andNot(N.withHead("advmod", nounPosition).directlyBefore(N.withHeadRelation("case")))
        .andNot(N.withHead("advmod", N.withHeadRelation("advcl")).directlyBefore(N.withHeadRelation("mark")));

    // For example, the -ly branch offers "quick" for "quickly" when the parse puts "quickly" in an
    // adjective slot and the tagger knows "quick" as JJ. "often" becomes "frequent", "mostly" on a
    // passive participle with a copula becomes "most", and "well" after a linking verb that still
    // has a dependent after "well" becomes "good". fixClauseAdvToAdj is declared further down, but
    // it is read only when this method runs, after class initialization.
    return or(
      clauseAdjAdverb.and(nonAdvContext).and(fixClauseAdvToAdj),
      N.form("often").and(nonAdvContext).noDependents("advcl|csubj", EnglishTreePatterns.withThatMark)
        .andNot(N.withHeadRelation("acl:relcl|ccomp").withDependent("nsubj", N.form("which")))
        .correct(replace("frequent")),
      N.form("mostly").andNot(N.directlyBefore(N.withHeadRelation("mark")).trace("mostly because"))
        .withHead("advmod", N.pos("VBN").withDependent("cop").noDependents("obl"))
        .correct(replace("most")),
      N.form("well").and(nonAdvContext)
        .withHead(adjRequiringVerbs.withDependent(".*", N.after("Adverb")).noDependents("conj"))
        .correct(replace("good"))
    );
  }

  /**
   * A word carrying a copula but tagged as none of noun, adjective, adverb, pronoun, wh-word, VBN
   * or VBG. definitelyVerbalClause refuses such heads.
   */
  private static final NodePattern nonCopulaHead = N.withDependent("cop").anyPos()
    .noPos("NN.*|JJ.*|RB.*|PRP.*|W.*|VB[NG]");

  /**
   * Returns the adjective-where-adverb-expected pattern; every match gets an adverb, "second",
   * "for free", " and" or noun-form suggestion from the tail of the chain.
   */
  private static NodePattern wrongAdjective() {
    // A verbal clause head with no determiner and no noun tag. The root "select", heads with
    // compound, nummod or nmod dependents, subjectless participial acl/appos ("wide eyed"), words
    // before a parenthesis, the vbAposS case and noun-position words are all removed, so an
    // adjective attached to it as advmod or amod really modifies a verb.
    NodePattern definitelyVerbalClause = EnglishTreePatterns.verbalClause.and(Articles.noDeterminerDependent).noPos("NN.*")
      .andNot(ROOT.form("select"))
      .noDependents("compound|nummod|nmod.*")
      .andNot(possiblyConj(N.withHeadRelation("acl|appos")).potentialPos("VBN").and(EnglishTreePatterns.withoutSubject).trace("wide eyed"))
      .andNot(CommonPatterns.beforeParenth)
      .andNot(nonCopulaHead)
      .andNot(EnglishTreePatterns.vbAposS)
      .noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound");

    // "fresh" and "new" are flagged only right before a VBN: the early exclusion rejects them
    // elsewhere, and the last context branch flags them before creation-type participles.
    NodePattern advRequiresParticipleHead = N.form("fresh|new");
    // "human" is skipped unless its head is tagged JJ, JJR or JJS.
    NodePattern advRequiresAdjectiveHead = N.form("human");

    // Matches a word that has dependents and whose next sibling is a comma before its head. The
    // advmod-on-verbal-clause branch rejects this shape, both on the word itself and on an advmod
    // next sibling.
    NodePattern midparsedAdvcl = N.withDependent(".*").withNextSibling(CommonPatterns.comma.beforeHead());

    // An adjective directly before its head, attached as advmod to a VBN that has "be" as copula
    // or passive auxiliary; for these the noun form of the adjective is offered.
    NodePattern possiblyPostfixAcl = N.directlyBeforeHead()
      .withHead("advmod", N.pos("VBN").withDependent("cop|aux:pass", N.lemma("be")));

    // The chain first narrows surelyAdj with form lists, fixed word pairs and hyphenated or -th
    // forms, then requires one of the adverb-expected contexts inside possiblyConj, so conjuncts
    // of such an adjective match too. It then drops heads joined by conj that are not sure
    // adverbs, words after "how" or before "enough", and heads followed by a colon or semicolon.
    return surelyAdj.markAs("Adjective")
                    .noForm("else|very|first|second|third|prior|front|big|several|old|contrary|flat" +
                            "|dead|long|deep|on|even|great|low|able").noForm(".*-.*|.*th")
                    .andNot(N.inFormSequence(0, "active", "low|high").trace("electrical active-low/high state"))
                    .noLabel(".*")
                    .andNot(advRequiresParticipleHead.andNot(N.directlyBefore(N.pos("VBN"))))
                    .andNot(advRequiresAdjectiveHead.withHead(N.noPos("JJ[RS]?")))
                    .andNot(N.directlyBefore(or(N.form("-|born|of"), EnglishTreePatterns.quotations)))
                    .andNot(N.directlyAfter(N.form("oh")))
                    .andNot(N.inFormSequence(0, "safe", "delete"))
                    .andNot(N.inFormSequence(0, "dynamic", "tables?"))
                    .andNot(N.inFormSequence(1, "in", "general"))
                    .andNot(N.inFormSequence(0, "sound", "asleep"))
                    .andNot(N.inFormSequence(0, "lazy", "loaded"))
                    .andNot(N.directlyAfter(N.form("-|once")))
                    .andNot(N.form("reverse|double").withHead("advmod", N.potentialPos("VBN?")))
                    .andNot(N.withNextSibling(EnglishTreePatterns.compound.withDependent("det|compound", N.pos("DT"))))
                    .andNot(N.withHead(N.inFormSequence(0, "braces?", "syntax")))
                    .andNot(N.directlyBefore(CommonPatterns.comma).beforeHead().withHead(N.pos("VB[GN]")))
                    .noDependents("advcl")
                    .andNot(N.form("high").withHeadRelation("advmod").afterHead())
                    .andNot(N.form("absent").withDependent("obl"))
                    .and(possiblyConj(or(
                         N.beforeHead()
                          .withHead("advmod", probablyNonNoun.markAs("Advmod")
                            .andOr(N.withDependent("cop").noDependents("aux", N.lemma("be")),
                                   N.pos("JJ").withHeadRelation("xcomp")))
                          .trace("advmod before head"),
                         N.withHead("advmod",
                                    or(definitelyVerbalClause,
                                       N.pos("VBG").withHead("xcomp", definitelyVerbalClause)).noDependents("cop"))
                           .andOr(N.beforeHead()
                                    .withHead(not(ROOT.pos("VB").and(CommonPatterns.capitalized)
                                                    .withDependent("obj", CommonPatterns.capitalized.andOr(N.directlyAfterHead(),
                                                                                                           N.withOnlyDependents(
                                                                                                             or(CommonPatterns.capitalized.beforeHead(),
                                                                                                                N.afterHead()
                                                                                                             ))))
                                                    .trace("convenient Evaluate Expression"))
                                          .andOptionally(ROOT.andNot(EnglishTreePatterns.withToMark).noDependents("obj|aux|nsubj")
                                                           .and((n, m) -> {
                                                             // suggest nouns for a sentence-initial verb
                                                             List<String> replacements = UnexpectedVerb.verbsToNouns.get(n.form());
                                                             // Runs only on a root verb without a "to" mark and
                                                             // without obj, aux or nsubj. If the verb form has no
                                                             // entry in the noun table, the match is returned
                                                             // unchanged, so only the extra noun suggestion is
                                                             // lost.
                                                             return replacements == null ? m : m.withCorrector(replace(n, replacements));
                                                           })
                                                           .trace("initial migrate")
                                          )
                                          .andNot(N.lemma("engineer|tune").directlyAfter(N.form("prompt"))))
                                    .andNot(midparsedAdvcl)
                                    .andNot(N.withNextSibling(midparsedAdvcl.withHeadRelation("advmod"))),
                                  N.afterHead().directlyAfter(N.withHeadRelation("advmod"))
                                    .noPos("VBN")
                                    .withHead(not(adjRequiringVerbs).andNot(adjAllowingVerbs).andNot(N.lemma("go").noDependents(N.afterHead().before("Adjective"))))
                                    .andNot(N.directlyAfter(N.form("more")).withDependent("conj", N.pos("JJ"))))
                           .andNot(N.withDependent("punct", N.beforeHead())
                                     .and(N.withHead("advmod", N.withDependent("obj").afterHead()))
                                     .trace("possibly misattached advmod"))
                           .trace("advmod on definitelyVerbalClause"),
                         N.withHead("xcomp", N.pos("VBG").withOnlyDependents(N.alreadyMarkedAs("Adjective"))
                           .withHead("xcomp", definitelyVerbalClause).directlyAfterHead().andNot(or(adjRequiringVerbs, adjAllowingVerbs)))
                           .noDependents(N.afterHead())
                           .trace("double xcomp on definitelyVerbalClause"),
                         N.beforeHead().withHead("amod", or(definitelyVerbalClause, allNoun)
                                                         .andNot(CommonPatterns.capitalizedMiddle)
                                                         .andNot(N.withHead("conj|parataxis|list", N.pos("NN.*|VBG")))
                                                         .andNot(ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?"))
                                                         .noDependents("list"))
                           .trace("amod before verbal head"),
                         N.afterHead().withHeadRelation("xcomp|advmod").noDependents()
                           .withHead(or(
                             N.lemma("learn"),
                             N.lemma("work").andNot(N.withDependent("obj", N.afterHead()).trace("worked it loose")),
                             N.lemma("end").noDependents("compound:prt"),
                             N.lemma("play").withDependent("obj", N.noForm("it")),
                             N.lemma("spend").withDependent("advcl", N.directlyAfter("Adjective")),
                             N.noLemma("go").directlyAfterHead().directlyBefore("Adjective").pos("VBG").withHeadRelation("acl")
                               .andNot(adjAllowingVerbs).andNot(adjRequiringVerbs).andNot(markedNodeMatches("Adjective", N.pos("VBN"))))
                                    )
                           .trace("lone xcomp|advmod after head"),
                         N.afterHead().withHead("amod", N.withHeadRelation("nsubj.*").beforeHead().markAs("Subj")
                           .andNot(EnglishTreePatterns.someAnyEveryNoX)).noDependents()
                           .andOr(markedNodeMatches("Subj", N.pos("PRP")), N.form("real"))
                           .trace("post-head subject amod"),
                         N.withHead("advmod", allNoun)
                            .trace("all advmod"),
                         N.noPos("NN.*").andNot(EnglishTreePatterns.clause).directlyAfter(N.noPos("RB.*"))
                            .withHead("conj", surelyAdverb.andNot(EnglishTreePatterns.clause)
                                                           .andNot(custom(n -> wrongAdverb().matches(n))))
                            .trace("conj on adverb"),
                         N.directlyBefore(N.form("every")).andOr(
                           N.withHeadRelation("amod"),
                           N.withHead("nmod", EnglishTreePatterns.nmodWithoutCase)
                         ).trace("amod/nmod before every"),
                         N.noPotentialPos("V.*")
                          .withDependent("xcomp", N.directlyAfter("Adjective").pos("VBP?").noPos("JJ.*")
                                                   .andNot(CommonPatterns.capitalizedMiddle)
                                                   .andNot(WordSeparation.doItYourself))
                          .trace("non-verb with base verb xcomp"),
                         N.directlyBeforeHead()
                          .withHead("dep", N.withHeadRelation("xcomp").pos("VBP?").noPos("JJ.*"))
                          .trace("dep before base verb xcomp"),
                         EnglishTreePatterns.possibleDoubleXComp,
                         N.withDependent("cop").withDependent(
                           "advmod",
                           N.directlyAfterHead().potentialPos("JJ")
                            .andOr(N.noPos("RB.*").noDependents("advmod")
                                     .andNot(N.inFormSequence(0, "free", "of", "charge"))
                                     .andNot(N.inFormSequence(0, "relative", "to")),
                                   N.form("down|up").andNot(N.inFormSequence(0, "up", "until"))))
                          .trace("with cop and directly before adverb"),
                         N.form("real").directlyBefore(N.form("nice|good|bad").withHeadRelation("amod"))
                          .trace("real before nice|good|bad"),
                         N.form("common|initial|frequent")
                          .directlyBefore(N.directlyBeforeHead()
                                            .withHead("amod", not(N.form("testing"))).potentialPos("VBN").noForm("uncovered|mixed"))
                          .trace("common|initial|frequent before adverb"),
                         advRequiresParticipleHead.withHeadRelation("advmod|amod").beforeHead()
                                                  .directlyBefore(or(
                                                    N.lemma("elect|select|appoint|create|form|establish|build|develop|renovate|construct|design|publish|release|launch"),
                                                    N.form("trained|married|washed"))
                                                    .andOr(N.withHeadRelation("amod"), CommonPatterns.skipConjUp(N.pos("JJ"))).noDependents(N.afterHead()))
                                                  .trace("advRequiresParticipleHead")
                      )))
                    .andNot(N.withHead("conj", not(surelyAdverb)))
                    .andNot(N.directlyAfter(N.form("how")))
                    .andNot(N.form("dry").withHead("advmod", N.lemma("clean")))
                    .andNot(N.inFormSequence(0, "open", "sourced"))
                    .andNot(N.directlyBefore(N.form("enough")))
                    .andNot(N.withHead(N.anyMatchUntil("Adjective", N.form("[:;]"))))
                    .andNot(N.noSpaceBefore().directlyAfter(CommonPatterns.openingParen))
                    .andOr(
                      N.form("secondary").directlyBefore(CommonPatterns.comma).correct(replace("second")),
                      N.andOptionally(N.form("free").correct(replace("for free"))).and((n, m) -> {
                        // "secondary" before a comma gets "second"; otherwise "free" may also get
                        // "for free". The adverb is built by suffix rules, e.g. "easy" gives
                        // "easily".
                        String adv = adjToAdv(n.form());
                        // This returns null instead of the match when the tagger does not give the
                        // built form an RB tag, unlike the other lambdas here, which return m
                        // unchanged.
                        return n.tree().treeSupport().tagToken(adv).hasPos("RB") ? m.withCorrector(replace(n, adv)) : null;
                      }).andOptionally(suggestAdjAnd.correct(insertAfter(" and")))
                        .andOptionally(possiblyPostfixAcl.and((n, m) -> {
                          // suggest the noun form of the adjective
                          List<String> nouns = Articles.adjsToNouns.get(n.lowForm());
                          // The noun lookup uses the lowercased form; with no entry the match
                          // keeps its earlier correctors.
                          return nouns != null ? m.withCorrector(replace(n, nouns)) : m;
                        }))
                    );
  }

  /**
   * Builds an adverb from an adjective with fixed exceptions first, then suffix rules applied in
   * order; the first matching rule wins.
   */
  static String adjToAdv(String adj) {
    // These three would go wrong under the suffix rules: "simple" would become "simplely", "full"
    // would become "fullly", and "good" would become "goodly" rather than "well".
    if (adj.equals("simple")) return "simply";
    if (adj.equals("full")) return "fully";
    if (adj.equals("good")) return "well";

    // Drops the final y: "happy" gives "happ" plus "ily", so "happily".
    if (adj.endsWith("y")) return adj.substring(0, adj.length() - 1) + "ily"; 
    // "basic" gives "basically".
    if (adj.endsWith("ic")) return adj + "ally";
    // Replaces the final e: "possible" becomes "possibl" plus "y", so "possibly".
    if (adj.endsWith("ble")) return adj.substring(0, adj.length() - 1) + "y";
    // Default case, e.g. "quick" gives "quickly"; its result is only used if the tagger accepts it
    // as RB.
    return adj + "ly";
  }

  // offers only those adjective candidates that the tagger knows as adjectives
  static final NodePattern fixClauseAdvToAdj = N.noForm("especially|wrinkly|husbandly|firstly|secondly|thirdly|fourthly")
    .andNot(N.inFormSequence(0, "finally", "keywords?|blocks?"))
    .correct(replaceNodes(anchor(), anchor(), match -> {
      // Replaces only the anchored adverb with each candidate the tagger accepts as JJ.
      // "especially", ordinal -ly words and "finally" before keyword(s) or block(s) are never
      // corrected, and an empty candidate list leaves nothing to offer.
      var node = match.anchor();
      return StreamEx.of(advToAdj(node.form()))
        .filter(adj -> node.tree().treeSupport().tagToken(adj).hasPos("JJ"))
        .toList();
    }));

  /**
   * Inverse of adjToAdv; it may return several candidates or none, and the caller filters them by
   * tag.
   */
  private static List<String> advToAdj(String adv) {
    // The general "ically" rule would also offer "dramatical"; the fixed entries also keep
    // "simply" and "fully" from yielding "simp" and "ful".
    if (adv.equals("dramatically")) return List.of("dramatic");
    if (adv.equals("simply")) return List.of("simple");
    if (adv.equals("fully")) return List.of("full");

    // "happily" drops "ily" and adds "y", giving "happy".
    if (adv.endsWith("ily")) return List.of(adv.substring(0, adv.length() - 3) + "y");
    // "possibly" drops its final "y" and adds "e", giving "possible".
    if (adv.endsWith("bly")) return List.of(adv.substring(0, adv.length() - 1) + "e");
    // Offers two forms: "basically" minus four characters gives "basic", and minus two gives
    // "basical". The tagger decides which survive.
    if (adv.endsWith("ically")) return List.of(adv.substring(0, adv.length() - 4), adv.substring(0, adv.length() - 2));

    // Plain -ly: "quickly" gives "quick".
    if (adv.endsWith("ly")) return List.of(adv.substring(0, adv.length() - 2));

    // Words without an -ly ending get no candidates.
    return List.of();
  }

}
