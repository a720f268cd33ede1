/*
 * Builds English grammar-check patterns as declarative NodePattern chains over a dependency parse.
 * Each static factory combines matchers on forms, lemmas, POS tags and head relations, and rules
 * out known false-positive shapes with andNot and noDependents. It then attaches correctors and a
 * message. Nodes tagged with markAs ("Subj", "Verb", "Be", "To1", "Present") are read back later,
 * either by lambdas through match.getMarkedNode or by NodePointer.marked and markedNodeMatches, so
 * each mark must sit earlier in the chain than its reader. A lambda that returns null drops the
 * match. Several rules end with concedingToOtherGrammarCheckers so overlapping checkers take
 * priority.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSlash;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.nerPerson;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.personMentionEnd;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.repeatedWord;
import static ai.grazie.rules.common.CommonPatterns.semicolon;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.threeWordRepetition;
import static ai.grazie.rules.common.CommonPatterns.twoWordRepetition;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.en.AuxMainVerbForm.nonPassive;
import static ai.grazie.rules.en.ClausalComplements.verb_NPToInf_Gerund;
import static ai.grazie.rules.en.ClausalComplements.withMisplacedTo;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.addAuxVerbs;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.baseAux;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.ensureWordBefore;
import static ai.grazie.rules.en.EnglishTreePatterns.inShortCapitalizedSentence;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.onlyApos;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.sgRequiringDet;
import static ai.grazie.rules.en.EnglishTreePatterns.singleYearCD;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimateSeparate;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoX;
import static ai.grazie.rules.en.EnglishTreePatterns.unlikelyToBeVerb;
import static ai.grazie.rules.en.EnglishTreePatterns.verbsMissingNounPosTags;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.EnglishValences.definitelyTransitive;
import static ai.grazie.rules.en.EnglishValences.isArgument;
import static ai.grazie.rules.en.Semantics.definitelyUncountableNoun;
import static ai.grazie.rules.en.Semantics.generalTruth;
import static ai.grazie.rules.en.SubjectVerbAgreement.subjectNumber;
import static ai.grazie.rules.en.TenseChanges.simpleToProgressive;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds only constants, shared pattern fields and package-private static factories; there is no
 * instance state.
 */
public class GrammarRules {
  
  /**
   * Shared messages: CONDITIONAL_ISSUES_MESSAGE, LETS_MESSAGE, FUTURE_IN_SUBORDINATE_MESSAGE,
   * PHRASE_REPETITION_MSG and DID_YOU_FORGET_THE_IT_SUBJECT are each attached by two branches
   * below.
   */
  private static final String CONDITIONAL_ISSUES_MESSAGE = "Consider using the present tense in a conditional clause";
  private static final String AUXILIARY_VERB_MISSING = "Is the auxiliary verb missing?";
  private static final String WHAT_WHICH_CONFUSION = "Use 'which' to refer to an option from a limited list";
  private static final String LETS_MESSAGE = "Did you mean \"let’s\", as in \"let us\"?";
  private static final String FUTURE_IN_SUBORDINATE_MESSAGE = "In subordinate clauses, use present tense to refer to the future";
  private static final String DID_YOU_FORGET_THE_IT_SUBJECT = "Did you forget the 'it' subject?";
  private static final String HOW_WHAT_LOOK_LIKE_CONFUSION = "Use either 'look like what' or 'look how'";
  private static final String PHRASE_REPETITION_MSG = "Did you accidentally repeat a phrase?";
  
  // TREE PATTERNS:
  
  static final NodePattern withWill = N.withDependent("aux", N.lemma("will").noForm(".+d"));

  /**
   * Attached by sequenceOfTenses to a present-tense verb inside a clause governed by a past-tense
   * main verb such as "knew" or "thought".
   */
  private static final String PAST_TENSE_SEQUENCE_MSG = "When the main verb has past tense, other verbs often also express a past viewpoint";
  
  /**
   * Walks the tokens from the node's phrase start up to its phrase end and matches only when none
   * is a comma. missingSubject uses it so that a comma-split oblique phrase is not read as a
   * single implied subject.
   */
  private static final NodePattern noCommasInside = custom(n -> {
    return n.phraseStart().nextUntil(n.phraseEnd()).noneMatch(CommonPatterns.comma::matches);
  });

  /**
   * Used by missingSubject for the plural "are/were" branch, where 'they' rather than 'it' is the
   * needed subject.
   */
  private static final String FORGET_SUBJECT_MSG = "Did you forget the subject?";
  
  /**
   * Head nouns "disease" or "law" without a PERSON label. possessiveIssues looks for a proper name
   * compounded before them that should take "’s".
   */
  private static final NodePattern diseaseLaw = N.lemma("disease|law").noLabel("PERSON");
  /**
   * Words that pin "born" to a specific time or place, as "in" does in "born in Timbuktu".
   */
  private static final NodePattern bornWhere = N.form("before|after|in|at|near|next");

  static NodePattern isBorn() {
    // Valency problem: when we say "I was born", a typical sentence doesn't continue with anything that could be an argument,
    // so it's very common to treat a "born in Timbuktu" construct as an adjunct, but here the problem definitely indicates that it's an argument
    NodePattern withSpecificTimePlace = or(
      N.withDependent("obl", N.withDependent("case", bornWhere)),
      N.withDependent("advmod", or(N.inFormSequence(0, "far", "from"), bornWhere))
    );
    return N.form("born")
      .withDependent("aux:pass", N.lemma("be").pos("VB[ZP]").markAs("Be"))
      .withDependent("nsubj:pass", N.markAs("Subj")).and(withSpecificTimePlace)
      .noDependents("obl:tmod", N.beforeHead())
      .includeIntoReport(ReportingKind.Hover)
      .and(custom((born, match) -> {
        // Inflection is computed from "born" plus the marked subject. past(true) asks for the past
        // form, so the replacement agrees in number with whatever the parser attached as
        // nsubj:pass.
        String past = VerbInflectionNumber.from(born, match.getMarkedNode("Subj")).past(true).inflectBe();
        Node be = match.getMarkedNode("Be");
        // For "he's born", the "be" token is "'s" glued to "he", so replacing it with a bare past
        // form would fuse the words. Prefixing a space gives "he was born".
        String space = EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "";
        return match.withCorrector(NodeCorrector.replace(be, space + past))
          .withMessage("When talking about the past, use '" + past + " born'");
      }));
  }
  
  /**
   * Has three branches. "lets" without an apostrophe before a verb phrase becomes "let’s". In
   * "let's us do", either "'s" or "us" is removed, giving two alternative fixes. "let's" with a
   * singular non-person subject, not right after punctuation, is rewritten over both tokens to
   * "lets" or "let".
   */
  static NodePattern letsConfusion() {
    // Start of the verb phrase after "let's": a base-form verb, or an RB/DT word that depends on
    // one or precedes a VB xcomp sibling, as in "let's never again".
    NodePattern vpStart = or(
      N.pos("VB"),
      // or immediately preceding: "let's know", "let's never again", "let's not be", "let's a do do"
      N.pos("RB|DT").andOr(
        N.withHead(N.pos("VB")), N.withNextSibling(N.pos("VB").withHeadRelation("xcomp"))
      )
    );
    // the LHS should imply some kind of 1st person objects, so not 3rd person and not "let's you".
    // this excludes "what let's you do", "who let's that person do" but it's probably OK
    // also "when I let's"
    NodePattern letUsContext = N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                .noDependents("cc", N.afterHead())
                                .noHeadRelation("compound");
    // letUsContext forbids an overt subject, a following coordinator and a compound relation. In
    // this reading "let" itself heads an imperative whose object is the speaker group.
    return or(
      // "lets" written without an apostrophe
      N.form("lets").and(letUsContext).directlyBefore(vpStart)
       .correct(NodeCorrector.replace("let’s"))
       .message(LETS_MESSAGE),
      // "let's us do"
      EnglishTreePatterns.letS.withNeighbor(2, N.form("us"))
                         .withNeighbor(3, vpStart)
                         .and(letUsContext)
                         .correct(NodeCorrector.replace(neighbor(1), ""))
                         .correct(NodeCorrector.replace(neighbor(2), ""))
                         .message(LETS_MESSAGE),
      EnglishTreePatterns.letS.reportEverythingTouched()
                         .andNot(N.directlyAfter(PUNCT))
                         .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                                        custom(n -> subjectNumber(n, n.head()) == Number.singular).andNot(personMentionEnd))
                         .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "lets", "let"))
                         .message("Did you mean third-person singular \"lets\"?")
    );
  }

  /**
   * Combines four repetition checks: a single repeated word, a repeated two-word phrase, a
   * repeated "the result of" triple, and "to ADV to VERB". The whole union concedes to other
   * grammar checkers.
   */
  @SuppressWarnings("LawOfDemeter")
  static NodePattern repetition() {
    // Exempts two-word repeats starting with "as" when the word three ahead is an amod, or the
    // word four ahead is a verb or modal. These shapes fit "as X as" comparisons, where the double
    // "as" is legitimate.
    NodePattern allowedAsX = or(N.withNeighbor(3, N.withHeadRelation("amod")), N.withNeighbor(4, N.pos("VB.*|MD")));
    // An adjective whose third neighbour is a pre-head "as" marker, again a comparison frame
    // rather than a typo.
    NodePattern allowedXAs = N.pos("JJ.*").withNeighbor(3, N.form("as").beforeHead().withHeadRelation("mark"));
    
    // Recognizes source-like parameter lists such as "(String string," where a lowercase name
    // follows its capitalized type. The token before the pair, skipping hyphens, must be a comma,
    // parenthesis or semicolon, and a comma, closing parenthesis or semicolon must follow.
    NodePattern javaVariable = N.formCaseSensitive("[a-z]+").directlyAfter(N.formCaseSensitive("[A-Z][a-z]*"))
            .directlyBefore(or(comma, closingParen, semicolon))
            .withNeighbor(-2, skipBack(HYPHEN_NODE, or(comma, openingParen, semicolon)));
    
    // "that that" where the second "that" begins a subject whose head has a relative clause with
    // an object. This is a shape where the parser gives the copies different relations, yet the
    // repeat is still likely accidental.
    NodePattern excessiveThat = N.form("that").withHeadRelation("mark").directlyBefore(
      N.withHead("nsubj", N.withHeadRelation("acl:relcl").withDependent("obj")));
    
    // The first of two consecutive obliques when the second has a fronted preposition and is not
    // an adjunct. It excludes "for" and is used to treat a repeated preposition as a duplicate.
    NodePattern withArgument = N.withHeadRelation("obl").withNextSibling(N.withHeadRelation("obl").withDependent("case", N.beforeHead())
      .andNot(EnglishValences.adjunct)).noForm("for").trace("argument with non-adjunct");
    
    // Shapes in which the first copy of a repeated word counts as a duplicate even though its head
    // relation differs from the second copy's. Examples are a dep/goeswith/punct attachment, a
    // compound directly before its head, or a determiner parsed as case before another determiner.
    NodePattern duplicateWord = or(
      N.withHeadRelation("dep|goeswith|punct"),
      N.directlyBeforeHead().withHeadRelation("compound|nmod:npmod"),
      N.directlyBefore(or(N.withHeadRelation("dep|aux.*"),
                          N.directlyAfterHead().withHeadRelation("ccomp|xcomp|conj|parataxis|advcl"))),
      excessiveThat,
      N.pos("DT").withHeadRelation("case").directlyBefore(N.withHeadRelation("det")),
      N.pos("IN").andOr(
        N.withHead("obl.*", not(withToMark)).directlyBefore(N.withHeadRelation("case"))
          .andNot(N.noDependents().withHead("obl", N.withHeadRelation("acl:relcl"))),
        N.withHeadRelation("nmod").directlyBefore(N.withHeadRelation("mark"))),
      withArgument,
      N.pos("VB").withHead("acl:relcl", N.withHeadRelation("nsubj"))
    );

    // "to RB to VB", as in "to really to go". Both "to" tokens are marked so the fix can delete
    // either one. Exceptions are "to just" followed by a pronoun and verb, and an adverb under a
    // set/setting oblique, as in "set x to y to do".
    NodePattern excessiveTo = N.form("to").markAs("To1")
      .directlyBefore(N.pos("RB").noPos("VB.*|NN.*").noForm("early|late|t?here")
        .directlyBefore(N.form("to").markAs("To2").directlyBefore(N.pos("VB.*"))))
      .andNot(N.withNeighbor(1, N.form("just")).and(afterSkipping(N.pos("PR.*"), N.pos("VB.*")))
        .trace("I had to just to avoid falling"))
      .andNot(N.withNeighbor(1, skipUp("advmod", N.withHead("obl|advcl", N.form("set(ting)?"))
        .trace("set x to y to do smth"))));
    
    // Two copies count as a repeat when their relations match ignoring case, when both relations
    // start with "det", or when the first copy fits duplicateWord. The andNot clauses then drop
    // numbers, adverbs and interjections, capitalized-middle words, code identifiers, slashes,
    // quotation contexts, triple repeats and "that that X" subordinate clauses.
    return or(
      repeatedWord((n1, n2) -> n1.headRelation().equalsIgnoreCase(n2.headRelation()) ||
                               n1.headRelation().startsWith("det") && n2.headRelation().startsWith("det") ||
                               duplicateWord.matches(n1))
        .andNot(N.form("for").withPrevSibling(N.form("for").withHeadRelation("case"))
                  .withHead("case", N.withHead("obl", EnglishValences.mayHaveArgument("for")))) // 'what for for?'
        .noPos("CD")
        .andNot(capitalizedMiddle)
        .noPos("RB|UH")
        .andNot(javaVariable)
        .andNot(beforeSlash)
        .andNot(N.noSpaceAfter().directlyBefore(contractedNot).trace("mistyped contraction"))
        .andNot(N.directlyBefore(quotations))
        .andNot(N.withNeighbor(-2, quotations))
        .andNot(N.directlyBefore(N.sameWordAs(1)))
        .andNot(N.markAs("Second").directlyAfter(N.pos("WP").withDependent(
          ".*:relcl", N.withDependent(".*", N.alreadyMarkedAs("Second")))))
        .andNot(N.form("that").withNextSibling(N.pos("NNP?").withHeadRelation("nsubj.*").noDependents("det|nmod:poss")).trace("say that that X is nice"))
        .andNot(N.markAs("Second").withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|clausal_comp|root")
          .withDependent("nsubj", N.withDependent("acl:relcl", N.directlyBefore("Second")))
          .noPos("VB")
          .trace("all that ends ends well"))
        .noForm("chow")
        .message("Did you accidentally repeat '$_'?"),
      twoWordRepetition().noPos("CC").andNot(N.directlyBefore(N.pos("CC")))
        .noPos("CD")
        .andNot(N.form("as").and(allowedAsX)).andNot(allowedXAs)
        .andNot(N.withNeighbor(2, N.withDependent("case"))) // 'back to back with'
        .andNot(N.inFormSequence(0, "an?", ".*", "an?").directlyAfter(N.lemma("call"))) // 'game is called the red game'
        .andNot(N.directlyAfter(N.form("if|when")))
        .andNot(N.directlyBefore(N.pos("VB.?"))
                .andOr(N.withNeighbor(-2, N.form("every|any|no")), N.directlyAfter(N.form("(every|any|no).*")))) // 'any any'
        .andNot(upperCase.directlyBefore(upperCase)) // no good suggestion: U.S. U.N.
        .message(PHRASE_REPETITION_MSG),
      threeWordRepetition(N.inFormSequence(0, "a|the", "results?", "of").trace("the result of"))
        .message(PHRASE_REPETITION_MSG),
      excessiveTo
        .correct(NodeCorrector.replace(NodePointer.marked("To1"), ""))
        .correct(NodeCorrector.replace(NodePointer.marked("To2"), ""))
        .message("Did you accidentally repeat 'to'?")
    ).and((node, match) -> match.concedingToOtherGrammarCheckers());
  }
  
  /**
   * Has three branches. A looks/seems/sounds verb with no subject suggests 'it'. An adjective
   * predicate whose only subject-like dependent is a preceding oblique suggests 'it' or 'they',
   * depending on whether the copula is "is/was" or "are/were". A subjectless clause whose aux is a
   * contraction right after "and"/"but" gets " I" or " we" inserted. The final noDependents
   * applies to all three and blocks matches with a pre-head apostrophe or quote.
   */
  static NodePattern missingSubject() {
    // The beforeLike exclusion leaves "looks like" constructions to other rules.
    return or(
      StyleRules.looksSeemsSounds.noDependents("nsubj.*|expl")
        .andNot(StyleRules.beforeLike)
        .message(DID_YOU_FORGET_THE_IT_SUBJECT),
      // "$expert is good at something." the subject can be implied.
      N.pos("JJ.*")
        .withDependent("cop", N.beforeHead().noDependents().withPrevSibling(
                           N.withHeadRelation("obl|nsubj") // can't be csubj: "he didn't let me know last week"
                             // cases prohibiting other valences: "Less of a sales guy" is good but "more of a sales guy" is better 
                             .withDependent("case", N.beforeHead().noForm("as|after").markAs("Prep"))
                             .noDependents("acl(:relcl)?|appos")
                             .noDependents("compound", or(
                               N.before("Prep"), // 'as a', "meant for the better game" (not "for a better game")
                               N.withNextSibling(N.withHeadRelation("amod")) // "the near edge of the board is good"
                             ))
                             .andNot(Questions.whPhrase)
                             .and(noCommasInside)
                             .markAs("Obl"))
                         .andOr(N.form("is|was").includeIntoReport()
                                  .and(ensureWordBefore("it")) // 'was happy' but this is not applicable to other pronouns
                                  .message(DID_YOU_FORGET_THE_IT_SUBJECT),
                                N.form("are|were").includeIntoReport()
                                  .and(ensureWordBefore("they"))
                                  .message(FORGET_SUBJECT_MSG))
      ).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Obl")).andNot(N.afterHead().withHeadRelation("csubj")))
        .trace("missing cop subject after obl"),
      // "John continued to learn and'll add new vocabulary." missing subject after 'and'/'but' with a contracted auxiliary
      EnglishTreePatterns.withoutSubject
        .withDependent("aux", N.inFormSequence(1, "and|but", "['’`‘](ll|ve|d)")
          .noSpaceBefore()
          .correct(NodeCorrector.insertBefore(" I"))
          .correct(NodeCorrector.insertBefore(" we"))
          .message(FORGET_SUBJECT_MSG))
    ).noDependents(".*", N.beforeHead().andOr(EnglishTreePatterns.beforeAposOrQuote, EnglishTreePatterns.afterAposOrQuote));
  }
  
  /**
   * Reports a verb that EnglishValences.needsObject says is transitive but has no object, after a
   * long list of misparse exclusions. The default fix inserts " it" after the verb unless a
   * to-infinitive xcomp already follows. Optional extras switch "enhance" to "improve", rebuild
   * the verb as a passive, or delete a stray preposition before a noun the verb governs.
   */
  static NodePattern missingObject() {
    // A base-form auxiliary (as after a modal) or a "to" marker means the inserted passive
    // auxiliary must be bare "be".
    NodePattern needsBaseFormBe = or(N.withDependent("aux", baseAux), withToMark);
    // Passive suggestions are offered only for forms of six or more characters. The subject is
    // found on the verb or, skipping an xcomp link, on its governor. The fix is refused if a
    // copula, an aux or a to-infinitive xcomp is already present.
    NodePattern suggestPassive = N.form(".{6,}")
      .and(possiblySkipUp("xcomp", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", 
                                                   N.markAs("Subj"))))
      .noDependents("cop|aux|aux:pass")  // not 'something is be set'
      .noDependents("xcomp", withToMark) // not both 'to be accomplished' and 'is accomplished to'
      .and((node, match) -> {
        // For "must accomplish", needsBaseFormBe holds, so the insertion is "be " and the verb is
        // inflected to VBN, giving "must be accomplished". Otherwise "be" is inflected from the
        // verb and subject with the verb's own tense.
        String be = needsBaseFormBe.matches(node) ? "be" : VerbInflectionNumber.from(node, match.getMarkedNode("Subj")).sameTense(node).inflectBe();
        // The insertion and the participle inflection are joined into one edit, so the two changes
        // are applied together.
        return match.withCorrector(
          NodeCorrector.insertBefore(node, be + " ").join(NodeCorrector.inflect(node, "VB.*", "VBN")));
      });

    // An optional alternative fix that swaps the verb lemma "enhance" for "improve".
    NodePattern toIntransitive = N.lemma("enhance").correct(EnglishTreePatterns.changeVerbLemma("improve"));

    // obl, but it's very likely to be an object of a transitive verb, e.g. 'make sum of 1 and 2'
    NodePattern objMisparsedAsObl = N.withHeadRelation("obl")
      .andOr(N.noDependents("case"),
             N.withDependent("case", N.afterHead()),
             N.withDependent("compound", N.markAs("Compound")).withDependent("case", N.after("Compound")));

    // A word whose possible tags include a gerund or noun, so it may really be the missing object.
    NodePattern couldBeObj = N.potentialPos("VBG|NN.*");
    
    // only allow one word before the misparsed noun, to prevent false positives:
    // "aware of him being here", "link to where it was" 
    NodePattern objMisparsedAsSubclause = N.noDependents(N.beforeHead().noHeadRelation("advmod|compound|punct"))
      .andOr(couldBeObj,
        N.potentialPos("JJ|VBN").andOr(
            N.directlyBefore(couldBeObj), N.withOnlyDependents(couldBeObj.withHeadRelation("obl"))));
    
    // the word parsed as the root's subject right before it could itself be the verb
    NodePattern objMisparsedAsPredicate = ROOT.withDependent("nsubj", N.directlyBeforeHead().potentialPos("VB.*"));
    
    // "This is an older part, except when that part of sysroot is missing."
    NodePattern objMisparsedAsSubjOfSubordinateParataxis = ROOT.and(firstWord).pos("VB").markAs("Verb")
      .withDependent("parataxis", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.withPhraseStart(N.directlyAfter("Verb"))));

    // '.' as obj because "on my Linux system: `gitstats .` → crash" 
    NodePattern withPunctAsObj = ROOT.markAs("Verb").and(possiblySkipDown("cc|dep|punct",
      N.withDependent("punct", N.directlyAfter("Verb").andNot(lastToken))));
    
    // A wh-word heading a relative clause is treated as a ccomp the parser put under obl.
    NodePattern misparsedCcomp = Questions.whPhrase.withDependent("acl:relcl");
    NodePattern whObject = Questions.whPhrase.withHeadRelation("obj");
    // Matches when any earlier token is a wh-word that is an object, as in "what did you choose".
    // The object is fronted, so it is not missing.
    NodePattern longDistanceObject = custom(n -> n.back().anyMatch(whObject::matches)); 

    // Editor command names and similar labels ("rename refactoring", "replace in path", a lone
    // leading imperative with only advmods, or a verb whose subject is the same word) are not
    // sentences needing an object.
    NodePattern itTerm = or(
      N.inFormSequence(0, "rename", "refactoring"),
      N.inFormSequence(0, "replace", "in", "path|files"),
      N.inFormSequence(0, "replace", "if", "with"),
      N.inFormSequence(1, "structural", "replace"),
      EnglishTreePatterns.imperativeVB.and(firstWord).withOnlyDependents(N.withHeadRelation("advmod")),
      N.withDependent("acl", N.inFormSequence(0, "using", "enum")),
      // uppercase form: "find Find exact occurrences"
      N.markAs("Verb").withDependent("nsubj", N.sameWordAs("Verb")).trace("nsubj same form as verb") 
    );

    // A determined noun parsed as a pre-head obl is likely the real object, which the parser
    // mistook for a relative-clause oblique.
    NodePattern misparsedRelcl = N.withDependent("obl", N.beforeHead().pos("NN.*").withDependent("det"));
    
    // A quoted token after the verb, under advmod/xcomp/ccomp or as the next sibling of a bare
    // ccomp, is taken as the object.
    NodePattern objInQuotes = or(
      // "I tried to edit extension(.js) without changing any of the content"
      N.withDependent("advmod|xcomp|ccomp", insideQuotes.afterHead()),
      N.withHeadRelation("ccomp").noDependents(N.afterHead()).withNextSibling(insideQuotes.afterHead())
    );
    
    // Matches "o", or a two-letter word ending in "o" whose first letter is not "t", attached to a
    // base-form verb. A candidate directly before such a word is not reported.
    NodePattern toTypo = N.form("[^t]?o").withHead(N.pos("VB"));  // "cannot to make this work"
    // A "that" marker after the verb suggests the object is stated later in a clause.
    NodePattern objListedLater = N.withDependent("mark", N.form("that").afterHead());
    // A parataxis directly after a colon that follows a labelled entity, as in list-like "Tool:
    // run".
    NodePattern afterEntityWithColon = N.withHeadRelation("parataxis").directlyAfter(colon.directlyAfter(N.label(".*")));
    // Candidate verbs: ccomp or parataxis clauses, roots that are neither nouns nor possibly
    // adjectives/participles, and verbs heading a non-adjectival xcomp. possiblyConj extends each
    // of these through conjunctions.
    NodePattern clausalComp = possiblyConj(
      or(N.withHeadRelation("ccomp|parataxis"),
         // or in root after other verb (including linking): "this is not saying it's a bad implementation"
         ROOT.noPos("NN.*").noPotentialPos("JJ|VBN"),
         N.withHead("xcomp", N.noPos("JJ.*|VBG").noHeadRelation("acl"))));
    // The exclusions run in a fixed chain; many reject subordinate or phrasal objects the parser
    // attached under other relations. After includeIntoReport, the andOr offers " it" only when no
    // "to" xcomp exists. The last andOptionally turns "discuss about the plan" into "discuss the
    // plan" by deleting the case word of a noun oblique directly after the verb.
    return clausalComp
      .noDependents("nsubj:pass|aux:pass|cop|conj|i?obj|flat|goeswith|list")
      .noDependents("obl", or(objMisparsedAsObl, misparsedCcomp))
      .noDependents("obl:npmod",
        N.noDependents("case").trace("obj misparsed as obl:npmod"))
      .noDependents("xcomp|ccomp|advcl", or(objMisparsedAsSubclause,
        N.withDependent("mark", firstChildPhrase.and(quotedWord))))
      .noDependents("advcl", withToMark.trace("to advcl"))
      .noDependents("ccomp|xcomp", CommonPatterns.possiblySkipDown("cop|aux|aux:pass", N.pos("VBG")))
      // "it was less of a filled out problem statement"
      // but "How can this be the case when they have two objects?" -> nothing expected, the question is self-contained
      .noDependents("advmod", or(N.afterHead().form("more|less"), Questions.whPhrase))
      .withDependent(".*", not(PUNCT))
      .andNot(objMisparsedAsPredicate).andNot(objMisparsedAsSubjOfSubordinateParataxis)
      .andNot(withPunctAsObj) 
      .noPos("VBN") // "The span was found"
      .andNot(N.pos("VBG").noDependents("cop|aux|aux:pass"))
      .andNot(N.withPrevSibling(Questions.whPhrase.withHeadRelation("i?obj"))) // "who are referred to by her"
      .noHeadRelation("conj")
      .andNot(N.withHeadRelation("xcomp").potentialPos("JJ.*"))
      .noDependents("nsubj", Questions.whPhrase.pos("NNS?")) // "who knows the type?"
      .andNot(N.withPrevSibling(N.withHead("nsubj", N.withDependent("i?obj", Questions.whPhrase.pos("NNS?")))))
      .withOnlyDependents(N.anyPos())
      // "when what looks like a short paragraph is selected", "what we need to do is select"
      .andNot(N.inPhrase(or(N.withHeadRelation("acl:relcl|advcl"), Questions.question)))
      .andNot(N.directlyBefore(or(colon, semicolon.and(lastToken), N.form("all"), capitalizedMiddle, toTypo)))
      .andNot(withToMark.pos("VB").withHeadRelation("ccomp"))
      .andNot(lastToken)
      // handled elsewhere:
      .andNot(SemiModal.possiblyModalNeed)
      .and(EnglishValences::needsObject)
      // NP VP but the verb should be NN
      .andNot(verbsMissingNounPosTags
        .andOr(firstWord.withDependent("nmod"),
               N.withDependent("amod"),
               N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("NN.*").directlyBeforeHead()))
        .trace("verbsMissingNounPosTags"))
      .andNot(itTerm.trace("itTerm"))
      .andNot(objInQuotes)
      .noDependents("compound", N.trace("obj misparsed as compound"))
      .andNot(longDistanceObject)
      .andNot(misparsedRelcl)
      .andNot(capitalizedMiddle)
      .andNot(N.directlyAfter(N.noPos()))
      .andNot(objListedLater)
      .andNot(afterEntityWithColon)
      .andNot(
        verb_NPToInf_Gerund.withDependent("xcomp", or(withMisplacedTo, N.pos("VBP?").directlyAfterHead()))
          .trace("NP+to-inf verb with a bare verbal complement, handled by GERUND_VS_INFINITIVE"))
      .includeIntoReport()
      .andOptionally(toIntransitive)
      .andOptionally(suggestPassive)
      .andOr(
        N.withDependent("xcomp", withToMark),
        N.correct(insertAfter(" it"))
      )
      .andOptionally(N.markAs("Verb").directlyBefore(
        N.withHead("case", N.pos("NN.*").noPos("RB.*").withHead("obl", N.alreadyMarkedAs("Verb")))
          .correct(NodeCorrector.replace(""))
          .includeIntoReport()))
      .and((node, match) -> match.concedingToOtherGrammarCheckers())
      .message("The verb '$_' usually needs an object");
  }
  
  /**
   * Delegates to missingNegationAux.
   */
  static NodePattern clauseNegation() {
    return missingNegationAux();
  }
  
  private static NodePattern missingNegationAux() {
    // "I do not sleep since I got an e-mail last night" -> "I have not slept."
    // Present Perfect needed.
    NodePattern withSinceAdverbial = N.withDependent("obl|advmod|nmod", N.withDependent("case", N.form("since")));
    
    // past time adverbials: Past Simple needed.
    NodePattern withPastSimpleAdverbial = or(
      N.withDependent("obl:tmod", TenseAdverbials.yesterday),
      N.withDependent("advmod", TenseAdverbials.ago),
      N.withDependent("obl", TenseAdverbials.inYear)
    );
    // nouns that make an "X not VBN Y" phrase look like an issue title
    NodePattern titleTrailingNoun = N.lemma("exception|error|failure|fix|warning|bug|issue|panic|crash|alert|message|dialog|prompt|notification|problem|workaround|troubleshooting|documentation|guidance|handling")
      .withOnlyDependents(N.withHeadRelation("compound"))
      .trace("the trailing noun describes an issue report, so the phrase is title-like");
    // The verb may not be "be" and must lack cop/aux dependents. Its subject is either the root's
    // nsubj or, for title-like phrases, a subjectless noun root modified by an acl. between
    // requires "not" to sit between the marked subject and verb, and noMatchUntil forbids
    // punctuation up to the subject. Title exclusions skip phrases like "Class not found fix".
    return N
      .form("not").includeIntoReport()
      .withHead("advmod", N.pos("VB[ZDN]?").includeIntoReport().markAs("Verb")
                 .noLemma("be")
                 .andNot(unlikelyToBeVerb).noDependents("cop|aux|aux:pass", N)
                 // title: "Ruby import : parsing BigDecimal not supported"
                 .andOr(ROOT.withDependent("nsubj.*", N.markAs("Subj")),
                   N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                     .withHead("acl", possiblySkipUp("obj", ROOT.potentialPos("NN").noDependents("nsubj.*|cop|det").andNot(someAnyEveryNoX)
                       .noDependents("amod", firstWord.potentialPos("VBD")
                         .trace("omitted-subject past-tense verb misparsed as amod, e.g. \'Fixed \u2026 not spanned\'"))
                       .markAs("Subj")))
                 )
                 .andNot(N.form("found").directlyAfter(N.form("not").directlyAfter(N.markAs("Something"))).noDependents("nsubj", not(N.alreadyMarkedAs("Something"))).noDependents(".*", N.afterHead().noHeadRelation("obl.*").andNot(PUNCT)))
                 // "Class not found fix"
                 .andNot(N.pos("VBN").directlyAfter(N.form("not").directlyAfter(N.pos("NN")))
                   .andOr(
                     N.withDependent("obj|parataxis|obl:npmod", titleTrailingNoun),
                     N.withHead(N.withDependent("parataxis", titleTrailingNoun))
                       .trace("the trailing noun may attach to the subject instead of the participle, e.g. \'Access not granted troubleshooting\'"))
                   .noDependents(".*", N.afterHead().andNot(PUNCT).andNot(titleTrailingNoun))
                   .trace("title-like 'X not VBN Y' phrase, e.g. \'Class not found fix\'"))
                 .andNot(N.directlyBefore(N.withHeadRelation("parataxis")).trace("run-on title-like phrase"))
                 .noMatchUntil("Subj", PUNCT)
                 .andOptionally(N.pos("VB").includeIntoReport())).andNot(inShortCapitalizedSentence)
      .andNot(N.directlyBefore(N.form("to")).directlyAfter(N.form("to")))
      .andNot(N.directlyBefore(N.form("only")))
      .andNot(Number.mistypedClauseNegation)
      .between("Subj", "Verb").message(AUXILIARY_VERB_MISSING)
      .directlyAfter(N.includeIntoReport())
      .and((not, match) -> {
        // Both marks are guaranteed set here because the pattern only matches after "Verb" and one
        // of the "Subj" branches matched.
        Node verb = match.getMarkedNode("Verb");
        Node subj = match.getMarkedNode("Subj");

        // The do and have forms agree with the subject and the verb's tense. be is computed in
        // both present and past so passive rewrites can offer either tense.
        String doForm = VerbInflectionNumber.inflectDo(verb, subj);
        String haveForm = VerbInflectionNumber.inflectHave(verb, subj);
        String beFormPresent = VerbInflectionNumber.from(verb, subj).past(false).inflectBe();
        String beFormPast = VerbInflectionNumber.from(verb, subj).past(true).inflectBe();

        // The contracted and full flags are independent, so a subject may receive both "is not"
        // and "isn’t" style suggestions.
        boolean contracted = suggestContractedForms.matches(subj);
        boolean full = suggestFullForms.matches(subj);
        boolean perfectOnly = withSinceAdverbial.matches(verb);
        // "yesterday", "ago" or an "in <year>" oblique limits the suggestions to past-simple
        // forms.
        boolean pastSimpleOnly = withPastSimpleAdverbial.matches(verb);
        
        // the verb goes to base form after 'do': 'not went' -> 'did not go'
        NodeCorrector toBase = NodeCorrector.inflect(verb, "VB.*", "VB");
        
        // "the code not working correctly" -> "isn't working"
        if (verb.hasPos("JJ") && !perfectOnly) {
          // An adjective-tagged verb gets a present "be" before "not", e.g. "the code not working"
          // becomes "the code is not working".
          if (full) {
            match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "));
          }
          if (contracted) {
            match = match.withCorrector(NodeCorrector.replace(not, beFormPresent + "n’t"));
          }
        }

        // Passive reading: a participle that nonPassive does not exclude, with no object or with a
        // passive subject.
        if (verb.hasPos("VBN") && !nonPassive.matches(verb) && 
            (!verb.hasDependent("obj") || subj.hasHeadRelation("nsubj:pass"))) {
          
          // With no adverbial and full forms enabled, three suggestions are added in order:
          // present be, past be, then have before "not" joined with " been" after it.
          if (full) { 
            if (!perfectOnly) {
              if (!pastSimpleOnly) {
                match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "));
              }
              // Reached whenever perfectOnly is false, so a past-only adverbial leaves just this
              // past "be" among the full forms.
              match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPast + " "));
            }
            // The perfect form needs both edits: "have" before "not" and "been" after it, e.g.
            // "has not been".
            if (!pastSimpleOnly) {
              match = match.withCorrector(NodeCorrector.insertBefore(not, haveForm + " ").join(
                                          NodeCorrector.insertAfter(not, " been")));
            }
          }
          if (contracted) {
            if (!perfectOnly) {
              // Without a past adverbial, one replace offers the present and past contracted forms
              // as alternatives for the same token.
              match = match.withCorrector(pastSimpleOnly
                ? NodeCorrector.replace(not, beFormPast + "n’t")
                : NodeCorrector.replace(not, beFormPresent + "n’t", beFormPast + "n’t"));
            }
            if (!pastSimpleOnly) {
              match = match.withCorrector(NodeCorrector.replace(not, haveForm + "n’t been"));
            }
          }
        }
        
        // The verb's head is null at the root, so the null check guards the obj test below.
        Node head = verb.head();
        // 'the job does not stop\start\finish the process', possible but rare
        // example: "Hot Patch does not bound properly to GL_TEXTURE_2D if texture size if not a power of 2."
        boolean allowActive = !subj.hasHeadRelation("nsubj:pass") &&
                              (head == null || !head.hasHeadRelation("obj")) &&
                              !Semantics.rareIntransitiveMeaning.matches(verb) && !definitelyTransitive.matches(verb);
        // A VBN verb also gets "have" inserted before "not", as in "not got" to "have not got",
        // unless only past simple is allowed.
        if (full && allowActive) {
          if (!perfectOnly) {
            match = match.withCorrector(NodeCorrector.insertBefore(not, doForm + " ").join(toBase));
          }
          if (verb.hasPos("VBN") && !pastSimpleOnly) { // 'not got' -> 'have not got'
            match = match.withCorrector(NodeCorrector.insertBefore(not, haveForm + " "));
          }
        }
        if (contracted && allowActive) {
          if (!perfectOnly) {
            match = match.withCorrector(NodeCorrector.replace(not, doForm + "n’t").join(toBase));
          }
          if (verb.hasPos("VBN") && !pastSimpleOnly) {
            match = match.withCorrector(NodeCorrector.replace(not, haveForm + "n’t"));
          }
        }
        
        // Every suggestion above is an alternative corrector on the same match. If no branch
        // applied, the match is returned with only the message.
        return match;
    });
  }

  /**
   * Forms of at least two characters ending in "s".
   */
  final static NodePattern endsWithS = N.form(".+s");
  /**
   * Drops the final character and keeps the match only when the tagger tags that shorter word as a
   * proper noun; otherwise it returns null and the match fails. "Johns" becomes "John" with "’s"
   * inserted after, so callers must ensure the form ends in "s" first.
   */
  final static NodePattern removePluralInProperName = custom((node, match) -> {
    String sgName = node.form().substring(0, node.form().length() - 1);
    if (!node.tree().treeSupport().tagToken(sgName).hasPos("NNP")) return null;
    return match.withCorrector(NodeCorrector.replace(node, sgName)
           .join(NodeCorrector.insertAfter(node, "’s"))
    );
  });

  /**
   * Four branches: a detached apostrophe after a noun, a plural possessor that its determiner or
   * "one" makes singular, a compound that should be possessive, and "’s" after a regular plural
   * that should take an apostrophe only.
   */
  static NodePattern possessiveIssues() {
    NodePattern noTrailingWs = N.noSpaceAfter();
    // onlyApos stands for apostrophe-like tokens and is reused both for matching and inside the
    // back-scan lambda below.
    NodePattern anyApostrophe = onlyApos;
    NodeCorrector.Relative insertApostropheS = NodeCorrector.insertAfter(anchor(), "’s");
    // For a possessor ending in "s", such as "James", two fixes come out: "James’" and "James’s".
    // Other possessors get only "’s".
    NodePattern fixSingularPossessor = N.andOptionally(endsWithS.correct(NodeCorrector.insertAfter("’")))
                                        .correct(insertApostropheS);
    // "masters degree" becomes "master’s degree": the noun is first inflected to singular, then
    // "’s" is appended.
    NodeCorrector.Relative pluralToSingularPossessor = NodeCorrector.inflect("NN").join(insertApostropheS);

    // "Valentines day" or "St Patrick day". A form ending in "s" goes through
    // removePluralInProperName; otherwise "’s" is simply appended.
    NodePattern saintAsCompound = or(
      // "Valentine's day"
      N.label("EVENT").formCaseSensitive("Valentines?").withHeadRelation("compound"),
      N.withHeadRelation("compound|flat")
        .directlyAfter(N.formCaseSensitive("St\\.?|Saint").withHeadRelation("compound"))
        .directlyBefore(N.form("day|cathedral|church"))
        .andNot(endsWithS.pos("NNP"))
    ).andOr(endsWithS.and(removePluralInProperName), N.correct(insertApostropheS));
    
    // A capitalized word linked to its head as a direct pre-head modifier or through flat. It must
    // be a saint/event compound, a person name compounded with an uncountable noun or "idea", or a
    // name before "disease"/"law" ("Parkinson disease" becomes "Parkinson’s disease").
    NodePattern personalNameAsCompound = capitalized.andOr(
      N.directlyBeforeHead().noDependents(".*", N.afterHead()),
      N.withDependent("flat", N.directlyAfterHead()),
      N.withHeadRelation("flat").directlyAfterHead()
    ).andOr(
      saintAsCompound,
      nerPerson.pos("NNP").noPotentialPos("JJ|NNS")
        .withHead("compound", 
          // uncountables: 'gold is money's natural medium'
          or(definitelyUncountableNoun, N.form("idea")).noDependents("nmod:poss", N.withDependent("case"))
            .andNot(capitalized)) 
        .and(fixSingularPossessor),
      or(
        N.directlyBeforeHead().withHead("compound|nmod(:poss)?", diseaseLaw.noHeadRelation("compound")),
        N.withDependent("flat", diseaseLaw.directlyAfterHead())
      ).noDependents("compound").andOr(                   
        endsWithS.and(removePluralInProperName),
        N.pos("NNP")
          .andOr(
            N.noPotentialPos("JJ"),
            N.formCaseSensitive("Graham")) // "My Graham Bell's"
          .noForm("labou?r") // "the Labours of Hercules"
          .andNot(endsWithS)
          .correct(insertApostropheS)
      )
    ).trace("personalNameAsCompound");

    // 'masters in PHR'
    NodePattern academicDegreeAsCompound = N.lemma("master|bachelor|associate").andOr(
      endsWithS.andOr(
        // "a new master's"
        N.withDependent("det", N.form("an?")),
        possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))
      ).correct(pluralToSingularPossessor),
      N.pos("NNP?|JJ")
        .and(possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?"))))
        .correct(insertApostropheS)
    );

    // Role nouns before "guide" or "block": "teacher guide" becomes "teacher’s guide", and plural
    // "students guide" becomes "student’s guide". "admin" and "developer" are left out of the
    // singular branch.
    NodePattern humanLikeNounAsCompound = or(
      academicDegreeAsCompound,
      N.lemma("artist|doctor|musician|reader|hitchhiker|(di)?rector|president|driver|producer|extremist|refugee|farmer|soldier|student|teacher|admin(istrator)?|" +
              "professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|" +
              "blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|researcher|careerist|" +
              "governor|counsel|warden|harbormaster|conductor|" +
              "officer|captain|superintendent|senior|official|" +
              "philosopher|logician|scientist|architect|dean|mayor|specialist|analyst|notary|registrar|" +
              "clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer|" +
              "representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador|attorney|speaker|" +
              "volunteer|builder|nurse|midwife|secretary|master|bachelor|associate|beginner|amateur|" +
              "woman|girl(friend)?|dudette|lady|princess|queen|man|boy(friend)?|dude|guy|(lord|prince)(ling)?|king|c[sz]ar|tzar")
        .directlyBeforeHead()
        .withHead("compound", N.lemma("guide|block"))
        .andOr(N.noForm("admin(istrator)?|developer").pos("NNP?").and(fixSingularPossessor),
               N.pos("NNS").correct(pluralToSingularPossessor))
    ).trace("humanLikeNounAsCompound");
    
    // "somebodys", "someone elses" and "ones" in possessive or compound slots. The regex keeps all
    // but the final "s" and appends "’s", so "elses" becomes "else’s". Words touching a no-space
    // hyphen are skipped.
    NodePattern pronounAsCompound = or(
      N.form("(some|every|any|no)(thing|body|one)s").and(skipConjUp(N.beforeHead().withHead("nmod:poss", N.pos("NN.*")))),
      N.form("elses").directlyAfter(or(someAnyEveryNoAnimate, someAnyEveryNoAnimateSeparate))
       .directlyBefore(N.pos("NN.*")),
      N.form("ones").withHeadRelation("nmod:poss|compound")
    ).andNot(or(N.directlyAfter(noSpaceHyphen), N.directlyBefore(noSpaceHyphen)))
      .correct(NodeCorrector.regexReplace("(.+)s", "$1’s")).trace("pronounAsCompound");
    
    // Branches are alternatives; each sets its own message and corrector.
    return or(
      // a detached apostrophe after a noun
      anyApostrophe.spaceAfter().noSpaceBefore().andNot(PUNCT).includeIntoReport()
        .directlyAfter(N.pos("NN.*").includeIntoReport()).andOr(
          N.directlyAfter(N.beforeHead().andNot(endsWithS)).andNot(custom(apos -> apos.back().skip(1).anyMatch(n -> anyApostrophe.matches(n) && noTrailingWs.matches(n)))) 
            .andNot(N.directlyBefore(N.form(ToggleContraction.CONTRACTION_SUFFIXES)
              .withHeadRelation("cop|aux|aux:pass")
            )).noLabel(".*")
            .andNot(N.directlyAfter(capitalized).directlyBefore(capitalized))
            .andNot(N.directlyBefore(N.noPos())) // "If any of the string's are null"
            .andNot(TreeMigration.revise("is the apostrophe tokenization fixed?", N.after(N.form(".+['’`‘].+"))))
            .andOr(N.directlyBefore(N.form("s")).and((node, match) -> {
              // node is the apostrophe itself, so removing its last character leaves only whatever
              // came before the apostrophe.
              String nodeForm = node.form();
              String replacement = nodeForm.substring(0, nodeForm.length() - 1) + "’s";
              // Replaces the apostrophe and the following "s" token with one "’s": "Tom' s car"
              // becomes "Tom’s car".
              return match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), replacement))
                          .withMessage("An extra space before 's'?");
            }),
            N.message("Unmatched apostrophe?").correct(NodeCorrector.replace("", "’s"))),
        N.directlyAfter(N.pos("NNS").withHeadRelation("nmod:poss").andOr(
          N.withDependent("det", sgRequiringDet),
          // "one inmate's statements" but "several Gods"
          N.withDependent("nummod", Number.one1.andNot(N.directlyBefore(HYPHEN_LIKE_NODE))).andNot(Number.withOneOfNummod)))
          .and((apos, match) -> {
            // The plural possessor is the token right before the apostrophe, as in "one inmates'
            // statements".
            Node noun = apos.neighbor(-1);
            String singular = PluralsInCompounds.toRegularSingular(noun);
            // Without a regular singular the lambda returns null and the match is dropped.
            // Otherwise the noun and apostrophe become "inmate’s".
            return singular == null ? null : 
              match.withMessage("Did you mean a single '" + singular + "'?")
                   .withCorrector(NodeCorrector.replaceNodes(noun, apos, singular + "’s"));
          })
      ),
      or(personalNameAsCompound,
         humanLikeNounAsCompound,
         pronounAsCompound)
        .noDependents("case", N.afterHead())
        .andNot(N.directlyBefore(apostropheS))
        .message("Missing a possessive apostrophe?"),
      apostropheS.directlyAfter(
        noTrailingWs.pos("NNS").and(endsWithS).noPos("NNP?").andNot(nerPerson) // words ending with 's' could be incorrectly tagged as plural
      ).message("Plural possessive is formed with an apostrophe only").directlyAfter(N.correct(NodeCorrector.inflect("NNS", "NN"))).correct(NodeCorrector.replace("’"))
  );
  }

  /**
   * "Since 2017 to 2019" describes a closed interval, so "since" is replaced with "from". Both
   * endpoints must match singleYearCD.
   */
  static NodePattern sinceCDtoCD() {
    // "Since 2017 to 2019 ..." -> "From 2017 to 2019"
    NodePattern sinceCD2CD = singleYearCD.withDependent("case", N.form("since").correct(NodeCorrector.replace("from")))
      .directlyBefore(N.form("to|till").directlyBefore(singleYearCD));
    return sinceCD2CD.message("Use 'from' because the time period is finished");
 }

  static NodePattern conditional() {
    // Polite or hypothetical uses where "would"/"will" after "if" is idiomatic: "if you would be
    // so kind", "if you prefer", "if you would rather".
    NodePattern polite = or(
      // "if you would be so kind"
      N.inFormSequence(2, "be", "so", "kind"),
      N.lemma("prefer").withDependent("nsubj", N.form("you")),
      N.withDependent("advmod", N.form("rather"))
    );
    // The aux of the clause that "if" introduces must have lemma "will". In a root clause or a
    // general advcl, willToPresent rewrites "If it will rain" to "if it rains". A "what if" advcl
    // also offers past tense. A main clause with 'd/would gets the Past Simple message, or Past
    // Perfect with "have". Reporting verbs, imperative main clauses, argument clauses and polite
    // forms are excluded.
    return N.form("if").andNot(N.directlyAfter(N.form("as")))
            .andNot(N.directlyBefore(N.form("only")))
            .andNot(N.directlyBefore(colon.and(lastToken)).trace("if-clauses listed in the next sentences"))
            .andNot(WordConfusion.ifInWhCoordination)
            .withHead("mark", N.anyPos().noForm("like") // "if like you would have known"
              // "every object would otherwise be black"
              .withDependent("aux", N.lemma("will").andNot(N.inFormSequence(0, "would", "otherwise", "be")))
              .andOr(
                ROOT.message(CONDITIONAL_ISSUES_MESSAGE).and(TenseChanges::willToPresent),
                N.withHead("advcl", ROOT.form("what"))
                  .message("Consider using the present tense for likely conditions or past simple tense for hypotheticals")
                  .and(TenseChanges::willToPresent).and(TenseChanges::nonPastToPast),
                N.withHead("advcl", N.noForm("like|appreciate").noDependents("aux", N.form(".+ll").lemma("will")).and(possiblySkipDown("ccomp", N.withDependent("aux", N.form(".+d").lemma("will")).andOr(
                  N.noDependents("aux", N.form("have")).message("Consider using Past Simple in a hypothetical condition"),
                  N.withDependent("aux", N.form("have")).message("Consider using Past Perfect in an expired condition")
                )))).and(TenseChanges::nonPastToPast),
                N.withHeadRelation("advcl").andNot(N.inFormSequence(3, "you", "would", "n[o'’`‘]t", ".*").withHead("advcl", EnglishTreePatterns.imperativeVB))
                  .message(CONDITIONAL_ISSUES_MESSAGE).and(TenseChanges::willToPresent)
              )
              .andNot(N.withHead(or(N.lemma("tell|say|see|wonder|ask|know|decide|determine|warn|notify|report|highlight"), N.form("idk|dunno"),
                                    N.pos("JJ").directlyBefore(N.form("if")).noDependents("aux.*"))))
              // "if you are using Gradle, make sure..."
              .andNot(N.afterHead().withHead("advcl", EnglishTreePatterns.imperativeVB))
              .andNot(isArgument.trace("isArgument"))
              .andNot(polite)
              .andNot(N.withDependent("nsubj.*", N.form("you")).withHead(N.withDependent("aux"))))
    ;
  }
  
  /**
   * Replaces "what" with "which" in "what of them is", where an of-phrase with a plural noun or
   * third-person object pronoun selects from a set. It requires a singular finite verb.
   */
  static NodePattern whatOfConfusion() {
    return N.form("what").correct(NodeCorrector.replace("which"))
      .withDependent("nmod", N.pos("NNS|PRP_O3P").withDependent("case", N.form("of")))
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
        // the finite verb of the clause must be singular
        custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.singular))
      .message(WHAT_WHICH_CONFUSION);
  }
  
  /**
   * "how it looks like": "how" is marked through an xcomp chain. Fixes replace it with "what" and
   * delete "like", giving "what it looks like".
   */
  static NodePattern howWhatLookLikeConfusion() {
    return N.lemma("look").and(skipUp("xcomp",
      or(N.withDependent("mark|advmod|obl", N.form("how").markAs("How")),
         N.withHead("advcl:relcl", N.form("how").markAs("How")))
    )).and(NodePattern.markedNodeMatches("How", N.includeIntoReport().correct(NodeCorrector.replace("what"))))
       .withDependent("obl", N.form("like").includeIntoReport().correct(NodeCorrector.replace(""))) // "how it looks like" -> "what it looks like"
      .message(HOW_WHAT_LOOK_LIKE_CONFUSION);
  }
  
  /**
   * Unions two rules: future forms in time clauses, and past simple where "while" calls for the
   * progressive.
   */
  static NodePattern temporalClauses() {
    NodePattern futureToPresent = or(
      // "When I will tell her", "until i will go home to eat"
      or(N.form("when|until|before|after|once"), N.inFormSequence(2, "as", "soon", "as")).markAs("Conj")
        .withHead("mark|advmod", withWill.withHead("advcl", 
          or(skipUp("advmod", withWill.noDependents("obl", Semantics.timeUnits.afterHead().before("Conj"))),
              ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")))
          .and(TenseChanges::willToPresent)),
      or(Semantics.timeUnits.withDependent("det", N.form("the")), N.inFormSequence(2, "by", "the", "time")).withHead("obl.*", withWill)
        .withDependent("acl:relcl", withWill.and(TenseChanges::willToPresent))
    ).message(FUTURE_IN_SUBORDINATE_MESSAGE);
    
    NodePattern whileWithProgressive = N.pos("VBD").lemma("go|walk|drive|sleep|live|work|store|expand|run|study|practice|research|prepare|clean|pack|" +
      "paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store|" +
      "sit|stand|lie|lean|hunch|kneel|crouch")
      .noDependents("cop|aux|aux:pass")
      .withDependent("mark", N.form("while").andNot(N.directlyAfter(comma)).includeIntoReport(ReportingKind.Hover))
      // known gap: "and when we were toking and were talking about this old movie" 
      .afterHead()
      .withHead("advcl",
        N.noDependents("cop|aux|aux:pass").andOr(
          Semantics.singleActionInThePast,
          N.pos("VBD")
            .withDependent("advmod|compound:prt", N.pos("RB").directlyAfterHead())))
      .and((node, match) -> simpleToProgressive(node, match)).message("Use Past Progressive with 'while' to denote an ongoing action in the past");

    return or(futureToPresent, whileWithProgressive);
  }
  
  /**
   * Finds "anyone who will do X will need": the relative clause is on an any/every pronoun or
   * determiner, and the main verb also uses "will" or is a copular adjective. "will" becomes
   * present tense. A "what" pronoun is excluded.
   */
  static NodePattern universalRelativeClause() {
    return withWill.withHead("acl:relcl", or(N.form("(any|every)(one|body|thing)"), N.withDependent("det", N.form("(any|every)")))
                                          .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", or(withWill, N.pos("JJ").withDependent("cop", N.pos("VB[ZP]?")))))
        // possible variations: "anyone who will do anything will need to find help"
        .withDependent("nsubj|obj", N.pos("WP").noForm("what")).and(TenseChanges::willToPresent) // not "What every one will do"
        .message(FUTURE_IN_SUBORDINATE_MESSAGE)
    ;
  }

  static NodePattern sequenceOfTenses() {
    // "ca" and "wo" cover the split forms of "can't" and "won't".
    NodePattern presentVerb = or(N.pos("VB[ZP]"), N.form("can?|wo|will|['’`‘]ll"));
    // Past verbs, excluding tokens also tagged as base/present or modal. The exception is "found"
    // with a subject, where that ambiguity is tolerated.
    NodePattern pastVerb = N.pos("VBD").andOr(N.noPos("VBP?|MD"), N.form("found").withDependent("nsubj"));

    // A past-tense know/think/believe/wish/hope main verb. A glued negation, as in "knew he
    // couldn't", is also reported. "already" and "did you know" are excluded.
    NodePattern mainClause = ROOT.lemma("know|aware|think|believe|wish|hope|allege").and(addAuxVerbs(pastVerb
                     .markAs("Past").includeIntoReport(ReportingKind.Hover)
                     // 'knew he couldn't'
                     .andOptionally(N.noSpaceAfter().directlyBefore(negation.includeIntoReport(ReportingKind.Hover)))
    )).noDependents("advmod", N.form("already")).andNot(N.inFormSequence(2, "did", "you", "know"))
    .markAs("MainClause");
    // The present verb sits either in a ccomp with a subject after the main verb, or in a relative
    // clause on a wh-object. Fixes: "will"/"wo" become "would"; "’ll" is regex-rewritten to "’d",
    // so "we’ll" becomes "we’d"; other verbs go through nonPastToPast. Quotations between the
    // clauses, general truths and quantified subjects block the match.
    return addAuxVerbs(presentVerb.markAs("Present"))
           .andOr(
             N.afterHead()
               // gap: "I wish we would have learned about which function is called."
               .withHead("ccomp", mainClause)
               .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"), 
             N.withHead("acl:relcl", N.pos("WP").withHead("i?obj|obl", mainClause))
           ).noMatchUntil("MainClause", quotations)
            // "use httpd.conf to not follow symbolic links"
            .noDependents("mark", N.form("to"))
            .andNot(N.withPhraseStart(N.directlyAfter(or(colon, dashes))))
            .andOr(
              markedNodeMatches("Present", or(N.form("will|wo").correct(NodeCorrector.replace("would")),
                                              N.form(".ll").correct(NodeCorrector.regexReplace("(.)ll", "$1d")))), // "I thought we'll handle it" 
              custom(TenseChanges::nonPastToPast))
            .andNot(generalTruth)
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("det|amod", N.form("any|every|no|all")))
      .message(PAST_TENSE_SEQUENCE_MSG);
  }
  
}
