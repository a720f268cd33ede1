/*
 * Refines token readings in a parsed tree using each node's dependency relation to its head, so
 * that parts of speech fit the syntax. It walks currentNodes() and skips nodes without a head. For
 * each dependent it first applies lexical fixes and restores readings, then prunes readings on the
 * dependent or head according to the relation. The inherited tree is returned at the end.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.List;

class RussianTreeDisambiguator extends TreeDisambiguator {

  RussianTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    // Finite verb tags: past, real or future forms.
    String finiteVerb = "VB:(Past|Real|Fut).*";
    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;

      // For the form браку, readings matching .*2P.* are removed when possible.
      if ("браку".equals(dep.lowForm())) {
        dep = removeIfPossible(dep, ".*2P.*");
      }
      if (head.lowForm().startsWith("вод") && head.hasLemma("вод")) {
        //добавляем чтения леммы «вода» вместо «вод»
        var voda = head.tagIndependently().tokenReadings().stream()
          .filter(l -> "вода".equals(l.lemma()))
          .toList();
        // The вод readings are dropped only after вода readings were found and added, so the head
        // keeps at least the added вода readings.
        if (!voda.isEmpty()) {
          head = addReadings(head, voda);
          head = removeReadings(head, head.tokenReadings().stream().filter(r -> "вод".equals(r.lemma())).toList());
        }
      }
      String rel = dep.headRelation();
      // An amod or det dependent of a head whose case marker matches izZa regains any ADJ:
      // readings that independent tagging finds but its current readings lack, before the pruning
      // below can act on it.
      if (rel.matches("amod|det") && Case.izZa.matches(head.findSingleDependent("case"))) {
        List<Tree.Reading> currentReadings = dep.tokenReadings();
        List<Tree.Reading> missingAdjectiveReadings = dep.tagIndependently().tokenReadings().stream()
          .filter(r -> r.pos() != null && r.pos().startsWith("ADJ:"))
          .filter(r -> !currentReadings.contains(r)).toList();
        dep = addReadings(dep, missingAdjectiveReadings);
      }

      // For nominal relations the dependent loses short-adjective and finite-verb readings.
      if (rel.matches("nsubj(:pass)?|i?obj|obl(:agent)?|nmod|compound")) {
        removeIfPossible(dep, "ADJ:Short:.*|" + finiteVerb);

        if (rel.startsWith("nsubj")) {
          if (head.hasPos("ADJ:Comp")) {
            head = removeIfPossible(head, "ADJ:Short:.*");
          }
          if (head.hasForm("были")) { //глагол, а не существительное «быль»
            head = removeIfPossible(head, "NN.*");
          }
          // Family-name noun readings are kept on a subject's head only when the head is
          // capitalized.
          if (!CommonPatterns.capitalized.matches(head)) {
            head = removeIfPossible(head, "NN:Fam.*");
          }
        }
        if (rel.equals("obj")) {
          removeIfPossible(head, "PT_Short:.*");
        }
      } else if (rel.matches("cop|aux.*")) {
        head = removeIfPossible(head, finiteVerb);
        if (head.hasPos("ADV")) {
          removeIfPossible(head, "NN.*");
        }
      } else if (rel.equals("amod")) {
        removeIfPossible(head, "VB.*");
        removeIfPossible(dep, "NN.*");
      } else if (rel.equals("det")) {
        // With a det dependent, the head's verb readings are removed only when it has no object,
        // oblique or subject dependent.
        if (!head.hasDependent("i?obj|obl|nsubj.*")) {
          removeIfPossible(head, "VB.*");
        }
        removeIfPossible(dep, "NN.*");
      } else if (rel.matches("case|advmod")) {
        removeIfPossible(dep, "NN.*");
      }
    }
    return tree;
  }
}
