package ai.spirits.bamboo.android.studytask.bean

/**
 * Declared in lifecycle order. Reordering changes each ordinal.
 */
enum class TaskItemState {
    WONTSTART, //未开始
    RUNNING,   //正在进行
    PAUSE,     //已暂停
    DONE       //已完成
}
