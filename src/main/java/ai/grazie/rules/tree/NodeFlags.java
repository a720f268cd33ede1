package ai.grazie.rules.tree;

/**
 * Single-bit flags describing a node, computed once and cached by Node.flags(); calcFlags uses the
 * literal values of these constants.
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
  private static final short ROOT_REL_ID = HeadRelations.internKnown("root");
  private static final short PUNCT_REL_ID = HeadRelations.internKnown("punct");

  static int calcFlags(Node node) {
    int result = 0;
    if (node.headRel == ROOT_REL_ID) {
      result |= 1;
    } else if (node.headRel == PUNCT_REL_ID) {
      result |= 2;
    }

    result |= node.dependents.isEmpty() ? 4 : 8;
    String form = node.form();
    // Throws on an empty form; every node is expected to have at least one character.
    if (Character.isUpperCase(form.charAt(0))) {
      result |= 16;
    }

    if (isLetterWord(form)) {
      result |= 32;
    }

    result |= hasAnyPosTag(node) ? 64 : 128;
    int headIndex = node.headIndex;
    if (headIndex >= 0) {
      int index = node.index;
      // A node with a head is always marked BEFORE_HEAD or AFTER_HEAD; DIRECTLY_* is added only
      // when the two are adjacent.
      result |= index > headIndex ? 1024 : 256;
      if (index == headIndex - 1) {
        result |= 512;
      }

      if (index == headIndex + 1) {
        result |= 2048;
      }
    }

    Node prev = node.prevNode();
    // The first node, or one touching its predecessor, gets NO_SPACE_BEFORE.
    if (prev != null && prev.endOffset() != node.startOffset()) {
      result |= 4096;
      if (containsLineBreak(node.tree().text(), prev.endOffset(), node.startOffset())) {
        result |= 65536;
      }
    } else {
      result |= 16384;
    }

    Node next = node.nextNode();
    if (next != null && next.startOffset() != node.endOffset()) {
      result |= 8192;
      if (containsLineBreak(node.tree().text(), node.endOffset(), next.startOffset())) {
        result |= 131072;
      }
    } else {
      result |= 32768;
    }

    return result;
  }

  private static boolean containsLineBreak(String text, int from, int to) {
    // 10 is '\n'; the search starts at from and only counts hits before to.
    int idx = text.indexOf(10, from);
    return idx >= 0 && idx < to;
  }

  private static boolean hasAnyPosTag(Node node) {
    for (Tree.Reading r : node.tokenReadings()) {
      if (r.pos() != null) {
        return true;
      }
    }

    return false;
  }

  private static boolean isLetterWord(String form) {
    // An empty form would count as a letter word, but calcFlags has already read its first
    // character.
    for(int i = 0; i < form.length(); ++i) {
      if (!Character.isLetter(form.charAt(i))) {
        return false;
      }
    }

    return true;
  }
}
