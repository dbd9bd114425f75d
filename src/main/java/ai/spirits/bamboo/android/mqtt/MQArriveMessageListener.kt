/*
 * Callback interface for receiving string payloads of two kinds: chart data and learning-log data.
 */
package ai.spirits.bamboo.android.mqtt

interface MQArriveMessageListener {
    fun onChartDataArrive(mChartData: String)
    fun onLearningLogDataArrive(mChartData: String)
}
