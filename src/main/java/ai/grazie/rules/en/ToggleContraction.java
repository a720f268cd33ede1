/*
 * Finds verb forms that can be contracted or expanded in dependency trees and suggests the change
 * that the contraction-use setting asks for. The pattern contractAlways matches full forms such as
 * "have not", "let us" and "we have", and attaches a corrector that contracts them. The pattern
 * decontractAlways matches contracted forms and attaches correctors that expand them, resolving
 * ambiguous "’s" and "’d" through the predicate. The method pattern() combines both patterns with
 * the setting: "always" and "never" report each match directly, while "consistently" records the
 * style each match shows in the shared checker, which checkDocument then compares across the
 * sentences. Every corrector is tagged with one of two batch keys, one for contracting and one for
 * expanding.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.document.ConsistencyChecker;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests contracted or expanded verb forms according to the configured contraction use:
 * always, never, or consistently within the same text.
 */
class ToggleContraction {

  /**
   * A regex alternation of auxiliaries whose negation is formed by appending "n’t". It serves as a
   * form regex and, in contractNegation, with String.matches, which needs the whole string to
   * match: "do" matches, "done" does not.
   */
  static final String simpleNegationContractions = "is|are|were|was|had|has|have|did|does|do|could|must|should|would|need";
  /**
   * These auxiliaries only appear in decontractAlways and not in contractNegation, so "mightn’t"
   * is expanded to "might not" but "might not" is never contracted.
   */
  static final String decontractOnly = "may|might|dare|ought";

  private static final String EXPAND_CONTRACTED_FORM = "Expand the contracted form into full one";
  private static final String USE_CONTRACTED_FORM = "Use the contracted form";

  // a modal heading an adverbial clause, e.g. "if you will"
  private static final NodePattern ifYouWill = NodePattern.N.pos("MD").withHeadRelation("advcl");

  /**
   * Each corrector built in this class is tagged batchCapable with one of these keys: contracting
   * fixes use the first, expanding fixes use the second.
   */
  private static final String BATCH_CONTRACT = "BatchContract";
  private static final String BATCH_DECONTRACT = "BatchDecontract";

  /** a conjunct coordinated with "but" */
  private static final NodePattern withBut = NodePattern.N.withDependent("cc", NodePattern.N.form("but"));

  /** "not" in a contrastive coordination: "that was not bad, but good" */
  private static final NodePattern contrastiveNot = NodePattern.or(
    NodePattern.N.directlyBefore(NodePattern.N.form("only")).andOr(
      CommonPatterns.firstChildPhrase.withHead("advmod", NodePattern.N.withHead("cc(:.*)?|advmod", CommonPatterns.possiblySkipDown("i?obj|obl", NodePattern.N.withDependent("conj", withBut)))),
      NodePattern.N.withHead(EnglishTreePatterns.clause.withDependent("conj", withBut))
    ),
    // not bad, but good
    NodePattern.N.withHead(NodePattern.N.withDependent("conj", withBut.andNot(EnglishTreePatterns.clause)))
  ).trace("not X, but Z emphatic negation");

  /**
   * Matches a verb directly before a "not" that is not contrastive and that has no aux dependent,
   * and replaces the verb and the "not" with one token, e.g. "have not" -> "haven’t". The second
   * alternative turns a single-token "cannot" into "can’t".
   */
  static final NodePattern contractNot = NodePattern.or(
    NodePattern.N.directlyBefore(
      NodePattern.N.form("not").andNot(contrastiveNot)
    ).noDependents("aux.*").and((node, match) -> {
      // A null result, e.g. for "may", makes the lambda return null, so the verb does not match
      // and no contraction is offered.
      String contracted = contractNegation(node.lowForm());
      return contracted == null? null :
             match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), contracted).batchCapable(BATCH_CONTRACT));
    }),
    NegativePhrases.singleTokenCannot.correct(NodeCorrector.replace("can\u2019t").batchCapable(BATCH_CONTRACT))
  );

  /**
   * Holds the text that follows the apostrophe in contracted forms: the suffixes handled by
   * decontractVerb, plus the "t" of "n’t".
   */
  static final Set<String> CONTRACTION_SUFFIXES = Set.of("t", "s", "re", "d", "ve", "m", "ll");

  /**
   * Irregular negations are listed explicitly, and other forms are checked against
   * simpleNegationContractions. For example, "will" gives "won’t", "does" gives "doesn’t", and
   * "may" gives null, meaning no contraction exists.
   */
  static @Nullable String contractNegation(String verbLowForm) {
    return switch (verbLowForm) {
      case "can" -> "can\u2019t";
      case "will" -> "won\u2019t";
      case "shall" -> "shan\u2019t";
      default -> verbLowForm.matches(simpleNegationContractions)? verbLowForm + "n\u2019t" : null;
    };
  }

  /**
   * The replaced span runs from the token before the anchor through the anchor, e.g. "let us go"
   * -> "let’s go". The noForm check keeps "let us know" unchanged.
   */
  private static final NodePattern contractLets = NodePattern.N.directlyAfter(EnglishTreePatterns.letUs
    .reportEverythingTouched()
    .noDependents("nsubj.*|mark", NodePattern.N.beforeHead()))
    .directlyBefore(NodePattern.N.noForm("know")) // "let us know"
    .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "let\u2019s").batchCapable(BATCH_CONTRACT));

  private static final NodePattern noDepsAfterEmphasized = NodePattern.N.noDependents(NodePattern.N.after("Emphasized").noHeadRelation("punct|conj|appos"));

  // contraction in contexts like 'that is all' -> "that's all" is pretty rare
  static final NodePattern thatIs = NodePattern.N.lemma("be").directlyAfter(NodePattern.N.form("that|this")).noDependents(NodePattern.N.afterHead());

  /**
   * Covers positions where a contraction would read wrongly, such as a phrase-final auxiliary, "as
   * it is now", a wh-word fronted before the copula, or a verb directly followed by an apostrophe
   * or quote. It is only used as an exclusion in contractVerb.
   */
  private static final NodePattern emphasizedAux = NodePattern.N.markAs("Emphasized").andOr(
    NodePattern.N.afterHead().withHead("cop|aux|aux:pass", noDepsAfterEmphasized),
    NodePattern.N.withHead("cop", NodePattern.or(
      NodePattern.N.withHeadRelation("acl:relcl").withDependent("case"),

      Semantics.timePoints.withDependent("mark", NodePattern.N.form("as|like")).and(noDepsAfterEmphasized).trace("not so X as it is now"),

      // Nowhere is freedom greater than in America
      // It's how they're doing it,
      NodePattern.N.before("Emphasized").noPos("W.*").withDependent("advmod|mark", NodePattern.N.pos("W.*")),
      NodePattern.N.pos("W.*").withHeadRelation("advmod")
    ).andNot(thatIs).noDependents()),
    EnglishTreePatterns.clause
      .lemma("be")
      .andOr(noDepsAfterEmphasized, NodePattern.N.withHeadRelation("acl:relcl").withDependent("obl", NodePattern.N.afterHead().andNot(NodePattern.N.withPrevSibling(NodePattern.N))))
      .andNot(thatIs),
    NodePattern.N.noSpaceAfter().directlyBefore(EnglishTreePatterns.aposOrQuote)
  );

  /**
   * Matches "there", "it" or "what" used as expletive or subject, or as the head of a copula
   * ("What’s cool is").
   */
  private static final NodePattern expletive = NodePattern.or(EnglishTreePatterns.tHere, NodePattern.N.lemma("it|what")).andOr(
    NodePattern.N.withHeadRelation("expl|nsubj"),
    // "What's cool is..."
    NodePattern.N.withDependent("cop")
  );
  // a unified set of subjects that can be contracted with a verb, copula, or negation
  private static final NodePattern pronounSubject =
    NodePattern.N.pos("PRP|WP").andOr(
      NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
      // a subject misparsed as the head of a relative clause containing its verb
      NodePattern.N.markAs("MisparsedSubj").withDependent("acl:relcl", NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.directlyAfter("MisparsedSubj")))
    ).noForm("which|one"); // 'which're you in' is unlikely

  /**
   * Shared by contractVerb and decontractVerb(Node): an apostrophe form is read as a verb
   * contraction only when it directly follows such a subject.
   */
  static final NodePattern afterSubjectOrExpletive = NodePattern.N.directlyAfter(NodePattern.or(expletive, pronounSubject));

  private static final NodePattern contractVerb = afterSubjectOrExpletive
    .lemma("be|have|will|shall")
    .and((node, match) -> {
      // "is" and "has" are contracted only when disambiguateS decides a single reading, so the
      // "’s" can later be expanded without doubt; "had" and "would" follow the same rule with
      // disambiguateD.
      Node predicate = getPredicate(node);
      String contracted =
        node.hasForm("is|has") && disambiguateS(node, predicate) != null ? "\u2019s" :
        node.hasForm("had|would") && disambiguateD(node, predicate) != null ? "\u2019d" :
        node.hasForm("are") ? "\u2019re" :
        node.hasForm("am") ? "\u2019m" :
        node.hasForm("have") ? "\u2019ve" :
        node.hasForm("will|shall") ? "\u2019ll" :
        null;
      // The subject, which is the previous token, and the verb are replaced by one token, e.g.
      // "we" + "have" -> "we’ve".
      return contracted == null ? null : match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-1), node, node.neighbor(-1).form() + contracted).batchCapable(BATCH_CONTRACT));
    }).andNot(NodePattern.N.form("has|is").directlyAfter(EnglishTreePatterns.apostropheS).trace("let's is suggested"))
    .andNot(NodePattern.N.noSpaceAfter().directlyBefore(EnglishTreePatterns.startsWithApostrophe.withHeadRelation("cop|aux|aux:pass")))
    .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.tHere).noForm("has|is|will"))
    .andNot(NodePattern.N.inFormSequence(1, "that|what", "are|have"))
    .andNot(NodePattern.N.inFormSequence(1, "what", "had").trace("'what'd' usually is 'what did'"))
    .andNot(NodePattern.N.directlyBefore(NodePattern.or(CommonPatterns.comma, EnglishTreePatterns.contractedNot)))
    .noHeadRelation("dep")
    // too complicated to know where we can contract and where not
    .andNot(emphasizedAux)
    .andNot(ifYouWill)
    .andNot(NodePattern.N.lemma("have").andOr(
      NodePattern.not(NodePattern.N.withHeadRelation("aux")),
      NodePattern.N.withHead(NodePattern.N.noPos("VB.*").noDependents("cop")) // you have to
    ));

  /**
   * Used both by pattern() and by the consistency checker when it rewrites a text into the
   * contracted style.
   */
  private static final NodePattern contractAlways = NodePattern.or(contractNot, contractLets, contractVerb);

  /// fused negations split into "ca"/"wo"/"sha" and "n't"
  private static final NodePattern cant = NodePattern.N.inFormSequence(0, "ca", EnglishTreePatterns.contractedNot.getFormRegex());
  /**
   * Each pattern anchors on the first part of the split token, e.g. "wo" followed by "n’t".
   */
  private static final NodePattern wont = NodePattern.N.inFormSequence(0, "wo", EnglishTreePatterns.contractedNot.getFormRegex());
  private static final NodePattern shant = NodePattern.N.inFormSequence(0, "sha", EnglishTreePatterns.contractedNot.getFormRegex());

  /** an auxiliary that stands before its subject. */
  private static final NodePattern auxBeforeSubject = NodePattern.N.markAs("Aux")
    .withHead("cop|aux|aux:pass", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", NodePattern.N.markAs("Subj")))
    .and(NodePattern.markedNodeMatches("Subj", NodePattern.N.after("Aux")));

  /**
   * "ca n’t" becomes "cannot". For "wo" and "sha", the replacement is decontractVerb's base verb
   * plus " not", e.g. "won’t" -> "will not". The auxBeforeSubject alternative carries no
   * corrector, which covers "won’t you", where "will not you" would be wrong.
   */
  private static final NodePattern decontractFusedNegation = NodePattern.or(
    cant.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "cannot").batchCapable(BATCH_DECONTRACT)),

    NodePattern.or(wont, shant).reportEverythingTouched().andOr(
      auxBeforeSubject,

      NodePattern.custom((aux, m) -> m.withCorrector(NodeCorrector.replaceNodes(aux, aux.neighbor(1), decontractVerb(aux).getFirst() + " not").batchCapable(BATCH_DECONTRACT)))
    )
  );

  /**
   * A verb directly after a negation is excluded from expansion in decontractAlways.
   */
  private static final NodePattern nonContractedAux = NodePattern.N.directlyAfter(EnglishTreePatterns.negation);
  /** An auxiliary after its own head verb: it's a suffix rather than a contraction */
  private static final NodePattern verbSuffix = NodePattern.N.withHeadRelation("aux(:pass)?").afterHead().trace("an auxiliary can't follow its own verb, so it's a suffix, e.g. \"rm\u2019d\"");

  /**
   * Matches "’s" directly after the root or after an object, where "’s" can stand for "does". In
   * decontractAlways this alternative carries no corrector.
   */
  static final NodePattern possiblyContractedDoes = NodePattern.N.directlyAfter(NodePattern.or(NodePattern.ROOT,
    NodePattern.N.withHeadRelation("obj")));

  /**
   * Contains the following alternatives. Split negations are expanded. "let’s" has its "’s"
   * replaced with " us". "n’t" after a listed auxiliary gives "X not", except for main-verb "have"
   * and an auxiliary before its subject ("doesn’t he"). "ai" is matched without a fix. "’d ’ve"
   * becomes " would have". A "’s" with a clausal complement becomes " is". A "’s" after an object
   * of a non-verb becomes " is", and other "’s" tokens are disambiguated. A "’d" not after a
   * subject gets no fix; otherwise both " had" and " would" are offered.
   */
  private static final NodePattern decontractAlways = NodePattern.or(
    decontractFusedNegation,
    // Let's go -> Let us go
    NodePattern.N.directlyAfter(EnglishTreePatterns.letS).reportEverythingTouched().correct(NodeCorrector.replace(" us").batchCapable(BATCH_DECONTRACT)),
    EnglishTreePatterns.contractedNot
      .includeIntoReport()
      .directlyAfter(
        NodePattern.or(
          NodePattern
            .or(NodePattern.N.form(simpleNegationContractions), NodePattern.N.form(decontractOnly))
            .andNot(EnglishTreePatterns.vbAposS)
            .andOr(
              NodePattern.N.lemma("have").andOr(
                // you don't have a choice
                NodePattern.N.withDependent("obj"),
                NodePattern.N.withHead("aux", NodePattern.N.pos("NN.*")).withDependent("nsubj")
              ),
              // "doesn't he"
              auxBeforeSubject,
              NodePattern.custom((node, m) -> m.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + " not").batchCapable(BATCH_DECONTRACT)))
            ),
          NodePattern.N.form("ai")
        )
      ).includeIntoReport(),

    NodePattern.N.inFormSequence(0, "['\u2019`\u2018]d", "['\u2019`\u2018]ve").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), " would have")),

    NodePattern.N.lemma("be|have|will|would").and((node, match) -> {
        // decontractVerb returns the token's own lower-cased form when it is not a contraction,
        // e.g. "is" gives "is".
        List<String> full = decontractVerb(node);
        // Returning null here keeps full forms such as "will" from matching this branch.
        if (full.getFirst().equals(node.lowForm())) return null;
        // Each candidate becomes one suggestion. Each is prefixed with a space because the
        // contraction token has no space before it: "it’s" -> "it is".
        return match.withCorrector(NodeCorrector.replace(node, prefixWithSpace(full)).batchCapable(BATCH_DECONTRACT));
      })
      .andNot(nonContractedAux),

    EnglishTreePatterns.apostropheS.withDependent("clausal_comp").correct(NodeCorrector.replace(" is")),

    NodePattern.N.withHeadRelation("cop|aux|aux:pass").andOr(
      EnglishTreePatterns.apostropheS.andNot(EnglishTreePatterns.itsConfusion)
        .andOr(
          NodePattern
            .N
            .directlyAfter(NodePattern.N.withHead("obj", NodePattern.N.noPos("VBP?").andNot(CommonPatterns.possiblySkipDown("aux", NodePattern.N.pos("VBN")))))
            .correct(NodeCorrector.replace(" is")),
          ToggleContraction.possiblyContractedDoes,
          // What's its potential?
          NodePattern.custom((node, m) -> m.withCorrector(NodeCorrector.replace(node, prefixWithSpace(decontractVerb(node.lowForm(), node, getPredicate(node)))))).andNot(NodePattern.N.inFormSequence(1, "do", ".s"))
        ),

      NodePattern.N.form("['\u2019`\u2018]d").andOr(
        // would that it were so
        NodePattern.not(afterSubjectOrExpletive),
        // you'd find a lot
        NodePattern.N.correct(NodeCorrector.replace(" had", " would"))
      )
    ).andNot(nonContractedAux).andNot(verbSuffix)
  );

  /**
   * Keeps the order of the forms, so the first suggestion stays the preferred reading.
   */
  private static List<String> prefixWithSpace(List<String> verbForms) {
    return StreamEx.of(verbForms).map(form -> " " + form).toList();
  }

  /**
   * The first part of a fused negation maps to its base verb. Apostrophe forms are expanded only
   * after a subject or expletive. Any other token returns its lower-cased form unchanged, which
   * callers take to mean "not a contraction".
   */
  static List<String> decontractVerb(@NotNull Node node) {
    if (cant.matches(node)) {
      return List.of("can");
    }
    if (wont.matches(node)) {
      return List.of("will");
    }
    if (shant.matches(node)) {
      return List.of("shall");
    }

    String form = node.lowForm();
    if (EnglishTreePatterns.startsWithApostrophe.matches(node) && afterSubjectOrExpletive.matches(node)) {
      // A "’s" that may be a misspelled "its" is left as it is.
      if (EnglishTreePatterns.itsConfusion.matches(node)) {
        // possibly a misspelled "its"
        return List.of(form);
      }

      return decontractVerb(form, node, getPredicate(node));
    }

    return List.of(form);
  }

  /**
   * substring(1) drops the leading apostrophe, so the form must have at least one character; "’ll"
   * gives "ll", which gives "will". When the "’s" or "’d" reading is undecided, both forms are
   * returned, with "is" and "would" first.
   */
  static List<String> decontractVerb(String contractedForm, @Nullable Node aux, Node predicate) {
    return switch (contractedForm.substring(1)) {
      case "s" -> {
        String single = disambiguateS(aux, predicate);
        yield single != null ? List.of(single) : List.of("is", "has");
      }
      case "d" -> {
        String single = disambiguateD(aux, predicate);
        yield single != null ? List.of(single) : List.of("would", "had");
      }
      case "re" -> List.of("are");
      case "m" -> List.of("am");
      case "ve" -> List.of("have");
      case "ll" -> List.of("will");
      default -> List.of(contractedForm);
    };
  }

  /**
   * Returns the head when the node is its copula, auxiliary or subject, e.g. "she is tired" gives
   * "tired"; otherwise it returns the node itself.
   */
  private static @NotNull Node getPredicate(Node contractable) {
    Node head = contractable.head();
    return head != null && contractable.hasHeadRelation("cop|aux|aux:pass|nsubj") ? head : contractable;
  }

  private static final NodePattern subjunctive = NodePattern.N.withDependent("advcl", NodePattern.N.withDependent("aux|aux:pass", NodePattern.N.form("had")));

  /**
   * Looks at the verb that follows the auxiliary in the predicate's chain of auxiliaries, or at
   * the predicate itself if the auxiliary is last. If the auxiliary is not in that chain, indexOf
   * gives -1, so the first auxiliary is taken. A form tagged only VBN gives "had" ("we’d eaten"),
   * a form tagged both VBN and VB gives null ("we’d come"), and anything else gives "would".
   */
  private static @Nullable String disambiguateD(Node aux, Node predicate) {
    if (subjunctive.matches(predicate)) return "would";

    List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
    int nextIndex = auxVerbs.indexOf(aux) + 1;
    Node nextVerb = nextIndex < auxVerbs.size() ? auxVerbs.get(nextIndex) : predicate;
    Tree.Token nextIndependent = nextVerb.tagIndependently();
    if (nextIndependent.hasPos("VBN")) { // we'd eaten
      if (nextIndependent.hasPos("VB")) return null; // also a base form, e.g. "we'd come"
      return "had";
    }
    return "would";
  }
  /**
   * Each alternative marks the predicate as "Is" or "Has". A "been" reached through the
   * auxiliaries, or an object, means "has"; a gerund, a non-participle or a "by" phrase means
   * "is".
   */
  private static final NodePattern disambiguateS = NodePattern.or(
    CommonPatterns.possiblySkipDown("cop|aux|aux:pass", NodePattern.N.form("been")).markAs("Has"), // it's been
    NodePattern.or(
      NodePattern.N.pos("VBG"), // it's eating
      NodePattern.N.noPos("VBN"), // it's cold
      NodePattern.N.withDependent("obl.*", EnglishTreePatterns.byPP) // "it's built by..."
    ).markAs("Is"),
    NodePattern.N.pos("VBN").lemma("write").withDependent("nsubj:pass").markAs("Is"), // it's written like...
    NodePattern.N.form("got|changed").markAs("Has"), // most likely has + got/changed
    NodePattern.N.withDependent("obj").markAs("Has"), // it's got a job
    NodePattern.N.pos("VBN").withDependent("obl", Semantics.timeUnits.withDependent("case", NodePattern.N.form("for"))).markAs("Has"), // he's known her for a long time
    NodePattern.N.pos("VBN").andOr(
      NodePattern.N.withDependent("xcomp", NodePattern.N.withDependent("mark")),
      NodePattern.N.withDependent("obl").noDependents("nsubj"),
      NodePattern.N.form("taken").withDependent("nsubj:pass")
    ).noForm("sampled").markAs("Is")
  );

  /**
   * When the verb is its own predicate, as in "he’s", the reading is "is". A match marked "Is"
   * wins over one marked "Has", and no match gives null, which leaves both readings open.
   */
  private static @Nullable String disambiguateS(@Nullable Node aux, Node predicate) {
    if (predicate == aux) return "is"; // 'he's'
    NodeMatch match = disambiguateS.match(predicate);
    if (match != null) {
      if (match.findMarkedNode("Is") != null) return "is";
      if (match.findMarkedNode("Has") != null) return "has";
    }
    return null;
  }

  private enum ContractionStyle {contracted, full}

  /**
   * Rewrites a node into the requested style by running contractAlways for the contracted style
   * and decontractAlways for the full style; SingleFix.from receives the match, which may be null.
   */
  private static final ConsistencyChecker<ContractionStyle> consistency = new ConsistencyChecker<>(ContractionStyle.class, EnglishMetadata.contractionConsistency) {
    @Override
    protected @Nullable SingleFix correctStyle(ContractionStyle style, Node node) {
      return SingleFix.from((style == ContractionStyle.contracted ? contractAlways : decontractAlways).match(node));
    }

    @Override
    protected String quickFixMessage(ContractionStyle style) {
      return style == ContractionStyle.contracted ? "Use unambiguous contracted forms everywhere" : "Use full forms everywhere";
    }
  };

  /**
   * When contractAlways matches, the text uses a full form, so "full" is recorded; when
   * decontractAlways matches, "contracted" is recorded. With "always" or "never", the matches are
   * reported with their messages instead.
   */
  private static NodePattern pattern() {
    NodePattern possiblyOpeningQuotation = EnglishTreePatterns.quotations.noSpaceAfter();
    NodePattern possiblyClosingQuotation = EnglishTreePatterns.quotations.noSpaceBefore();

    // Tokens right after an opening quotation mark or right before a closing one are left out, so
    // quoted speech does not affect the consistency count.
    NodePattern consistently = EnglishParameters.CONTRACTION_USE.withValue(EnglishParameters.ContractionUse.consistently.id())
      // quoted text isn't checked for consistency
      .andNot(NodePattern.N.after(possiblyOpeningQuotation))
      .andNot(NodePattern.N.before(possiblyClosingQuotation));

    return NodePattern.or(
      contractAlways.andOr(
        EnglishParameters.CONTRACTION_USE.withValue(EnglishParameters.ContractionUse.always.id())
          .message(USE_CONTRACTED_FORM),
        consistently.and(consistency.record(ContractionStyle.full))
      ),
      decontractAlways.andOr(
        EnglishParameters.CONTRACTION_USE.withValue(EnglishParameters.ContractionUse.never.id())
          .message(EXPAND_CONTRACTED_FORM),
        consistently.and(consistency.record(ContractionStyle.contracted))
      )
    );
  }

  /**
   * Holds the rule's identity, its examples and its description, and adds document-level
   * consistency checking on top of the sentence patterns.
   */
  static class ContractionRule extends DocumentRule.PatternRule {

    public ContractionRule() {
      super(
        "Style.ENFORCE_CONTRACTION_USE",
        "Check full and contracted word forms",
        generateDescription(RuleClient.FullyCapable),
        "https://dictionary.cambridge.org/grammar/british-grammar/contractions",
        ToggleContraction::pattern,
        new Example(
          "<b>Let us</b> go shopping like we <b>have not</b> done in years! (always contract)",
          List.of(
            "<b>Let\u2019s</b> go shopping like we <b>haven\u2019t</b> done in years! (always contract)"
          ),
          Map.of(
            EnglishParameters.CONTRACTION_USE, EnglishParameters.ContractionUse.always.id()
          )
        ),
        new Example(
          "<b>Let\u2019s</b> go shopping like we <b>haven\u2019t</b> done in years! (never contract)",
          List.of(
            "<b>Let us</b> go shopping like we <b>have not</b> done in years! (never contract)"
          ),
          Map.of(
            EnglishParameters.CONTRACTION_USE, EnglishParameters.ContractionUse.never.id()
          )
        )
      );

      // Marks the rule as a formality style check and maps it to the corresponding LanguageTool
      // rule with the setting value "never".
      this.styleFlavor(StyleFlavor.Formality);
      this.coveringLTRules(new LTRuleInfo("WIKIPEDIA_CONTRACTIONS", EnglishParameters.CONTRACTION_USE, "never"));
    }

    @Override
    public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
      // Uses the styles recorded by pattern() across all sentences to report forms that differ
      // from the text's prevailing style.
      return MatchingResult.from(consistency.checkConsistency(sentences, this, "Use contracted forms consistently"));
    }

    @Override
    public boolean shouldSuppressInCodeLikeFragments() {
      return false;
    }

    @Override
    public boolean isEnabledByDefault(RuleClient client) {
      // The rule is disabled by default, so a client has to turn it on.
      return false;
    }

    @Override
    public String getDescription(RuleClient client) {
      return generateDescription(client);
    }

    @Override
    public List<Example> getExamples(RuleClient client) {
      // The consistency example is appended only for clients that support metadata-based analysis,
      // which matches the "Consistently" entry in generateDescription.
      return StreamEx.of(super.getExamples(client))
        .append(client.supportsMetadataBasedDocumentAnalysis() ? List.of(consistencyExample()) : List.of())
        .toList();
    }

    private static Example consistencyExample() {
      // Both suggestions are consistent: one contracts everything and the other expands
      // everything.
      return new Example("<b>I am</b> glad <b>I\u2019ve</b> come here. (contract consistently)",
                         List.of("<b>I\u2019m</b> glad <b>I\u2019ve</b> come here. (contract consistently)",
                                 "<b>I am</b> glad <b>I have</b> come here. (contract consistently)"
                         ),
                         Map.of(EnglishParameters.CONTRACTION_USE, EnglishParameters.ContractionUse.consistently.id())
      );
    }

    private static String generateDescription(RuleClient client) {
      // The "Consistently" list item appears only when the client supports metadata-based document
      // analysis.
      return "Check the style configured via '" + EnglishParameters.CONTRACTION_USE.displayName() + "' setting: " +
             "Contractions help make your writing sound more informal and conversational.\n<ul>\n" +
             "<li>Always: contractions are suggested whenever possible.\n" +
             "<li>Never: expanded forms are suggested as replacements for contracted forms.\n" + (client.supportsMetadataBasedDocumentAnalysis() ?
             "\n<li>Consistently: contracted and expanded forms are both accepted as long as they are consistent within the same text." : "") +
             "\n</ul>";
    }
  }
}
