package ai.grazie.model.task

import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.exec.TaskCall
import kotlinx.coroutines.flow.Flow

/** Runs gateway tasks; each answer streams as it is produced. */
interface SuspendableTasksService {
    /**
     * Streams the answer of [call] as TaskStreamData events, in the order produced.
     */
    fun execute(call: TaskCall): Flow<TaskStreamData>
}
