package ai.grazie.model.task.data

/** One event of a streamed task answer; [content] is the text it adds to the answer. */
sealed interface TaskStreamData {
    val content: String
}

/**
 * Text of the answer, arriving in pieces.
 */
sealed interface TaskStreamText : TaskStreamData {
    data class Delta(val delta: String) : TaskStreamText {
        override val content: String get() = delta
    }
}

/** A function call streamed by a task: Start names it, Deltas carry its arguments, Finish ends it. */
sealed interface TaskStreamFunctionCall : TaskStreamData {
    /**
     * Function-call events add no text, so joining every content gives only the answer's text.
     */
    override val content: String get() = ""

    data class Start(val functionName: String) : TaskStreamFunctionCall
    data class Delta(val delta: String) : TaskStreamFunctionCall
    data object Finish : TaskStreamFunctionCall
}
