/*
 * Pairs a step name given at construction with an Int status starting at 0.
 */
package ai.spirits.bamboo.android.bean

// 添加绑定设备状态纪录
class BindSteps(var strStepName:String) {
    var iStatus: Int = 0
}
