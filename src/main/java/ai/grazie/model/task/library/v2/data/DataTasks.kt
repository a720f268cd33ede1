package ai.grazie.model.task.library.v2.data

import ai.grazie.model.task.exec.TaskCall

/** Explains a dataframe from [dataframeInfo], its description (columns, types, sample rows). */
object DataExplainDataframeTask {
    /**
     * The description is sent as text under "dataframe"; data-generate-chart uses the same key.
     */
    fun default(dataframeInfo: String) = TaskCall.of("data-explain-dataframe:default", "dataframe" to dataframeInfo)
}

/** Suggests a chart for a dataframe from [dataframeInfo], its description. */
object DataGenerateChartTask {
    fun default(dataframeInfo: String) = TaskCall.of("data-generate-chart:default", "dataframe" to dataframeInfo)
}
