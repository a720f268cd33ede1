/*
 * Enum for the two sides of a paired mark (opening or closing parenthesis or quote). checkSpace
 * builds a node pattern that, for the mark it is tested on, reports either missing whitespace on
 * the outer side or extra whitespace on the inner side, and attaches a raw-replace corrector. The
 * static patterns describe emoticon-like parentheses, which are excluded from that check.
 * guessMisformattedQuoteKind uses the parity of identical quotes on each side to decide which side
 * a quote belongs to.
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Whether an opening or closing parenthesis or quote is being checked.
 */
public enum PairedPunctuation {
  Opening, Closing;

  /**
   * A neighbor matching this pattern cancels the missing-space report.
   */
  private static final NodePattern punctLike = NodePattern.or(NodePattern.PUNCT, CommonPatterns.punctForm, CommonPatterns.EMOJI);
  static final NodePattern smileyStart = NodePattern.N.form("[:;]").noSpaceAfter();
  /**
   * Parentheses that probably belong to emoticons such as ";)" or ":(", a second "(" glued to a
   * first, or an unpaired ")"; checkSpace ignores these.
   */
  public static final NodePattern smileyParen = NodePattern.or(
    CommonPatterns.parenthesis.directlyAfter(smileyStart),
    NodePattern.N.form(":[()]|[()]:"),
    CommonPatterns.openingParen.noSpaceBefore().directlyAfter(CommonPatterns.openingParen),
    CommonPatterns.unpairedClosingParen
  );

  /**
   * Counts identical quote forms before and after the node. An even count before means the quote
   * opens; an even count after means it closes. In 'a "b" c', the first quote has 0 before (even)
   * and 1 after (odd), so it is Opening. Equal parities give null.
   */
  static @Nullable PairedPunctuation guessMisformattedQuoteKind(Node quote) {
    boolean opening = StreamEx.of(quote.back().skip(1))
      .filter(n -> n.form().equals(quote.form()))
      .count() % 2 == 0;
    boolean closing = StreamEx.of(quote.forward().skip(1))
      .filter(n -> n.form().equals(quote.form()))
      .count() % 2 == 0;
    if (opening == closing) return null; // being fooled by an apostrophe inside quotes or something
    return opening ? Opening : Closing;
  }

  /**
   * Converts this closing form to its opening form, then finds the nearest earlier quote of any
   * kind. The result is true only if that quote is the matching opener.
   */
  private static boolean closesAnOpenQuote(Node quote) {
    String openingForm = quote.tree().treeSupport().getAllQuotes().closingToOpening(quote.form());
    Node prev = StreamEx.of(quote.back().skip(1)).findFirst(Quotes.ANY::matches).orElse(null);
    return prev != null && prev.form().equals(openingForm);
  }

  public NodePattern checkSpace(String missingWsMessage, String extraWsMessage) {
    return NodePattern.custom((node, match) -> {
      Node prev = node.prevNode();
      Node next = node.nextNode();
      int start = node.startOffset();
      int end = node.endOffset();
      int prevEnd = prev == null ? start : prev.endOffset();
      int nextStart = next == null ? end : next.startOffset();
      boolean opening = this == Opening;

      // Missing space means an opening mark touches the previous node, or a closing mark touches
      // the next one, and neither neighbor is punctuation or emoji. This condition also guarantees
      // prev is non-null when opening and next is non-null when closing, as the checks below rely
      // on.
      if ((opening ? (prev != null && prevEnd == start) : (next != null && end == nextStart))
        && !punctLike.matches(prev) && !punctLike.matches(next)) {
        if (opening && "(".equals(node.form())) return null;
        if (opening && "(".equals(prev.form())) return null;
        if (!opening && ")".equals(node.form())) return null;
        if (!opening && ")".equals(next.form())) return null;

        // a closing mark directly followed by a dot-prefixed token isn't reported
        if (!opening && next.form().startsWith(".")) return null;

        if (prev != null && "=".equals(prev.form())) return null;

        // The report runs from the previous node's start (or the mark itself) to the mark's end
        // when opening, and to the next node's end when closing.
        TextRange reported = new TextRange(prev != null ? prev.startOffset() : start, opening ? end : next.endOffset());
        NodeMatch warning = match.withMessage(missingWsMessage).withReportedRange(reported, node.tree());
        // The quote touches the wrong neighbor and has a space on its other side. For a closing
        // quote, the gap from prevEnd to nextStart is replaced by the quote plus a space. For
        // example, 'hi "x' becomes 'hi" x' when the quote closes an open one.
        if (Quotes.ANY.matches(node) && (opening ? nextStart > end : prevEnd < start)) {
          // a quote spaced on the wrong side: move the space only if it closes an open quote
          if (!opening && closesAnOpenQuote(node)) {
            return warning.withCorrector(NodeCorrector.rawReplace(new TextRange(prevEnd, nextStart), node.form() + " "));
          }
          return null;
        }
        // Otherwise one space is inserted before an opening mark or after a closing one.
        return warning.withCorrector(NodeCorrector.rawReplace(TextRange.fromLength(opening ? start : end, 0), " "));
      }
      // Extra space means a gap after an opening mark, or a gap before a closing mark.
      if (opening ? end < nextStart : prevEnd < start) {
        if (smileyParen.matches(prev)) return null;

        if (!opening && Quotes.ANY.matches(node)) {
          if (nextStart > end && prev.form().matches("[;:]")) return null;
          if (end == nextStart) {
            if (next != null && !CommonPatterns.punctOrEmoji.matches(next)) return null; // likely an apostrophe inside a word
          }
        }
        // The gap on the inner side of the mark; the corrector deletes it.
        TextRange spaceRange = new TextRange(opening ? end : prevEnd, opening ? nextStart : start);
        // the gap consists only of zero-width spaces
        if (spaceRange.substring(node.tree().text()).chars().allMatch(c -> c == 8203)) return null;

        // For a closing mark, the highlight starts at the word before the gap, so the stray space
        // is shown in context.
        TextRange reportedRange = new TextRange(opening ? start : CommonPatterns.withPrevWord(prev).start(), opening ? next.endOffset() : end);
        return match.withMessage(extraWsMessage)
          .withReportedRange(reportedRange, node.tree())
          .withCorrector(NodeCorrector.rawReplace(spaceRange, ""));
      }
      return null;
    })
      // Exceptions for parentheses
      .andNot(smileyParen)

      // closing parenthesis right after a comma
      .andNot(CommonPatterns.closingParen.directlyAfter(CommonPatterns.comma))
      .trace("PairedPunctuation.checkSpace");
  }
}
