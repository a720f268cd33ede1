/*
 * Packs surface and tree facts about one node into an int bit set: root or punctuation relation,
 * dependents, capitalization, letters only, part-of-speech tags, position relative to the head,
 * and whitespace or line breaks on each side. The complementary pairs for dependents, tags, space
 * before and space after always set exactly one of their two bits, so a result is never zero,
 * which Node.flags relies on as its not-yet-computed marker.
 */
package ai.grazie.rules.tree;

/**
 * Single-bit flags describing a node, computed once and cached by Node.flags().
 */
class NodeFlags {
  static final int ROOT = 1;
  static final int PUNCT = 2;
  static final int NO_DEPENDENTS = 4;
  static final int HAS_DEPENDENTS = 8;
  static final int CAPITALIZED = 16;
  static final int LETTER_WORD = 32;
  static final int HAS_POS = 64;
  static final int NO_POS = 128;
  static final int BEFORE_HEAD = 256;
  static final int DIRECTLY_BEFORE_HEAD = 512;
  static final int AFTER_HEAD = 1024;
  static final int DIRECTLY_AFTER_HEAD = 2048;
  static final int SPACE_BEFORE = 4096;
  static final int SPACE_AFTER = 8192;
  static final int NO_SPACE_BEFORE = 16384;
  static final int NO_SPACE_AFTER = 32768;
  static final int LINE_BREAK_BEFORE = 65536;
  static final int LINE_BREAK_AFTER = 131072;
  /**
   * Relation ids are interned once, so calcFlags compares shorts rather than strings.
   */
  private static final short ROOT_REL_ID = HeadRelations.internKnown("root");
  private static final short PUNCT_REL_ID = HeadRelations.internKnown("punct");

  static int calcFlags(Node node) {
    int result = 0;
    if (node.headRel == ROOT_REL_ID) {
      result |= ROOT;
    } else if (node.headRel == PUNCT_REL_ID) {
      result |= PUNCT;
    }

    result |= node.dependents.isEmpty() ? NO_DEPENDENTS : HAS_DEPENDENTS;
    String form = node.form();
    // Only the first character decides CAPITALIZED.
    if (Character.isUpperCase(form.charAt(0))) {
      result |= CAPITALIZED;
    }

    if (isLetterWord(form)) {
      result |= LETTER_WORD;
    }

    result |= hasAnyPosTag(node) ? HAS_POS : NO_POS;
    int headIndex = node.headIndex;
    // The root gets none of the head-position bits. E.g. index 3 with head 4 gets BEFORE_HEAD and
    // DIRECTLY_BEFORE_HEAD, while index 6 with head 4 gets only AFTER_HEAD.
    if (headIndex >= 0) {
      int index = node.index;
      result |= index > headIndex ? AFTER_HEAD : BEFORE_HEAD;
      if (index == headIndex - 1) {
        result |= DIRECTLY_BEFORE_HEAD;
      }

      if (index == headIndex + 1) {
        result |= DIRECTLY_AFTER_HEAD;
      }
    }

    Node prev = node.prevNode();
    // The first node, and any node touching its predecessor, gets NO_SPACE_BEFORE instead.
    if (prev != null && prev.endOffset() != node.startOffset()) {
      result |= SPACE_BEFORE;
      if (containsLineBreak(node.tree().text(), prev.endOffset(), node.startOffset())) {
        result |= LINE_BREAK_BEFORE;
      }
    } else {
      result |= NO_SPACE_BEFORE;
    }

    Node next = node.nextNode();
    if (next != null && next.startOffset() != node.endOffset()) {
      result |= SPACE_AFTER;
      if (containsLineBreak(node.tree().text(), node.endOffset(), next.startOffset())) {
        result |= LINE_BREAK_AFTER;
      }
    } else {
      result |= NO_SPACE_AFTER;
    }

    return result;
  }

  private static boolean containsLineBreak(String text, int from, int to) {
    // The search starts at from and only counts hits before to.
    int idx = text.indexOf('\n', from);
    // E.g. a gap from 10 to 12 with a newline at 11 counts, but a newline first found at 20 does
    // not.
    return idx >= 0 && idx < to;
  }

  private static boolean hasAnyPosTag(Node node) {
    // A node without readings gets false, hence NO_POS.
    for (Tree.Reading r : node.tokenReadings()) {
      if (r.pos() != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * An empty form counts as a letter word, since no character fails.
   */
  private static boolean isLetterWord(String form) {
    for(int i = 0; i < form.length(); ++i) {
      if (!Character.isLetter(form.charAt(i))) {
        return false;
      }
    }

    return true;
  }
}
