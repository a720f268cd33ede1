/*
 * Combines the grammar, spelling and MLEC problems found in one text into a final list, for any
 * problem type a subclass exposes through the abstract accessors and copy methods. aggregate runs
 * four passes in this order. First, mergeIntersecting adjusts RULE and SPELL fixes using matching
 * MLEC problems. Then filterIntersectingByPriority keeps one problem among overlapping highlights,
 * mergeAdjacentMLECProblems may join nearby MLEC problems within a sentence, and
 * filterAdjacentProblems drops a RULE problem that repeats the fix of the SPELL problem before it.
 * Merged problems are built through withFixes, withHighlighting and withInfoAndMessage, and a null
 * from any of them abandons that merge.
 */
package ai.grazie.gec.util

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.gec.model.problem.Category
import ai.grazie.gec.model.problem.Problem.KindInfo
import ai.grazie.gec.model.problem.ProblemFix
import ai.grazie.gec.model.problem.ProblemFix.Part
import ai.grazie.gec.model.problem.ProblemFix.Part.Change
import ai.grazie.gec.model.problem.ProblemKindID
import ai.grazie.nlp.tokenizer.Tokenizer
import ai.grazie.text.TextRange
import ai.grazie.gec.model.problem.Problem as GecProblem

public abstract class ProblemAggregator<Problem: Any> {
  public companion object {
    /**
     * Higher values win in filterIntersectingByPriority. A problem that concedes to other grammar
     * checkers gets 0, below all three.
     */
    public const val GRAZIE_RULE_PRIORITY: Int = 30
    public const val SPELL_PRIORITY: Int = 20
    public const val MLEC_PRIORITY: Int = 10

    private val NON_WHITESPACE: Regex = Regex("""\S+""")
  }

  /**
   * getCommonMergeInfo returns this, and callers destructure it by position into info, message and
   * mergedChanges, so the field order matters.
   */
  private data class MLECCommonMergeInfo(
    val info: KindInfo,
    val message: String,
    val mergedChanges: List<Change>,
    val prevEnd: Int
  )

  /**
   * Counts runs of non-whitespace. For example, " the big, " holds two tokens, "the" and "big,".
   */
  private fun tokenCountBetween(gapText: String): Int = NON_WHITESPACE.findAll(gapText).count()


  /**
   * The token is escaped, so punctuation in it matches literally. It must not touch a letter or
   * digit on either side. For example, "cat" is found in "the cat." but not in "category".
   */
  private fun containsToken(text: String, token: String): Boolean =
    Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(token) + "(?![\\p{L}\\p{N}])").containsMatchIn(text)

  /**
   * Only changes lying fully inside range are applied, shifted to be relative to range.start. For
   * example, text "abcdef", range [1,5) and change [2,3)->"X" become [1,2) on "bcde", giving
   * "bXde".
   */
  private fun applyChangesInsideRange(text: String, range: TextRange, changes: List<Change>): String {
    var result = text.substring(range.start, range.endExclusive)

    // Changes are applied from the end so that earlier offsets stay valid
    for (change in changes
      .filter { it.range.start >= range.start && it.range.endExclusive <= range.endExclusive }
      .map { change ->
        Change(
          change.range.shift(-range.start),
          change.text
        )
      }
      .sortedByDescending { it.range.start }
    ) {
      result = result.replaceRange(change.range.start, change.range.endExclusive, change.text).toString()
    }

    return result
  }

  /**
   * Strips a word that a later change already inserts from a change that also reinserts it. For
   * example, original "he is" fixed to "is he" while a later change inserts "is": the first change
   * becomes "he". If two later changes qualify, singleOrNull finds none and the change is kept as
   * is.
   */
  private fun removeDuplicatedMovedText(text: String, changes: List<Change>): List<Change> =
    changes.mapIndexed { index, change ->
      val original = change.range.substring(text)
      val followingTexts = changes.drop(index + 1).map { it.text.trim() }
      val duplicatedText = followingTexts.singleOrNull { candidate ->
        candidate.isNotEmpty() &&
          candidate.none { it.isWhitespace() } &&
          (change.text == candidate || change.text.startsWith("$candidate ")) &&
          containsToken(original, candidate) &&
          !original.startsWith(candidate)
      } ?: return@mapIndexed change

      change.copy(text = change.text.removePrefix(duplicatedText).removePrefix(" "))
    }

  /**
   * Prefixes without their own entry fall back to the English message.
   */
  private fun mergedDefaultMessage(prefix: String): String = when (prefix) {
    "mlec.uk" -> "Граматична помилка"
    "mlec.de" -> "Falsche Grammatik"
    else -> "Incorrect grammar"
  }

  /**
   * Identical kinds and messages are kept. Otherwise the id keeps its first two dot parts. For
   * example, "mlec.de.article" becomes "mlec.de.default" with the German message, and the category
   * drops to GRAMMAR unless both categories agree.
   */
  private fun mergedInfoAndMessage(prev: Problem, next: Problem): Pair<KindInfo, String> {
    val prevInfo = kindInfo(prev)
    val nextInfo = kindInfo(next)
    val prevMessage = message(prev)
    val nextMessage = message(next)
    if (prevInfo == nextInfo && prevMessage == nextMessage) {
      return prevInfo to prevMessage
    }

    val prefix = prevInfo.id.id.split('.', limit = 3).take(2).joinToString(".").ifEmpty { "mlec.unknown" }
    val mergedMessage = mergedDefaultMessage(prefix)
    val info = prevInfo.copy(
      id = ProblemKindID("$prefix.default"),
      category = if (prevInfo.category == nextInfo.category) prevInfo.category else Category.GRAMMAR,
      message = mergedMessage
    )
    return info to mergedMessage
  }

  /**
   * Both problems need at least one fix with at least one change, because first() and maxOf throw
   * otherwise. Next changes starting before prev's end are clipped to start there. For example,
   * prev ends at 8 and next [6,10) becomes [8,10).
   */
  private fun getCommonMergeInfo(prev: Problem, next: Problem): MLECCommonMergeInfo {
    val prevFix = fixes(prev).first()
    val nextFix = fixes(next).first()
    val prevEnd = prevFix.changes.maxOf { it.range.endExclusive }
    val (info, message) = mergedInfoAndMessage(prev, next)
    val adjustedNextChanges = nextFix.changes.map { change ->
      if (change.range.start < prevEnd) {
        change.copy(range = TextRange(prevEnd, change.range.endExclusive))
      } else {
        change
      }
    }

    return MLECCommonMergeInfo(
      info = info,
      message = message,
      mergedChanges = (prevFix.changes + adjustedNextChanges).sortedBy { it.range.start },
      prevEnd = prevEnd
    )
  }

  /**
   * Gives the end of prev's first fix and the start of next's first fix. nextStart < prevEnd means
   * they overlap.
   */
  private fun getAdjacentInfo(prev: Problem, next: Problem): Pair<Int, Int> {
    val prevFix = fixes(prev).first()
    val nextFix = fixes(next).first()
    val prevEnd = prevFix.changes.maxOf { it.range.endExclusive }
    val nextStart = nextFix.changes.minOf { it.range.start }
    return prevEnd to nextStart
  }

  /**
   * Replaces all changes with one change over the span from the first change's start to the last
   * change's end. Text between the changes is copied unchanged, and runs of two or more spaces
   * collapse to one. For example, "a  b" becomes "a b".
   */
  private fun mergeIntoSinglePart(
    text: String,
    prev: Problem,
    info: KindInfo,
    message: String,
    mergedChanges: List<Change>
  ): Problem? {
    val start = mergedChanges.first().range.start
    val endExclusive = mergedChanges.last().range.endExclusive
    val mergedRange = TextRange(start, endExclusive)
    val normalizedChanges = removeDuplicatedMovedText(text, mergedChanges)
    val fixText = Regex(" {2,}").replace(applyChangesInsideRange(text, mergedRange, normalizedChanges), " ")
    return withFixes(prev, listOf(ProblemFix(Change(mergedRange, fixText))))
      ?.let { withHighlighting(it, arrayOf(mergedRange), emptyArray()) }
      ?.let { withInfoAndMessage(it, info, message) }
  }

  /**
   * Keeps the changes separate inside one fix. Each gap becomes a Context part holding its text
   * when the text is known and the gap is at most 10 characters, and a Skip part otherwise. For
   * example, changes at [2,4) and [9,12) get the 5-character context [4,9). Highlighting is both
   * problems' ranges together.
   */
  private fun mergeIntoMultipleParts(
    text: String?,
    prev: Problem,
    next: Problem,
    info: KindInfo,
    message: String,
    mergedChanges: List<Change>
  ): Problem? {
    val fixParts: List<Part> = if (mergedChanges.size > 1) {
      val parts = mutableListOf<Part>()
      for (i in mergedChanges.indices) {
        parts.add(mergedChanges[i])
        if (i < mergedChanges.size - 1) {
          val currentChange = mergedChanges[i]
          val nextChange = mergedChanges[i + 1]
          val gapRange = TextRange(currentChange.range.endExclusive, nextChange.range.start)
          if (text != null && gapRange.length <= 10) {
            parts.add(Part.Context(gapRange.substring(text)))
          } else {
            parts.add(Part.Skip())
          }
        }
      }
      parts
    } else {
      mergedChanges
    }

    val mergedAlways = (highlightingRanges(prev) + highlightingRanges(next)).toTypedArray()
    return withFixes(prev, listOf(ProblemFix(*fixParts.toTypedArray())))
      ?.let { withHighlighting(it, mergedAlways, emptyArray()) }
      ?.let { withInfoAndMessage(it, info, message) }
  }

  /**
   * Merges only two MLEC problems that have at most one fix each. If their fixes overlap, the
   * overlap must be whitespace only. A gap between them must hold at most 4 tokens. For example, "
   * the big " passes and a five-word gap returns null.
   */
  private fun tryMergeCloseMLEC(text: String, prev: Problem, next: Problem): Problem? {
    if (service(prev) != CorrectionServiceType.MLEC || service(next) != CorrectionServiceType.MLEC) {
      return null
    }
    if (fixes(prev).size > 1 || fixes(next).size > 1) {
      return null
    }

    val (info, message, mergedChanges) = getCommonMergeInfo(prev, next)
    val (prevEnd, nextStart) = getAdjacentInfo(prev, next)


    // Overlapping fixes may only share whitespace
    val overlaps = nextStart < prevEnd
    if (overlaps && text.substring(nextStart, prevEnd).any { !it.isWhitespace() }) {
      return null
    }
    if (nextStart > prevEnd && tokenCountBetween(text.substring(prevEnd, nextStart)) > 4) {
      return null
    }

    return mergeIntoSinglePart(text, prev, info, message, mergedChanges)
  }

  /**
   * Unlike tryMergeCloseMLEC, this checks neither the service nor the fix count, and it accepts a
   * null text. With a null text it always yields a multi-part fix whose gaps are all Skip.
   */
  public fun tryMergeRelatedMLEC(text: String?, prev: Problem, next: Problem): Problem? {
    val (info, message, mergedChanges) = getCommonMergeInfo(prev, next)
    val (prevEnd, nextStart) = getAdjacentInfo(prev, next)

    val shouldCollapse = nextStart == prevEnd
    // Detects a word moved from a change to a later position. For example, a change over "he is"
    // whose text is "is he", followed by a change whose text is "is", completes a single-word
    // move.
    val completesSingleWordMove = text != null && mergedChanges.any { movedChange ->
      val movedText = movedChange.text.trim()
      movedText.isNotEmpty() &&
        movedText.none { it.isWhitespace() } &&
        mergedChanges.any { change ->
          change.range.start < movedChange.range.start &&
            change.text.startsWith("$movedText ") &&
            containsToken(change.range.substring(text), movedText) &&
            !change.range.substring(text).startsWith(movedText)
        }
    }

    if (text != null) {
      if (shouldCollapse) {
        return mergeIntoSinglePart(text, prev, info, message, mergedChanges)
      }
      // A completed move separated only by whitespace is collapsed, so removeDuplicatedMovedText
      // can drop the repeated word.
      if (completesSingleWordMove && nextStart >= prevEnd && text.substring(prevEnd, nextStart).all { it.isWhitespace() }) {
        return mergeIntoSinglePart(text, prev, info, message, mergedChanges)
      }
      return mergeIntoMultipleParts(text, prev, next, info, message, mergedChanges)
    }

    return mergeIntoMultipleParts(text, prev, next, info, message, mergedChanges)
  }

  /**
   * Returns true if the problem will be handled by other grammar checker
   */
  protected abstract fun concedeToOtherGrammarCheckers(problem: Problem): Boolean

  /**
   * Subclasses may override this. Services other than RULE, SPELL and MLEC get 0.
   */
  protected open fun problemPriority(problem: Problem): Int =
    if (concedeToOtherGrammarCheckers(problem)) 0 else when (service(problem)) {
      CorrectionServiceType.RULE -> GRAZIE_RULE_PRIORITY
      CorrectionServiceType.SPELL -> SPELL_PRIORITY
      CorrectionServiceType.MLEC -> MLEC_PRIORITY
      else -> 0
    }

  protected abstract fun service(problem: Problem): CorrectionServiceType

  protected abstract fun kindInfo(problem: Problem): KindInfo

  protected abstract fun message(problem: Problem): String

  protected abstract fun isSpellingProblem(problem: Problem): Boolean

  protected abstract fun highlightingRanges(problem: Problem): List<TextRange>

  protected abstract fun fixes(problem: Problem): List<ProblemFix>

  protected abstract fun withFixes(problem: Problem, fixes: List<ProblemFix>): Problem?

  protected abstract fun withHighlighting(problem: Problem, always: Array<TextRange>, onHover: Array<TextRange>): Problem?

  protected abstract fun withInfoAndMessage(problem: Problem, info: KindInfo, message: String): Problem?

  @Deprecated("Use aggregate(problems: List<Problem>, text: CharSequence, sentenceRanges: List<TextRanges>, skipCloseMLECMerging: Boolean): List<Problem>")
  public fun aggregate(problems: List<Problem>, sentences: List<Tokenizer.Token>, skipCloseMLECMerging: Boolean): List<Problem> {
    // Tokens are joined with no separator, so each token interval must be an offset in that joined
    // string.
    val text = sentences.joinToString("") { it.token }
    val sentenceRanges = sentences.map { it.interval }
    return aggregate(problems, text, sentenceRanges, skipCloseMLECMerging)
  }

  /**
   * Reads fields straight from GecProblem, and the with-methods return copies that never return
   * null.
   */
  public object Default : ProblemAggregator<GecProblem>() {
    override fun concedeToOtherGrammarCheckers(problem: GecProblem): Boolean = problem.concedeToOtherGrammarCheckers()

    override fun service(problem: GecProblem): CorrectionServiceType = problem.info.service

    override fun kindInfo(problem: GecProblem): KindInfo = problem.info

    override fun message(problem: GecProblem): String = problem.message

    override fun isSpellingProblem(problem: GecProblem): Boolean = problem.info.category == Category.SPELLING

    override fun highlightingRanges(problem: GecProblem): List<TextRange> = problem.highlighting.always.toList()

    override fun fixes(problem: GecProblem): List<ProblemFix> = problem.fixes.toList()

    override fun withFixes(problem: GecProblem, fixes: List<ProblemFix>): GecProblem =
      problem.copy(fixes = fixes.toTypedArray())

    override fun withHighlighting(problem: GecProblem, always: Array<TextRange>, onHover: Array<TextRange>): GecProblem =
      problem.copy(highlighting = problem.highlighting.copy(always, onHover))

    override fun withInfoAndMessage(problem: GecProblem, info: KindInfo, message: String): GecProblem =
      problem.copy(info = info, message = message)
  }

  /**
   * Aggregate problems
   * @param problems the list of problems
   * @param text the checked text
   * @param sentenceRanges the ranges of the sentences in the text
   * @param skipCloseMLECMerging determine whether close mlec problems should be merged or not
   */
  public fun aggregate(
    problems: List<Problem>,
    text: String,
    sentenceRanges: List<TextRange>,
    skipCloseMLECMerging: Boolean
  ): List<Problem> {
    // Fixes are adjusted before filtering, so a RULE or SPELL problem that outlives its MLEC match
    // still carries the reordered or added fixes.
    val merged = mergeIntersecting(text, problems)
    val prioritized = filterIntersectingByPriority(merged)
    val remergedMLEC = when {
      skipCloseMLECMerging -> prioritized
      else -> mergeAdjacentMLECProblems(text, prioritized, sentenceRanges)
    }
    return filterAdjacentProblems(text, remergedMLEC)
  }

  /**
   * sortedByDescending is stable, so among equal priorities the earlier problem wins. A problem is
   * kept only if none of its ranges intersect a range of one already kept.
   */
  private fun filterIntersectingByPriority(problems: List<Problem>): List<Problem> {
    val results: MutableList<Problem> = mutableListOf()
    for (correction in problems.sortedByDescending { problemPriority(it) }) {
      val isIntersecting = results.any { result ->
        highlightingRanges(result).any { fst -> highlightingRanges(correction).any { snd -> fst.intersects(snd) } }
      }
      if (!isIntersecting) {
        results.add(correction)
      }
    }
    return results
  }

  /**
   * Merge intersecting problems
   */
  private fun mergeIntersecting(text: String, problems: List<Problem>): List<Problem> {
    // Retrieves the texts produced by all fixes of the problem
    fun getProblemCorrections(problem: Problem): List<String> =
      fixes(problem).map { it.apply(text) }

    // MLEC problems are only used here as references. They stay in the results until the priority
    // filter sees them.
    val mlecSpellingProblems = problems.filter {
      service(it) == CorrectionServiceType.MLEC &&
        isSpellingProblem(it)
    }
    val mlecNotSpellingProblems = problems.filter {
      service(it) == CorrectionServiceType.MLEC &&
        !isSpellingProblem(it)
    }
    val results: MutableList<Problem> = mutableListOf()

    for (problem in problems) {
      when (service(problem)) {
        CorrectionServiceType.RULE -> {
          val ruleCorrections = getProblemCorrections(problem)
          // Takes the first non-spelling MLEC problem whose corrected text equals any corrected
          // text of this rule problem.
          val mlecProblem: Problem? = mlecNotSpellingProblems.find { mlecProblem ->
            getProblemCorrections(mlecProblem).any { ruleCorrections.contains(it) }
          }

          if (mlecProblem != null) {
            val mlecCorrections = getProblemCorrections(mlecProblem)
            val reorderedFixes = fixes(problem).toMutableList()
            if (reorderedFixes.size > 1) {
              // This is a stable sort on a Boolean. Fixes whose corrected text equals one of the
              // MLEC-corrected texts come first, and the rest keep their order.
              reorderedFixes.sortWith(compareBy { fix -> fix.apply(text) !in mlecCorrections })
            }
            results.add(withFixes(problem, reorderedFixes) ?: problem)
          } else {
            results.add(problem)
          }
        }
        CorrectionServiceType.SPELL -> {
          // A match needs exactly the same highlighting ranges.
          val mlecProblem = mlecSpellingProblems.find {
            highlightingRanges(it) == highlightingRanges(problem)
          }
          if (mlecProblem != null) {
            val mergedFixes = fixes(problem).toMutableList()
            val mlecFix = fixes(mlecProblem).firstOrNull()
            if (mlecFix != null) {
              val mlecFixText = mlecFix.changes.firstOrNull()?.text
              val existingFixIndex = mergedFixes.indexOfFirst {
                it.changes.firstOrNull()?.text == mlecFixText
              }

              if (existingFixIndex == -1) {
                // A new MLEC fix goes last when there are at most one fix, and just before the
                // last otherwise. For example, [A,B,C] becomes [A,B,M,C].
                val insertionIndex = if (mergedFixes.size <= 1) mergedFixes.size else mergedFixes.size - 1
                mergedFixes.add(insertionIndex, mlecFix)
              } else if (existingFixIndex > 0) {
                val existingFix = mergedFixes.removeAt(existingFixIndex)
                mergedFixes.add(0, existingFix)
              }
            }

            results.add(withFixes(problem, mergedFixes) ?: problem)
          } else {
            results.add(problem)
          }
        }
        else -> {
          results.add(problem)
        }
      }
    }

    return results
  }

  /**
   * Filter notifications for the same fix
   */
  private fun filterAdjacentProblems(text: String, problems: List<Problem>): List<Problem> {
    // Each problem is compared with the one before it in sorted order, even if that one was itself
    // dropped. Every problem needs at least one highlighting range.
    val sortedProblems = problems.sortedBy { highlightingRanges(it)[0].start }
    return sortedProblems.filterIndexed { index, problem ->
      index == 0 || !haveSameFix(
        text,
        sortedProblems[index - 1],
        problem
      )
    }
  }

  /**
   * Check if notifications have the same fix
   */
  private fun haveSameFix(text: String, problem1: Problem, problem2: Problem): Boolean {
    // Catches a spelling fix that splits a word followed by a rule fix inserting its last part
    // again. For example, "alot" at [7,11) fixed to "a lot" gives fixEnd "lot". A rule change
    // inserting "lot " at [12,12) then matches, and the rule problem is dropped.
    if (service(problem1) == CorrectionServiceType.SPELL &&
      service(problem2) == CorrectionServiceType.RULE
    ) {
      val range = highlightingRanges(problem1).singleOrNull() ?: return false
      val range2Start = highlightingRanges(problem2).first().start
      // The rule highlight must start exactly one character after the spelling range ends.
      if (range.endExclusive != range2Start - 1) return false
      val fix = fixes(problem1).singleOrNull() ?: return false
      val change = fix.changes.singleOrNull() ?: return false
      // The fix may only add spaces to the original text.
      if (change.text.replace(" ", "") != change.range.substring(text)) return false

      val fixEnd = change.text.substring(change.text.lastIndexOf(' ') + 1)
      return fixes(problem2).any {
        val change1 = it.changes[0]
        change1.range.length == 0 &&
          change1.text == fixEnd + " " &&
          change.range.endExclusive + 1 == change1.range.start
      }
    } else {
      return false
    }
  }

  private fun mergeAdjacentMLECProblems(
    text: String,
    problems: List<Problem>,
    sentenceRanges: List<TextRange>
  ): List<Problem> = problems.sortedBy {
    // Problems are ordered by the start of their first highlight. Each new problem is tried
    // against the last result, which may already be a merge, so runs of adjacent MLEC problems
    // chain together.
    highlightingRanges(it).first().start
  }.fold(mutableListOf<Problem>()) { results, next ->
    val prev = results.lastOrNull()
    if (prev == null) {
      results.add(next)
    } else {
      // Problems separated by a sentence boundary are not merged
      val merged = when (
        sentenceRanges.any { sentence ->
          val boundary = sentence.endExclusive + 1
          highlightingRanges(prev).first().start + 1 <= boundary &&
            boundary < highlightingRanges(next).first().endExclusive
        }
      ) {
        true -> null
        else -> tryMergeCloseMLEC(text, prev, next)
      }
      if (merged == null) {
        results.add(next)
      } else {
        // The merged problem replaces prev, and next is not added separately.
        results[results.lastIndex] = merged
      }
    }
    results
  }
}
