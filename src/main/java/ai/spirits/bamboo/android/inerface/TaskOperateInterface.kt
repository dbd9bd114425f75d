/*
 * Declares one callback that receives a task list and a task id.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean

interface TaskOperateInterface{
    fun DeleteTask(task: List<StudyTaskResponseBean>, taskId:String)
}
