/*
 * Callbacks for device and study-task actions, keyed by device id, task id or device number.
 * DeleteTask receives the current task list alongside the target id, and SetVolume takes a device
 * id plus a volume level.
 */
package ai.spirits.bamboo.android.inerface

import ai.spirits.bamboo.android.bean.ChildrenInDevData
import ai.spirits.bamboo.android.studytask.bean.StudyTaskResponseBean

interface DeviceOperation {
    fun UpgradeDevice(devId:String)
    fun TakePicture(devId:String)
    fun FinishTask(taskId:String)
    fun DeleteTask(task: List<StudyTaskResponseBean>, taskId:String)
    fun SetStudyPlane(time:Int)
    fun GiveMeVIP()
    fun GetBigGift(devNo:String)
    fun SelectChild(child:ChildrenInDevData)
    fun SetVolume(devId:String, iVolume:Int)
}
