package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static ai.grazie.rules.common.CommonPatterns.phraseEndsWithComma;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.removeNode;
import static ai.grazie.rules.tree.NodeCorrector.removeNodes;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.phraseEnd;
import static ai.grazie.rules.tree.NodePointer.phraseStart;

/// English grammar rules for detecting misused negative and positive polarity items.
/// Negative polarity items need a negative phrase, condition, or question; positive ones shouldn't occur in negated contexts.
class PolarityItemViolations {
  private static final String onesXsNouns = "(dis)?advantage|(down|up)side|merit|drawback|perk|" +
      "moment|quirk|flaw|fault|virtue|vice|charm|doubt|reservation|suspicion|misgiving|privilege";
  private static final NodePattern thirdPersonPossessive = N.form("his|her|its|their");
  private static final NodePattern onesXs = N.pos("NNS").lemma(onesXsNouns)
    .withDependent("nmod:poss", N.pos("PRP.*").noDependents().markAs("Ones").includeIntoReport())
    .noDependents("amod");

  /**
   * Checks whether the possessive refers back to the subject. For a pronoun subject the matching
   * determiner is required, as in "we" with "our". Any other subject accepts his, her, its or
   * their. A null subject never matches.
   */
  private static boolean reflexivePossessive(Node subject, Node possessive) {
    if (subject == null) return false;
    if (subject.hasPos("PRP.*")) {
      return Articles.pronounToPossessiveDeterminer(subject.lowForm()).equals(possessive.lowForm());
    }
    return thirdPersonPossessive.matches(possessive);
  }


  private static final NodePattern asCondition = N.inFormSequence(0, "as", "though|if");
  static final NodePattern conditionClause = N.withDependent("mark|advmod",
      or(N.form("if|whether|lest|without|when|until"), asCondition))
    .noDependents("mark", N.inFormSequence(1, "like", "if"));
  private static final NodePattern complexConditionClause = N.withHead("acl:relcl",
    N.withHead("obj|iobj|obl|nsubj.*", N.withHead(conditionClause)));

  private static final NodePattern infinitiveWithSubj = N.withHeadRelation("advcl")
    .withPhraseStart(N.form("for"))
    .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
    .withDependent("mark", N.form("to").beforeHead());

  private static final NodePattern restrictivelyModifiedNoun = N.withDependent("amod", or(
    N.form("only|first|second|third|fourth"),
    N.pos("JJR|JJS"), // better, a more convenient price
    N.withDependent("advmod", N.form("most|least").directlyAfter(N.form("the"))) // the most popular car
  ));
  private static final NodePattern withOnlyArgument = N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
    possiblySkipDown("nummod", N.withDependent("advmod", N.form("only"))));

  private static final NodePattern tooAdjToDo = N.withDependent("advmod", N.form("too"))
    .withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp", N.withDependent("mark", N.form("to")));

  static final NodePattern npiLicensingClause = or(
    NegativePhrases.negativeClause, Questions.possiblyQuestion, conditionClause, withOnlyArgument,
    tooAdjToDo);

  private static final String GENERAL_NPI_MSG = "This phrase implies a negative phrase, condition, or question";
  /**
   * The captured tail keeps compounds intact: "something" becomes "anything" and "someone" becomes
   * "anyone".
   */
  private static final NodeCorrector.Relative someToAny = regexReplace("some(.*)", "any$1");
  private static final String CLAUSE_MEMBER = "ClauseMember";
  static final NodePattern without = N.form("without");
  private static final NodePattern withoutClause = N.withDependent("mark|case", without);
  private static final NodePattern atMost = N.form("most").withDependent("case", N.form("at"));
  private static final NodePattern atMostClause = N.withDependent(".*",
    or(atMost, N.withDependent("amod", atMost),
      N.withDependent("nummod", N.withDependent("nmod|advmod", atMost))));

  /**
   * Items directly before a quotation are skipped, since the quoted word may be a mention rather
   * than a real use.
   */
  static NodePattern pattern() {
    return or(negative(), positive())
      .andNot(N.directlyBefore(EnglishTreePatterns.quotations));
  }

  static NodePattern negative() {
    // Context in which a negative polarity item lacks a licensor. Licensing clauses are searched
    // upward through parent clauses, and clauses that are negated by an adverb or introduced by
    // "without" are also excluded.
    var nonNpiContext = not(includeParentClauses(PolarityItemViolations.npiLicensingClause, Polarity.negative))
      .andNot(EnglishTreePatterns.withNegatedAdvmod)
      .andNot(withoutClause)
      .and(touchHierarchy);

    var anymore = PolarityItemViolations.anymore.includeIntoReport(ReportingKind.Hover)
      .markAs(CLAUSE_MEMBER).withHead("advmod", EnglishTreePatterns.clause.and(nonNpiContext).and(addNegation()));
    var any = N.form("any").includeIntoReport()
      .withDependent("advmod", N.form("only")) // most of the digits are any even
      .correct(NodeCorrector.replace("some"));
    var beWithoutOnesXs = PolarityItemViolations.onesXs.withDependent("cop", N.lemma("be"))
      .and((noun, match) -> reflexivePossessive(EnglishTreePatterns.findSubject(noun), match.getMarkedNode("Ones")) ? match : null)
      .and(or(
        // these data are of no use because ...
        N.noDependents("advmod", N.lemma("not"))
          .withDependent("case", PolarityItemViolations.without.includeIntoReport())
          .and(addNegation()),
        // data is of no value due to incompleteness
        EnglishTreePatterns.negated.withDependent("case", N.form("with").markAs("With").includeIntoReport())
          .correct(NodeCorrector.replace(marked("With"), "without"))));
    // "all that" is reported only as a modifier of a clause that has no licensor, as in "it is all
    // that good".
    var allThat = N.inFormSequence(0, "all", "that").noDependents().reportEverythingTouched()
      .directlyBefore(N.withHead("advmod", EnglishTreePatterns.clause.and(nonNpiContext).and(addNegation())));
    var slightest = N.form("slightest").includeIntoReport(ReportingKind.Hover)
      .withHead("amod", N.form("idea").withHead(
        EnglishTreePatterns.clause.and(nonNpiContext).and(addNegation())));
    var whatsoever = PolarityItemViolations.whatsoever.withHead("advmod", or(
        EnglishTreePatterns.clause.and(nonNpiContext), // dogs whatsoever
        N.withHead("obl", nonNpiContext) // for no reason whatsoever
      ))
      .correct(NodeCorrector.replace("completely"));

    var thinkMuch = N.lemma("think").includeIntoReport().markAs("Think")
      .withDependent("obj", N.form("much").directlyAfter("Think").includeIntoReport().markAs("Much"))
      .and(nonNpiContext)
      .correct(NodeCorrector.replace(marked("Much"), "highly"));

    var phrasalVerbs = or(
      verbDetObj("lift", "a", "finger"),
      verbDetObj("sleep", "a", "wink"),
      verbDetObj("bat", "an", "eye"),
      or(
        N.lemma("last").message(npiMessage("to last long")),
        N.lemma("take").noPos("VB[DN]").message(npiMessage("to take long")) // takes long in math
      ).withDependent("advmod",
        N.form("long").afterHead().noDependents().includeIntoReport().correct(NodeCorrector.replace("a long time"))
      ).noDependents("obl.*").andNot(CommonPatterns.insideQuotes)
      .includeIntoReport(ReportingKind.Hover))
      .and(nonNpiContext)
      .andNot(PolarityItemViolations.atMostClause)
      .and(addNegation());

    // A negation two tokens before "so" already licenses the phrase. For example "not so much as".
    var soMuchAs = N.inFormSequence(0, 1, "so", "much", "as")
      .reportEverythingTouched(ReportingKind.Hover)
      .andNot(N.withNeighbor(-2, EnglishTreePatterns.negation))
      .andNot(N.directlyBefore(EnglishTreePatterns.beforeAposOrQuote))
      .andOr(
        // so gently as to avoid doing any damage
        N.beforeHead().withHead("advmod", EnglishTreePatterns.clause.pos("VB").and(nonNpiContext).and(addNegation())),
        // he is so pretty as to cause a war
        N.afterHead().withDependent("advcl", N.pos("VB")).withHead(EnglishTreePatterns.clause.and(nonNpiContext).and(addNegation()))
      );

    var possibly = N.form("possibly").includeIntoReport(ReportingKind.Hover)
      .withHead("advmod", N.form("expect").and(nonNpiContext).and(addNegation()));
    var haveAClue = N.lemma("have").markAs("Have")
      .withDependent("obj", N.lemma("clue").reportRangeTo("Have").directlyBefore(N.form("about")))
      .and(nonNpiContext).and(addNegation());
    var redCent = N.inFormSequence(2, "a", "red", "cent").reportEverythingTouched(ReportingKind.Hover)
      .withHead(EnglishTreePatterns.clause.and(nonNpiContext).and(addNegation()));

    return or(
      or(any, anymore, yet(), either(), possibly, slightest, whatsoever).message(npiMessage("$_")),
      redCent.message(npiMessage("a red cent")),
      soMuchAs.message(npiMessage("so much as")),
      inTime().message(npiMessage("in $_")),
      allThat.message(npiMessage("all that")),
      phrasalVerbs,
      or(atAllViolation(), beWithoutOnesXs, haveAClue, thinkMuch).message(PolarityItemViolations.GENERAL_NPI_MSG)
    );
  }

  /**
   * The message says "phrase" when the text contains a space and "word" otherwise. For example "a
   * red cent" gives "The phrase 'a red cent' ...".
   */
  private static String npiMessage(String phrase) {
    var isPhrase = phrase.contains(" ");
    return (isPhrase ? "The phrase '" : "The word '") + phrase + "' implies a negative phrase, condition, or question";
  }

  private static final NodePattern anymore = N.form("anymore");
  private static final NodePattern whatsoever = N.form("whatsoever");
  /**
   * Marks a scope start before an "anymore", "whatsoever" or "at all" in the same phrase, so that
   * lexical negation before that point can be ignored.
   */
  static final NodePattern preventLexicalNegation = N.markAs("ScopeStart")
    .before(or(anymore, whatsoever, EnglishTreePatterns.atAll).inPhrase(N.alreadyMarkedAs("ScopeStart")));

  private static NodePattern yet() {
    var allowsYet = or(
      N.inPhrase(NegativePhrases.negativeClause),
      Questions.question, // is that yet
      PolarityItemViolations.atMostClause,
      EnglishTreePatterns.withNegatedAdvmod,
      // other participants may request an extension at any time before (then)
      N.withDependent("aux", N.form("may|might|could"))
        .trace("possibility modal licenses 'yet' meaning 'still'") // may still do something
    );
    // A participle or adjective with a form of "be", excluding comparatives and superlatives and
    // existential "there".
    var headBefore = N.pos("VB[GN]|JJ")
      .withDependent("aux.*|cop", N.lemma("be").markAs("Aux"))
      .noDependents("amod|expl", or(N.pos("JJ[RS]"), N.form("there")))
      .andNot(allowsYet);
    var copulaBeforeYet = N.before("Yet").withDependent("cop")
      // the tools are ready
      .withDependent("cop|aux|aux:pass", N.markAs("Aux"))
      // it was the salary increase that proved decisive
      .andNot(possiblySkipDown("compound", possiblySkipDown("amod", N.pos("JJS"))))
      .andNot(allowsYet);

    // "just yet" is handled separately by justYet, and "yet to" or "yet another" carry no negative
    // meaning.
    var yet = N.form("yet").markAs("Yet").includeIntoReport()
      .directlyAfter(not(N.form("just")))
      .directlyBefore(not(N.form("to|another"))) // my younger brother is not yet to school age
      .andOr(
        N.withHead("advmod", or(
          // ___ has left (started|beguiled the shy prepster)
          N.pos("VB[GN]")
            .withDependent("aux.*|cop", N.lemma("have").markAs("Aux"))
            .andNot(allowsYet),
          // _ are chopping
          N.lemma("be").markAs("Aux").andNot(allowsYet),
          headBefore.before("Yet"),
          // ___ did _ have the sense (analyse)
          N.before("Yet").pos("VB")
            .withHead("xcomp", headBefore.before("Yet"))
            .andNot(allowsYet))
        ),
        // This is more than________are buying yet
        N.withHead("advmod|cc", or(copulaBeforeYet,
          N.before("Yet").withHead("advcl", copulaBeforeYet).andNot(allowsYet)))
      )
      .andNot(N.withPrevSibling(EnglishTreePatterns.clause)) // almost anything yet to come
      .withHead(addNegation())
      .andOr(
        // look at how small the profits identified to date actually are,
        // mindful of the obligations detailed above
        N.withHead(custom(n -> adjWithoutNegativePrefix(n) != null))
          .correct(NodeCorrector.replace("so far", "for now")),
        N.correct(NodeCorrector.insertAfter(marked("Aux"), " already")
          .join(NodeCorrector.removeNodes(phraseStart(), phraseEnd())))
      );

    var justYet = N.form("just").withHead("advmod",
        N.form("yet").markAs("Yet").markAs(CLAUSE_MEMBER).withHead(
          EnglishTreePatterns.clause.andNot(includeParentClauses(
            or(NegativePhrases.negativeClause, Questions.question), Polarity.negative))))
      .correct(NodeCorrector.replaceNodes(anchor(), marked("Yet"), "for now"));

    return or(yet, justYet);
  }

  /**
   * Builds the correction that negates the matched predicate. Tried in order: an auxiliary or
   * copula, a bare "be", a subjectless infinitive, and do-support for a verb with a subject. The
   * final bare N is a fallback that matches and adds no corrector.
   */
  private static NodePattern addNegation() {
    var changeContractionSetting = new ActionSuggestion.ChangeParameter(EnglishParameters.CONTRACTION_USE, null, "Configure contraction settings");
    var reportAux = N.includeIntoReport().andOptionally(N.noSpaceBefore().directlyAfter(N.includeIntoReport()));
    return or(
      // Unemployment insurance is not a payroll tax.
      // want to know whether your grief is really any less valid
      N.withDependent("cop|aux|aux:pass", reportAux.and((aux, match) -> {
        // A cop or aux dependent always has a head, so requireNonNull only documents that
        // assumption.
        var pred = Objects.requireNonNull(aux.head());
        // to be insubordinate
        var positiveAdj = pred.hasPos("JJ.*") ? adjWithoutNegativePrefix(pred) : null;
        // When the predicate adjective carries a negative prefix, the prefix is also removed, so
        // "not" and the prefix do not form a double negative. For example "insubordinate" becomes
        // "not subordinate". The join receives null when no such change applies.
        var negatePredicate = positiveAdj == null ? null : NodeCorrector.replace(pred, positiveAdj);
        // One corrector is produced for each enabled contraction style, so there may be zero, one
        // or two suggestions.
        return match.withCorrectors(addNegationAfter(aux).stream().map(c -> c.join(negatePredicate)).toList());
      })).suggestActions(changeContractionSetting),
      // Today is any Monday ...
      N.lemma("be").noDependents("cop|aux|aux:pass").and(reportAux)
        .and((be, match) -> match.withCorrectors(addNegationAfter(be)))
        .suggestActions(changeContractionSetting),

      // no place to go to
      N.pos("VB")
        .noDependents("nsubj")
        // for profit corporations to not recognise same-sex unions,
        // you have to not listen, you have to not care and you have to not think outside of the box,
        // as a government to not represent either.
        .withDependent("mark", N.form("to").includeIntoReport()
          .correct(NodeCorrector.insertBefore("not "))),

      // neither you nor your kids will know how all of that works
      N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").includeIntoReport().and((verb, match) -> {
        // The form of "do" follows the subject's number and the verb's tense, and the verb itself
        // is reduced to its base form. For example "knows" becomes "doesn't know".
        var doForm = VerbInflectionNumber.from(verb, EnglishTreePatterns.findSubject(verb))
          .sameTense(verb).inflectDo();
        if (EnglishParameters.suggestContractedForms.matches(verb)) {
          match = match.withCorrector(NodeCorrector.inflect(verb, "VB.*", "VB")
            .join(NodeCorrector.insertBefore(verb, doForm + "n’t ")));
        }
        if (EnglishParameters.suggestFullForms.matches(verb)) {
          match = match.withCorrector(NodeCorrector.inflect(verb, "VB.*", "VB")
            .join(NodeCorrector.insertBefore(verb, doForm + " not ")));
        }
        return match.withActions(changeContractionSetting);
      }),
      N
    );
  }

  /**
   * Returns the negating edits allowed by the contraction settings. It may return both a
   * contracted and a full form, or nothing when neither setting matches.
   */
  private static List<NodeCorrector> addNegationAfter(Node aux) {
    List<NodeCorrector> correctors = new ArrayList<>();
    if (EnglishParameters.suggestContractedForms.matches(aux)) {
      var contracted = ToggleContraction.contractNegation(aux.lowForm());
      if (contracted != null) {
        correctors.add(NodeCorrector.replace(aux, contracted));
      } else if (EnglishTreePatterns.startsWithApostrophe.matches(aux)) {
        correctors.add(NodeCorrector.insertAfter(aux, " not"));
      }
    }
    if (EnglishParameters.suggestFullForms.matches(aux)) {
      // "can" takes "not" with no space, giving "cannot". Every other auxiliary takes " not".
      correctors.add(NodeCorrector.insertAfter(aux, aux.hasForm("can") ? "not" : " not"));
    }
    return correctors;
  }

  /**
   * Returns the adjective left after removing a negative prefix, but only if the tagger still tags
   * that stem as an adjective. Otherwise it returns null.
   */
  private static String adjWithoutNegativePrefix(Node n) {
    var form = n.lowForm();
    var stem = Semantics.removeNegativePrefix(form);
    return stem == null || !n.tree().treeSupport().tagToken(stem).hasPos("JJ.*") ? null : stem;
  }

  private static NodePattern either() {
    var context = EnglishTreePatterns.clause
      .andNot(includeParentClauses(or(NegativePhrases.negativeClause, withoutClause), Polarity.negative))
      .and(CommonPatterns.touchHierarchy);
    // "either" followed by "or" later in the sentence is a disjunction, not a polarity item, so
    // the rule rejects it.
    return N.form("either")
      .andNot(N.directlyBefore(CommonPatterns.colon))
      .withHead("advmod", CommonPatterns.skipUp("obl", context))
      .noDependents()
      .and((node, match) -> node.forward().noneMatch(n -> n.hasForm("or")) ?
        match.withTouchedNodes(node.forward()) : null)
      .correct(NodeCorrector.replace("too"));
  }

  private static NodePattern verbDetObj(String verbLemma, String detForm, String objForm) {
    return N.lemma(verbLemma)
      .withDependent("obj|obl:npmod",
        N.inFormSequence(1, detForm, objForm)
          .noDependents("case").andNot(N.directlyBefore(EnglishTreePatterns.quotations)))
      .reportEverythingTouched()
      .message(npiMessage("to " + verbLemma + " " + detForm + " " + objForm));
  }

  private static NodePattern atAllViolation() {
    var context = EnglishTreePatterns.clause
      .andNot(includeParentClauses(
        or(npiLicensingClause, infinitiveWithSubj, EnglishTreePatterns.misparsedPassiveAcl, N.lemma("regret")),
        Polarity.negative)
      )
      // counterexample: got no sats at all, when he played ultimate
      .noDependents("advcl", conditionClause.beforeHead()
        .andNot(phraseEndsWithComma).trace("ccomp head misparsed as advcl"))
      .andNot(inClauseOf(restrictivelyModifiedNoun))
      .markAs("AtAllClause").and(touchHierarchy);
    // Picks the last auxiliary or copula of the clause, so that "completely" lands right after the
    // full auxiliary chain. This pointer is used only in the branch that requires at least one
    // such dependent.
    NodePointer lastAux = match -> Iterables.getLast(match.getMarkedNode("AtAllClause").findDependents("cop|aux|aux:pass"));
    NodePointer at = marked("at");

    // A nominal that already has "any", or is anything/anyone/anybody, makes "at all" acceptable
    // after it.
    var excludedNominal = or(N.withDependent("det", N.form("any")), quantifiedX("any"));
    var arg = N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", context)
      .andNot(excludedNominal);
    return EnglishTreePatterns.atAll.reportEverythingTouched()
      .withPhraseStart(not(N.directlyAfter(N.form("if")))) // counterexample: When turned on, the waiter brought us a large ... cooler of water, if you need any at all.
      .andOr(
        // daughter shouldn't expect any money from her father at all
        N.withHead("obl", context).andNot(N.withPrevSibling(excludedNominal.afterHead())),

        // something seriously wrong with a plan at all
        N.withHead("nmod", arg),

        // no worries at all for her baby's father
        N.withHead("nmod", N.withHead("nmod", arg).andNot(excludedNominal))
      )
      .andOr(
        // the truth at all [was spoken appropriately]
        markedNodeMatches("AtAllClause", N.withDependent("cop|aux|aux:pass", N.lemma("do")).and(addNegation()))
          .correct(replaceNodes(at, anchor(), "indeed")),

        // some of the people at all are able
        markedNodeMatches("AtAllClause",
          N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
            possiblySkipDown("det", N.form("some.*").markAs("Some"))))
          .correct(removeNodes(at, anchor())
            .join(insertBefore(marked("Some"), "at least "))),

        markedNodeMatches("AtAllClause", N.withDependent("cop|aux|aux:pass", N))
          .correct(removeNodes(at, anchor())
            .join(insertAfter(lastAux, " completely"))),

        N.correct(replaceNodes(at, anchor(), "completely"))
      );
  }

  /**
   * Phrases like "in days" or "in years" need negation, as in "not seen in years". The suggested
   * correction is "in the past days".
   */
  private static NodePattern inTime() {
    var context = includeParentClauses(
      // enable (clay heads) to remain in place for <a few days>
      // whole controller failsafe is in place for the hour
      or(npiLicensingClause, restrictivelyModifiedNoun,
        // not answered within the hour
        N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", restrictivelyModifiedNoun)),
      Polarity.negative);
    return N.form("hours|days|weeks|months|years|decades|ages|eons|yonks").markAs("Time").includeIntoReport()
      // unlawful within the past four years
      .andNot(N.directlyBefore(N.form("past")))
      .withDependent("case", N.form("in").directlyBefore("Time").includeIntoReport())
      .noDependents("amod|nmod|nummod", N) // the *first few frames* must be all back
      .noDependents("conj|appos", N.form("hours|days|weeks|months|years|decades|ages|eons|yonks")
        .afterHead().withDependent("advmod", N.form("not").beforeHead())) // I *haven't slept, ate and showered for days*
      // A shipment that has not been posted for three weeks
      .and(possiblySkipUp("nmod", N.withHead("obl", EnglishTreePatterns.clause.andNot(context).noLemma("show|display|present").and(addNegation()))))
      .and(CommonPatterns.touchHierarchy)
      .correct(NodeCorrector.insertBefore("the past "));
  }

  static NodePattern positive() {
    var probablySameSubject = EnglishTreePatterns.clause.withDependent("nsubj", N.markAs("MainSubj"))
      // the dependent phrase has the same subject word, a pronoun subject
      // when the main subject isn't a pronoun, or no subject at all
      .and(markedNodeMatches("DepPhrase", or(
          N.withDependent("nsubj", or(N.sameWordAs("MainSubj"), N.pos("PRP").andNot(
            markedNodeMatches("MainSubj", N.pos("PRP"))
          ))),
          N.noDependents("nsubj")
        )
      ));

    var possibleContrastive =
      EnglishTreePatterns.clause.andOr(
        N.withDependent("parataxis", N.markAs("DepPhrase")),
        N.withDependent("conj",
          or(
            N.withDependent("cc", N.form("but")),
            N.noDependents("cc"))
          .markAs("DepPhrase")))
      .and(probablySameSubject);
    var possibleContrastiveNegation =
      possibleContrastive.and(markedNodeMatches("DepPhrase", not(EnglishTreePatterns.negated)));
    var contrastiveDependentNegation =
      N.withHead(possibleContrastive.and(markedNodeMatches("DepPhrase", EnglishTreePatterns.negated)));

    var nonPPIContext = includeParentClauses(
      NegativePhrases.negativeClause
        .andNot(markedNodeMatches("Negation", NegativePhrases.lexicallyNegativePredicate))
        // is a good thing yet she has no enthusiasm for that type of occupation, so be it.
        .andNot(possibleContrastiveNegation.trace("contrastive negation"))
        .andNot(contrastiveDependentNegation.trace("dependent contrastive negation")),
      Polarity.positive);
    var lexicallyNegativeClauseCoordinatedWithPositive =
      NegativePhrases.lexicallyNegativePredicate.withHead("conj", not(NegativePhrases.negativeClause));
    // A final "too" in a negative clause should usually be "either". After
    // have/want/able/need/suppose it is taken as a misspelling of "to".
    var too = CommonPatterns.lastWord.form("too").andOr(
        // I am most at ease with it too - correct usage
        N.noDependents().markAs(CLAUSE_MEMBER)
          // #he takes care too!
          .withHead("advmod|xcomp", N.anyPos().and(nonPPIContext))
          .andNot(N.directlyAfter("Negation").withHead(N.noLemma("be"))),
        // # dinner and maintenance also included too - technically correct,
        //   but ambiguous and stylistically better to use and/or
        N.withDependent("cop").and(nonPPIContext))
      .after("Negation")
      .unmark("Negation")
      // no, that is not true, too - not sure what this is in response to, so do not report
      .andNot(N.withHead(N.withHeadRelation("advcl|acl.*|advmod").noDependents(NegativePhrases.negativeClause)))
      // don't know what you mean, too
      .andNot(N.inFormSequence(1, ",", "too"))
      .andNot(N.inPhrase(lexicallyNegativeClauseCoordinatedWithPositive))
      .andOr(
        // I don't have too
        N.directlyAfter(N.lemma("have|want|able|need|suppose")).correct(NodeCorrector.replace("to")),
        // they're not so simple if you factor in the distant ancestors, too
        N.correct(NodeCorrector.replace("either"))
      );
    var already = N.form("already").markAs("Already").markAs(CLAUSE_MEMBER)
      .withHead("advmod",
        not(N.withHeadRelation("advcl|acl.*").andNot(NegativePhrases.negativeClause))
          .and(nonPPIContext)
          .and(markedNodeMatches("Negation", N.before("Already")))
          .andOr(N.withDependent("cop|aux|aux:pass", N.before("Already")), N.before("Already"))
          .andNot(or(
            N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp"),
            Questions.possiblyQuestion, conditionClause, complexConditionClause,
            N.withDependent("aux", N.lemma("do")), // But we DO already do that
            N.lemma("remember"), // people don't normally already remember taking them
            N.withDependent("parataxis", TagQuestions.attachedTagQuestion))
          )).correct(NodeCorrector.replace("yet"));

    var somewhat = N.form("somewhat").withHead("advmod", nonPPIContext).after("Negation")
      .andOptionally(N.directlyAfter(N.form("just").markAs("Just")))
      .and(custom((node, match) -> {
        var just = match.findMarkedNode("Just");
        var corrector = replace(node, "at all").join(just == null ? null : removeNode(just));
        return match.withCorrector(corrector);
      }));
    // Both endpoints point to the same node, so only "rather" itself is removed.
    var removeRather = removeNodes(marked("Rather"), marked("Rather"));
    var would = N.form("would|['’`‘]d");
    var rather = N.form("rather").includeIntoReport()
      .markAs("Rather").markAs(CLAUSE_MEMBER)
      .withHead("advmod", or(
        N.withDependent("aux.*", would.directlyBefore(N.form("n.t").markAs("Neg"))) // wouldn't rather
          .correct(replace(marked("Neg"), " rather not").join(removeRather)),
        N.withDependent("aux.*", would.markAs("Would").directlyBefore(NegativePhrases.negativeAdverb)) // would not rather
          .correct(insertAfter(marked("Would"), " rather").join(removeRather)),
        N.pos("JJ.*|RB.*").markAs("Adj").and(nonPPIContext)
          // Unemployment insurance is not rather related to ...
          .correct(insertAfter(marked("Adj"), " at all").join(removeRather))));
    var haveOnesXs = N.lemma("have")
      .includeIntoReport().withDependent("obj", onesXs)
      .and((have, match) -> reflexivePossessive(EnglishTreePatterns.findSubject(have), match.getMarkedNode("Ones")) ? match : null)
      .and(nonPPIContext)
      .after("Negation").correct(replace(marked("Ones"), "any"));
    return or(or(too, already, somewhat, someConfident(), rather).message("The word '$_' implies a non-negative phrase"),
      someLowConfidence(),
      haveOnesXs.message("The phrase 'have one’s X' implies a non-negative phrase"));
  }

  private static NodePattern someConfident() {
    var atAllParent = N.withDependent("nmod|obl", EnglishTreePatterns.atAll);
    var context = or(atAllParent, withoutClause);
    return or(
      quantifiedX("some").withHeadRelation("obj")
        .and(or(N.withHead(context), atAllParent)).correct(someToAny),
      // not without any shame
      N.form("some").withHeadRelation("det").andOr(N.withHead(N.withHead("obj", context)),
        N.directlyAfter(without).withHead(N.noDependents("amod").noDependents("advmod", EnglishTreePatterns.negation))
          .andOptionally(N.inPhrase(EnglishTreePatterns.clause.markAs("Clause")))
          .andNot(markedNodeMatches("Clause", EnglishTreePatterns.negated)),
        N.directlyAfter(N.inFormSequence(1, "lack", "of"))
      ).correct(someToAny), // lack of any scientific proof
      // scarcely any white
      N.form("some").withDependent("advmod", N.form("scarcely|barely|hardly")).correct(someToAny)
    );
  }

  /**
   * Reported with low confidence because "some X" is acceptable when it refers to a specific
   * thing. The message wording depends on which clause kind was marked.
   */
  private static NodePattern someLowConfidence() {
    var modal = or(N.withDependent("aux", N.form("must")), N.inFormSequence(0, "have|need", "to"));
    var possibleNominalApposition = N.pos("NN.*").andNot(EnglishTreePatterns.clause);
    return quantifiedX("some").markAs("SomeX").withHead("nsubj", ROOT.andOr(
        // is there not some kind of discount you could offer?
        Questions.question.andNot(modal).markAs("Question"),
        NegativePhrases.adverbNegatedClause.noDependents("obj")
          .noDependents("parataxis", possibleNominalApposition)))
      .noDependents("appos", possibleNominalApposition)
      // they aren't some kind of magical subspecies
      .andNot(N.directlyBefore(N.form("like")))
      .and((someX, match) -> {
        var presentable = someX.presentableText();
        var clauseKind = match.findMarkedNode("Condition") != null ? "conditions" :
          match.findMarkedNode("Question") != null ? "questions" :
            "negative sentences";
        var msg = "The word '" + presentable + "' isn’t used in " + clauseKind +
          " unless it’s a specific " + presentable + " known from the context";
        match = match.withLowConfidence().withMessage(msg);
        // Takes the tail after "some", so "something" gives "thing", and "no"/"any" plus the tail
        // rebuilds the word. "someone" becomes "no one" rather than "noone".
        var x = someX.lowForm().substring("some".length());
        // There aren't some trains in the US
        var negation = match.findMarkedNode("Negation");
        // When the negation is a plain negation word, it is removed and "some" becomes "no",
        // rather than "any" being kept with the negation.
        if (EnglishTreePatterns.negation.matches(negation)) {
          var noX = someX.hasForm("someone") ? "no one" : "no" + x;
          return match.withCorrector(replace(someX, noX).join(EnglishTreePatterns.removeNegation(negation)));
        }
        return match.withCorrector(replace(someX, "any" + x));
      });
  }

  private static NodePattern quantifiedX(String quantifier) {
    return N.form(quantifier + "(body|thing|one)");
  }

  /**
   * Matches when some ancestor reached only through clausal head relations has the given noun as
   * its head. The climb stops at the first non-clausal relation or at the root.
   */
  private static NodePattern inClauseOf(NodePattern noun) {
    return custom((node, match) -> {
      for (Node n = node; n != null &&
           n.hasHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp") &&
           n.head() != null; n = n.head()) {
        if (noun.matches(n.head())) return match;
      }
      return null;
    });
  }

  /**
   * Walks up from the candidate clause and returns the first licensor match, carrying every node
   * visited as touched so the report range covers them. Returns null when the walk leaves the
   * clause chain without finding a licensor.
   */
  private static NodePattern includeParentClauses(NodePattern licensingClause, Polarity itemPolarity) {
    return custom((node, match) -> {
      Node clauseMember = match.findMarkedNode(CLAUSE_MEMBER);
      // The clause member may be null when the caller marked none. The deep-ambiguity check then
      // depends only on how lastChildPhrase treats null.
      boolean possibleDeepAmbiguity = CommonPatterns.lastChildPhrase.matches(clauseMember);
      // preserve touched nodes for range tracing
      List<Node> touched = new ArrayList<>();
      while (node != null) {
        touched.add(node);
        var licensorMatch = licensingClause.match(node, match);
        if (licensorMatch != null) {
          return licensorMatch.withTouchedNodes(touched);
        }
        var head = node.head();
        // A conjunct inherits licensing from the clause it is coordinated with, but only for
        // negative polarity items. For positive items a licensor on the first conjunct returns
        // null and suppresses the report.
        if (head != null && node.headRelation().equals("conj")) {
          // why do you have to speak where and when nobody asked you to and why do you love speaking nonsense?
          // why would one ever need any water and why would anyone want to feel the pain?
          licensorMatch = licensingClause.match(head, match);
          if (licensorMatch != null) {
            return itemPolarity == Polarity.negative ? licensorMatch.withTouchedNodes(touched) : null;
          }
          node = head;
          continue;
        }

        if (node.hasHeadRelation("xcomp|advcl|csubj|nmod|i?obj|appos")) {
          // you don't honestly expect privacy on the internet, so why would it ever be any different here.
          if (N.withDependent("mark", N.form("so|because|if")).matches(node)) break;
          node = head;
          // When the climb lands on an argument noun (subject, object or oblique), it skips one
          // more level to reach the verb that owns that argument.
          if (head != null && head.hasHeadRelation("nsubj.*|obj|obl")) node = head.head();
        } else if (node.hasHeadRelation("ccomp|acl|acl:relcl")) {
          // For positive items a ccomp or acl clause is a boundary, so a negation above it does
          // not count against the item.
          if (node.hasHeadRelation("ccomp|acl") && itemPolarity == Polarity.positive) break;
          node = head;
          // "weighs 20mg" has its subject in the acl:relcl locus
          if (node != null && node.head() != null && !EnglishTreePatterns.clause.matches(node)) {
            node = node.head();
          }
          // With a possible deep attachment ambiguity, the walk restarts at the highest ancestor
          // before the clause member that is not itself an argument. If none exists, node becomes
          // null and the loop ends.
          if (possibleDeepAmbiguity && node != null) {
            // knowledge a plaintiff would need in order to make a claim
            node = node.hierarchy().takeWhile(n -> n.isBefore(clauseMember))
              .findFirst(n ->
                !n.hasHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")).orElse(null);
          }
        } else break;
      }
      return null;
    });
  }

  private enum Polarity {positive, negative}
}
